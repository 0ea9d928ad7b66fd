/*
 * Every method defaults to no caching: get returns null, put returns its argument unstored, and
 * remove does nothing.
 */
package io.taltenor.ziti.client;

public interface ZitiSessionTokenCache {

    default ZitiSessionToken getToken(final String tokenId) {
        return null;
    }

    default ZitiSessionToken putToken(final String tokenId, final ZitiSessionToken zitiSessionToken) {
        return zitiSessionToken;
    }

    default void removeToken(final String tokenId) {
    }
}

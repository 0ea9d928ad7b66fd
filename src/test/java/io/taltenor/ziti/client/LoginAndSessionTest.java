/*
 * Checks how clients from the factory log in and hold their session. Clients for one address share
 * a connection, while clients given a caller's token cache share the cached token. Password and
 * external JWT logins succeed, and bad credentials are refused. Expired tokens are renewed, a 401
 * drops the session and its cache entry, and a refresh reloads the token from the cache.
 * MapTokenCache keeps tokens by key in a map the tests inspect.
 */
package io.taltenor.ziti.client;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import io.taltenor.ziti.client.ZitiSessionToken.ZitiTokenType;
import io.taltenor.ziti.domain.extjwtsigner.CreateZitiExternalJwtSigner;
import io.taltenor.ziti.domain.extjwtsigner.ZitiExternalJwtSigner;
import io.taltenor.ziti.standin.StandInController;

import java.net.URI;
import java.time.Duration;

import org.junit.jupiter.api.Test;

class LoginAndSessionTest extends StandInSupport {

    @Test
    void factoryKeepsOneConnectionPerAddressOrTheCallersTokenCache() {
        var factory = factory();
        var login = passwordLogin(edgeAddress(controller), ADMIN, PASSWORD, ZitiTokenType.SESSION);
        // getClient logs in before returning, so the first connection already holds a session.
        var first = (ZitiApiClientImpl) factory.getClient(VERSION, controller.getAddress(), ADMIN, login);
        var second = (ZitiApiClientImpl) factory.getClient(VERSION, controller.getAddress(), ADMIN, login);
        assertThat(first.getZitiApiConnection().getZitiSession()).isNotNull();
        // Same address and key without a cache: the factory returns the same connection, so both
        // clients share one login.
        assertThat(second.getZitiApiConnection()).isSameAs(first.getZitiApiConnection());

        var cache = new MapTokenCache();
        var third = (ZitiApiClientImpl) factory.getClient(VERSION, controller.getAddress(), "key", login, cache);
        var fourth = (ZitiApiClientImpl) factory.getClient(VERSION, controller.getAddress(), "key", login, cache);
        // With a cache, each call builds its own connection, yet both take the very token stored
        // under key.
        assertThat(fourth.getZitiApiConnection()).isNotSameAs(third.getZitiApiConnection());
        assertThat(fourth.getZitiApiConnection().getZitiSession()).isSameAs(cache.tokens.get("key"))
                .isSameAs(third.getZitiApiConnection().getZitiSession());
    }

    @Test
    void passwordLoginGivesASessionTokenSentAsZtSession() {
        var client = (ZitiApiClientImpl) adminClient(VERSION);
        ZitiSessionToken token = client.getCurrentSessionToken().orElseThrow();
        assertThat(token.getTokenType()).isEqualTo(ZitiTokenType.SESSION);
        // A session token travels in the zt-session header, and a real call then succeeds with it.
        assertThat(client.getZitiApiConnection().getDefaultHeaders().getFirst("zt-session")).isEqualTo(token.getSessionToken());
        assertThat(client.edge().identityTypes().find()).isNotEmpty();
    }

    @Test
    void wrongOrBlankCredentialsAreRefused() {
        var factory = factory();
        // The wrong password is refused inside getClient, which shows that the login happens
        // there.
        assertThatThrownBy(() -> factory.getClient(VERSION, controller.getAddress(), null,
                passwordLogin(edgeAddress(controller), ADMIN, "wrong", ZitiTokenType.SESSION)))
                .isInstanceOf(ZitiNotAuthenticatedException.class);
        // nothing listens there, so only a check made before any request can answer
        URI nowhere = URI.create("http://127.0.0.1:9/edge/management/v1");
        // A username of a single space counts as blank, not only an empty one.
        assertThatThrownBy(() -> factory.getClient(VERSION, controller.getAddress(), null,
                passwordLogin(nowhere, " ", PASSWORD, ZitiTokenType.SESSION), null))
                .isInstanceOf(IllegalArgumentException.class).hasMessageContaining("Username");
        assertThatThrownBy(() -> factory.getClient(VERSION, controller.getAddress(), null,
                passwordLogin(nowhere, ADMIN, "", ZitiTokenType.SESSION), null))
                .isInstanceOf(IllegalArgumentException.class).hasMessageContaining("Password");
    }

    @Test
    void externalJwtFromAKnownIssuerLogsInAndAnUnknownOneIsRefused() {
        // Registers a signer for the issuer that the accepted token will name.
        ZitiExternalJwtSigner signer = adminClient(VERSION).edge().externalJwtSigners().create(new CreateZitiExternalJwtSigner(
                "idp", true, "https://idp.example", "ziti", "https://idp.example/jwks", null, null, null, null,
                null, null, null, null, null));
        assertThat(signer.getIssuer()).isEqualTo("https://idp.example");

        var login = ZitiExtJwtAuthenticationProvider.builder().edgeAddress(edgeAddress(controller))
                .jwt(jwt("{\"iss\":\"https://idp.example\",\"sub\":\"someone\"}")).build();
        var client = factory().getClient(VERSION, controller.getAddress(), null, login);
        // The token naming the registered issuer logs in, and a call then succeeds.
        assertThat(client.edge().identityTypes().find()).hasSize(5);

        // A token from an issuer with no signer is refused at login.
        var stranger = ZitiExtJwtAuthenticationProvider.builder().edgeAddress(edgeAddress(controller))
                .jwt(jwt("{\"iss\":\"https://other.example\"}")).build();
        assertThatThrownBy(() -> factory().getClient(VERSION, controller.getAddress(), null, stranger))
                .isInstanceOf(ZitiNotAuthenticatedException.class);
    }

    @Test
    void expiredTokensAreRenewed() throws Exception {
        // Given a negative duration, this extra controller's tokens are already expired when
        // issued.
        StandInController shortLived = new StandInController(ADMIN, PASSWORD, "v1.2.3", Duration.ofSeconds(-1)).start(0);
        try {
            var client = factory().getClient(VERSION, shortLived.getAddress(), ADMIN,
                    passwordLogin(edgeAddress(shortLived), ADMIN, PASSWORD, ZitiTokenType.SESSION));
            String first = client.getCurrentSessionToken().orElseThrow().getSessionToken();
            // So each getCurrentSessionToken logs in again and yields a different token.
            assertThat(client.getCurrentSessionToken().orElseThrow().getSessionToken()).isNotEqualTo(first);
        } finally {
            // Stopped in finally so the extra controller shuts down even when an assertion fails.
            shortLived.stop();
        }
    }

    @Test
    void anUnauthorizedCallDropsTheSessionUntilTheNextLogin() {
        var cache = new MapTokenCache();
        var login = passwordLogin(edgeAddress(controller), ADMIN, PASSWORD, ZitiTokenType.SESSION);
        var client = (ZitiApiClientImpl) factory().getClient(VERSION, controller.getAddress(), "key", login, cache);
        // Invalidates the session the client holds, so its next call gets a 401.
        controller.endAllSessions();

        assertThatThrownBy(() -> client.edge().services().find()).isInstanceOf(ZitiNotAuthenticatedException.class);
        // The 401 clears the connection's session and also removes the key from the cache.
        assertThat(client.getZitiApiConnection().getZitiSession()).isNull();
        assertThat(cache.tokens).isEmpty();

        // Logs in again before the next invalidation, so the getById call below starts with a live
        // session.
        client.getCurrentSessionToken();
        controller.endAllSessions();
        // getById drops the session on a 401 just as find does.
        assertThatThrownBy(() -> client.edge().services().getById("any")).isInstanceOf(ZitiNotAuthenticatedException.class);
        assertThat(client.getZitiApiConnection().getZitiSession()).isNull();
        assertThat(cache.tokens).isEmpty();

        client.getCurrentSessionToken();
        assertThat(client.edge().services().find()).isNotNull();
        // After a fresh login the call succeeds and the token is cached under key again.
        assertThat(cache.tokens).containsKey("key");
    }

    @Test
    void refreshReloadsTheTokenFromTheCache() {
        var cache = new MapTokenCache();
        var login = passwordLogin(edgeAddress(controller), ADMIN, PASSWORD, ZitiTokenType.SESSION);
        var client = (ZitiApiClientImpl) factory().getClient(VERSION, controller.getAddress(), "key", login, cache);
        // A second client logs in and caches its own token under other.
        var other = factory().getClient(VERSION, controller.getAddress(), "other", login, cache);
        // Overwrites key with the token of other, so only a reload from the cache can explain the
        // result below.
        cache.putToken("key", other.getCurrentSessionToken().orElseThrow());

        client.refreshSessionToken();
        // refreshSessionToken took the token from the cache rather than logging in: the connection
        // now holds the very object stored under other.
        assertThat(client.getZitiApiConnection().getZitiSession()).isSameAs(cache.tokens.get("other"));
    }
}

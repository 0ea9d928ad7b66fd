/*
 * Holds the settings for one controller connection (version, base address, token key) and manages
 * the session token that authenticates its requests. refreshZitiSession reloads the token from the
 * cache by tokenKey, then checkAndUpdateSession authenticates through the provider when the token
 * is missing, has no expiry or has expired, and stores the new token in the cache. The current
 * token lives in the mutable zitiSession field, which setDefaultHeaders reads to add either a
 * zt-session header or a bearer Authorization header. invalidateZitiSession clears both the field
 * and the cache entry, so the next check authenticates again.
 */
package io.taltenor.ziti.client;

import com.vdurmont.semver4j.Semver;

import io.github.resilience4j.circuitbreaker.CircuitBreaker;

import java.net.URI;
import java.time.Duration;
import java.time.Instant;
import java.util.Optional;
import java.util.function.Consumer;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

@Slf4j
public class ZitiApiConnection {

    @Getter private final Semver version;

    @Getter private final URI baseAddress;

    @Getter private final String tokenKey;

    @Getter private final ZitiAuthenticationProvider zitiAuthenticationProvider;

    @Getter private final ZitiSessionTokenCache zitiSessionTokenCache;

    @Getter private ZitiSessionToken zitiSession;

    public ZitiApiConnection(
            Semver version,
            URI baseAddress,
            String tokenKey,
            ZitiAuthenticationProvider zitiAuthenticationProvider,
            ZitiSessionTokenCache zitiSessionTokenCache) {
        this.version = version;
        this.baseAddress = baseAddress;
        this.tokenKey = tokenKey;
        this.zitiAuthenticationProvider = zitiAuthenticationProvider;
        // A null cache is replaced by an anonymous ZitiSessionTokenCache that overrides nothing,
        // so the methods below never need a null check on the cache.
        this.zitiSessionTokenCache = zitiSessionTokenCache != null ? zitiSessionTokenCache : new ZitiSessionTokenCache() {};
    }

    public ZitiSessionToken refreshZitiSession(ZitiApiClient zitiApiClient, CircuitBreaker circuitBreaker) {
        // With no tokenKey the field is reset to null; otherwise it takes whatever the cache holds
        // for the key, which may itself be null.
        zitiSession =
                Optional.ofNullable(tokenKey)
                        .map(zitiSessionTokenCache::getToken)
                        .orElse(null);
        return checkAndUpdateSession(zitiApiClient, circuitBreaker);
    }

    public ZitiSessionToken checkAndUpdateSession(ZitiApiClient zitiApiClient, CircuitBreaker circuitBreaker) {
        // Without a key nothing is cached, so every call authenticates again, even when a session
        // is already held.
        if (tokenKey == null) {
            log.debug("Pass-thru, no tokenKey. Authenticating with ziti only");
            zitiSession = zitiAuthenticationProvider.authenticate(zitiApiClient, circuitBreaker);
            return zitiSession;
        }
        if (zitiSession == null) {
            log.debug("No session token, authenticating with ziti");
            zitiSession = zitiSessionTokenCache.putToken(tokenKey,
                    this.zitiAuthenticationProvider.authenticate(zitiApiClient, circuitBreaker));
        }
        // This check also runs on a token that was just issued, so a fresh token without expiresAt
        // causes one more authentication.
        if (zitiSession.getExpiresAt() == null) {
            log.debug("Session has no expiresAt set, authenticating with ziti");
            zitiSession = zitiSessionTokenCache.putToken(tokenKey,
                    this.zitiAuthenticationProvider.authenticate(zitiApiClient, circuitBreaker));
        } else {
            // Negative only when the expiry is in the past: an expiry of 10:00 checked at 10:05
            // gives minus five minutes and re-authenticates, while an expiry exactly now gives
            // zero and the token is kept.
            Duration duration = Duration.between(Instant.now(), zitiSession.getExpiresAt().toInstant());
            if (duration.isNegative()) {
                log.debug("Session has expired, authenticating with ziti");
                zitiSession = zitiSessionTokenCache.putToken(tokenKey,
                        this.zitiAuthenticationProvider.authenticate(zitiApiClient, circuitBreaker));
            }
        }
        log.trace("Found valid ziti session token of type {} for token {}", zitiSession.getTokenType(), getTokenKey());
        return zitiSession;
    }

    public void invalidateZitiSession() {
        this.zitiSession = null;
        this.zitiSessionTokenCache.removeToken(tokenKey);
    }

    /**
     * The method reference reads zitiSession when the consumer is applied, not when getHeaders is
     * called, so it picks up a token refreshed in between.
     */
    public Consumer<HttpHeaders> getHeaders() {
        return this::setDefaultHeaders;
    }

    public HttpHeaders getDefaultHeaders() {
        HttpHeaders httpHeaders = new HttpHeaders();
        setDefaultHeaders(httpHeaders);
        return httpHeaders;
    }

    public void setDefaultHeaders(HttpHeaders httpHeaders) {
        httpHeaders.setContentType(MediaType.APPLICATION_JSON);
        // Content type is set before this check, so a request without a session still carries the
        // JSON content type and nothing else.
        if(this.zitiSession == null) {
            log.info("No ziti session token to add to the request headers");
            return;
        }
        // SESSION tokens go in the zt-session header; every other token type is sent as a bearer
        // Authorization header.
        if (this.getZitiSession().getTokenType()
                == ZitiSessionToken.ZitiTokenType.SESSION) {
            httpHeaders.add("zt-session", this.getZitiSession().getSessionToken());
        } else {
            httpHeaders.add(
                    HttpHeaders.AUTHORIZATION,
                    "Bearer " + this.getZitiSession().getSessionToken());
        }
    }

}

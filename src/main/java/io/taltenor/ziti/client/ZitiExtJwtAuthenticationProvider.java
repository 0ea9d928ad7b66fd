/*
 * Authenticates against the edge controller with an external JWT: it POSTs an empty command to the
 * ext-jwt authenticate URL with the JWT as bearer token and turns the reply's token and expiry
 * into a SESSION-type ZitiSessionToken. The POST is retried through the zitiLoginCallRetryTemplate
 * bean, looked up on every call, and the whole attempt runs under the circuit breaker when one is
 * given. The rest client comes from the ZitiApiClient passed in, and the token is handed back
 * through a one-element array because the work runs as a Runnable. Instances are built through the
 * Lombok builder.
 */
package io.taltenor.ziti.client;

import io.github.resilience4j.circuitbreaker.CircuitBreaker;
import io.taltenor.common.util.RestServiceClient;
import io.taltenor.ziti.util.BeanUtility;
import io.taltenor.ziti.util.ExceptionUtil;

import java.net.URI;
import java.util.Date;
import java.util.Optional;

import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;
import org.springframework.retry.support.RetryTemplate;
import org.springframework.web.util.UriTemplate;

@Slf4j
@Builder
@Getter
public class ZitiExtJwtAuthenticationProvider implements ZitiAuthenticationProvider {

    /**
     * The {host} variable is filled with edgeAddress, so the base address should not end with a
     * slash.
     */
    protected static final UriTemplate EXTJWT_AUTHORIZATION_URL =
            new UriTemplate("{host}/authenticate?method=ext-jwt");

    /**
     * Lombok adds a null check, so building without an edge address throws NullPointerException.
     */
    @NonNull private final URI edgeAddress;

    /**
     * Sent as the bearer token on the authenticate POST; also checked for null at build time.
     */
    @NonNull private final String jwt;

    @Override
    public ZitiSessionToken authenticate(
            ZitiApiClient zitiApiClient, CircuitBreaker circuitBreaker) {

        // The provider holds no client of its own; it uses the one from the caller's
        // ZitiApiClient.
        RestServiceClient restServiceClient = zitiApiClient.getRestServiceClient();

        log.debug(
                "about to initialize access at: {}",
                EXTJWT_AUTHORIZATION_URL.expand(
                        getEdgeAddress()));

        // Looked up by name on every authenticate call rather than cached in the provider.
        RetryTemplate zitiRetryTemplate =
                BeanUtility.getBeanByName("zitiLoginCallRetryTemplate", RetryTemplate.class);

        // holder so the runnable can hand back the session token
        ZitiSessionToken[] zitiSession = new ZitiSessionToken[1];
        // Wrapped as a Runnable so the same work can go through the breaker's executeRunnable or
        // run directly.
        Runnable runnable =
                () -> {
                    RestServiceClient.Capture capture = new RestServiceClient.Capture();
                    AuthResponse response;
                    try {
                        // The command has no body; the JWT travels only in the Authorization
                        // header set by setBearerAuth.
                        response =
                                zitiRetryTemplate.execute(
                                        c ->
                                                restServiceClient.post(
                                                        RestServiceClient.Command.of(),
                                                        EXTJWT_AUTHORIZATION_URL
                                                                .expand(getEdgeAddress()),
                                                        (httpHeaders) ->
                                                                httpHeaders.setBearerAuth(getJwt()),
                                                        new ParameterizedTypeReference<
                                                                AuthResponse>() {},
                                                        capture.andHush(
                                                                r ->
                                                                        !r.getStatusCode()
                                                                                .is2xxSuccessful())),
                                        c -> {
                                            // Runs once retries are exhausted; a ZitiException is
                                            // rethrown as is so callers still see that type,
                                            // anything else is wrapped in IllegalStateException.
                                            log.warn(
                                                    "Unable to connect to network ziti controller after {} attempts",
                                                    c.getRetryCount());
                                            Throwable lastThrowable = c.getLastThrowable();
                                            if (lastThrowable
                                                    instanceof
                                                    ZitiException zitiException) {
                                                throw zitiException;
                                            } else {
                                                throw new IllegalStateException(
                                                        c.getLastThrowable());
                                            }
                                        });
                    } catch (ZitiException e) {
                        // Errors from the recovery callback land here too and are logged once more
                        // before leaving the runnable.
                        log.warn("Exception calling authenticate: {}", e.getMessage(), e);
                        throw e;
                    } catch (Exception e) {
                        log.warn("Exception calling authenticate: {}", e.getMessage(), e);
                        throw new IllegalStateException(e);
                    }
                    // A 2xx status with no body is treated as a failed login rather than producing
                    // a token.
                    if (capture.getResponse().getStatusCode().is2xxSuccessful()) {
                        if (response == null) {
                            throw new IllegalStateException(
                                    String.format(
                                            "Couldn't initialize access using ExtJwt for apiUrl: %s",
                                            getEdgeAddress()));
                        }
                        // The type is always SESSION, so ZitiApiConnection sends this token in the
                        // zt-session header rather than as a bearer token.
                        zitiSession[0] =
                                new ZitiSessionToken(
                                        response.getData().getToken(),
                                        Date.from(response.getData().getExpiresAt()),
                                        ZitiSessionToken.ZitiTokenType.SESSION);
                    } else {
                        // The error reports the edge address, not the full authenticate URL.
                        throw ExceptionUtil.throwOnError(
                                "Unable to authenticate: ",
                                null,
                                HttpMethod.POST,
                                getEdgeAddress(),
                                capture);
                    }
                };

        // A call rejected by an open breaker or failing in the runnable throws, so reaching the
        // return means the array slot was filled.
        Optional.ofNullable(circuitBreaker)
                .ifPresentOrElse(cb -> cb.executeRunnable(runnable), runnable::run);

        return zitiSession[0];
    }
}

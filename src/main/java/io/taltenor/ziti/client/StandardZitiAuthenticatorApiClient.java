/*
 * Authenticator client that adds re-enrollment to the generic entity operations. reEnroll first
 * checks feature support, then posts the requested expiry to a per-id URI. A Capture records the
 * raw response so non-2xx replies can be turned into a descriptive exception. The call runs inside
 * the circuit breaker when one is configured, and directly otherwise. On success it returns the id
 * from the create-style reply.
 */
package io.taltenor.ziti.client;

import io.github.resilience4j.circuitbreaker.CircuitBreaker;
import io.taltenor.common.util.RestServiceClient;
import io.taltenor.ziti.domain.authenticator.ZitiAuthenticator;
import io.taltenor.ziti.util.ExceptionUtil;

import java.net.URI;
import java.util.Optional;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;
import org.springframework.web.util.UriTemplate;

/**
 * implementation for communicating with the Ziti authenticators API
 */
@Slf4j
public class StandardZitiAuthenticatorApiClient extends StandardZitiEntityApiClient<ZitiAuthenticator>
        implements ZitiApiClient.ZitiAuthenticatorApi {

    private final UriTemplate reEnrollAuthenticatorUri;

    public StandardZitiAuthenticatorApiClient(
            RestServiceClient restServiceClient,
            ZitiApiConnection zitiApiConnection,
            CircuitBreaker circuitBreaker,
            ZitiServiceUriResolver zitiServiceUriResolver) {
        super(
                ZitiAuthenticator.class,
                zitiServiceUriResolver,
                "authenticators",
                restServiceClient,
                circuitBreaker,
                zitiApiConnection,
                "identities"
        );
        // Template built once from the resolved service URI; id "abc" expands to that URI plus
        // "/abc/re-enroll".
        reEnrollAuthenticatorUri = new UriTemplate("%s/{id}/re-enroll".formatted(zitiServiceUriResolver.getServiceUri(getPathName())));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String reEnroll(String zitiId, String expiresAt) {
        if(!isSupported(ZitiFeature.authenticators_re_enroll)) {
            throw new UnsupportedOperationException();
        }
        var command = RestServiceClient.Command.of().set("expiresAt", expiresAt);
        URI uri = reEnrollAuthenticatorUri.expand(zitiId);
        // Holds the HTTP response so its status and body can be inspected after the call returns.
        var capture = new RestServiceClient.Capture();
        Supplier<String> supplier = () -> {
            try {
                // The andHush predicate matches non-2xx responses, and the captured status is
                // checked right after to decide between success and error.
                var response = getRestServiceClient().post(command,
                        uri,
                        getConnection().getHeaders(),
                        new ParameterizedTypeReference<ApiCreateResponse>() {},
                        capture.andHush(r -> !r.getStatusCode().is2xxSuccessful())
                );
                // Only a 2xx status reads the created id; any other status falls through to the
                // error built from the capture.
                if(capture.getResponse().getStatusCode().is2xxSuccessful()) {
                    return response.getData().getId();
                }
            } catch(ZitiNotAuthenticatedException e) {
                getConnection().invalidateZitiSession();
                log.warn("Invalid session token during reEnroll: {}", e.getMessage(), e);
                throw e;
            } catch(ZitiException e) {
                log.warn("Exception re-enrolling ziti {}: {}", getPathName(), e.getMessage(), e);
                throw e;
            } catch(Exception e) {
                log.warn("Exception re-enrolling ziti {}: {}", getPathName(), e.getMessage(), e);
                throw new IllegalStateException("Exception calling ziti api: "+uri, e);
            }
            // Reached only for a non-2xx capture; the exception is built from the command, method,
            // URI and captured response, then thrown.
            throw ExceptionUtil.throwOnError(String.format("Re-enroll %s failed.", getPathName()),
                    command, HttpMethod.POST, uri, capture);
        };
        // With no circuit breaker the supplier runs directly; with one, failures count toward the
        // breaker's state.
        return Optional.ofNullable(getCircuitBreaker())
                .map(cb -> cb.<String>executeSupplier(supplier))
                .orElseGet(supplier);
    }
}

/*
 * Adds an edge-router re-enroll call on top of the generic entity client, which supplies reads,
 * writes, the connection and the optional circuit breaker. The constructor sets the collection
 * path to "edge-routers" and builds the re-enroll URI from that path's resolved service URI.
 * reEnroll posts an expiry to that URI. A non-2xx answer is reported as false, while a failed call
 * is turned into an exception.
 */
package io.taltenor.ziti.client;

import io.github.resilience4j.circuitbreaker.CircuitBreaker;
import io.taltenor.common.util.RestServiceClient;
import io.taltenor.ziti.domain.edgerouter.ZitiEdgeRouter;

import java.net.URI;
import java.util.Optional;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;
import org.springframework.web.util.UriTemplate;

@Slf4j
public class StandardZitiEdgeRouterApiClient extends StandardZitiEntityApiClient<ZitiEdgeRouter> implements ZitiApiClient.ZitiEdgeRouterApi {

    private final UriTemplate reEnrollEdgeRouterUri;


    public StandardZitiEdgeRouterApiClient(
            RestServiceClient restServiceClient,
            ZitiApiConnection zitiApiConnection,
            CircuitBreaker circuitBreaker,
            ZitiServiceUriResolver serviceUriResolver) {
        super(ZitiEdgeRouter.class, serviceUriResolver, "edge-routers", restServiceClient, circuitBreaker,
                zitiApiConnection,
                "edge-router-policies", "services", "service-edge-router-policies", "identities");
        // getPathName() is called after super has run, so the template follows the path name
        // handed to the parent, giving a URI ending in /{id}/re-enroll.
        reEnrollEdgeRouterUri = new UriTemplate("%s/{id}/re-enroll".formatted(serviceUriResolver.getServiceUri(getPathName())));
    }



    @Override
    public boolean reEnroll(String zitiId, String expiresAt) {
        // When isSupported reports the re-enroll feature as unavailable, no request is sent at
        // all.
        if (!isSupported(ZitiFeature.edge_routers_re_enroll)) {
            throw new UnsupportedOperationException();
        }
        final RestServiceClient.Command command = RestServiceClient.Command.of()
                .set("expiresAt", expiresAt);
        final URI uri = reEnrollEdgeRouterUri.expand(zitiId);

        final RestServiceClient.Capture capture = new RestServiceClient.Capture();
        // wrap the rest call in a Supplier so we can wrap it with the circuit breaker then call it or not
        Supplier<Boolean> supplier = () -> {
            try {
                // The capture records the response, and its status alone decides between returning
                // true and the logged false return below.
                getRestServiceClient().post(command, uri, getConnection().getHeaders(),
                        new ParameterizedTypeReference<ApiCreateResponse>() { },
                        capture.
                                andHush((r) -> !r.getStatusCode().is2xxSuccessful()));
                if (capture.getResponse().getStatusCode().is2xxSuccessful()) {
                    return true;
                }
            } catch(ZitiNotAuthenticatedException e){
                getConnection().invalidateZitiSession();
                log.warn("Invalid session token during reEnroll: {}", e.getMessage(), e);
                throw e;
            } catch(Exception e){
                log.warn("Exception re-enrolling ziti {}: {}", getPathName(), e.getMessage(), e);
                // Ziti exceptions keep their type, and anything else is wrapped in an
                // IllegalStateException that names the URI.
                if ( e instanceof ZitiException ) {
                    throw e;
                }
                throw new IllegalStateException("Exception calling ziti api: " + uri, e);
            }
            log.error("Re-enroll {} failed: {} {} with {} answered {}", getPathName(), HttpMethod.POST, uri, command,
                    capture.getResponse());
            return false;
        };
        // if we have a circuit breaker, run the call with it, else just run it unadorned
        return Optional.ofNullable(getCircuitBreaker())
                .map(cb -> cb.executeSupplier(supplier))
                .orElseGet(supplier);
    }

}

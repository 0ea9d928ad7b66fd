/*
 * Specialises the generic entity client for enrollments. It keeps the inherited create, read and
 * delete calls but refuses PUT and PATCH. It adds a refresh call that posts a new expiry to
 * /{id}/refresh under the resolved enrollments URI. Refresh returns normally only on a 2xx answer,
 * and every other outcome ends in an exception. Authentication failures first invalidate the
 * connection's session.
 */
package io.taltenor.ziti.client;

import io.github.resilience4j.circuitbreaker.CircuitBreaker;
import io.taltenor.common.util.RestServiceClient;
import io.taltenor.ziti.domain.Patch;
import io.taltenor.ziti.domain.Update;
import io.taltenor.ziti.domain.enrollment.ZitiEnrollment;
import io.taltenor.ziti.util.ExceptionUtil;

import java.net.URI;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;
import org.springframework.web.util.UriTemplate;

@Slf4j
public class StandardZitiEnrollmentApiClient extends StandardZitiEntityApiClient<ZitiEnrollment> implements ZitiApiClient.ZitiEnrollmentApi {

    private final UriTemplate refreshEnrollmentUri;

    public StandardZitiEnrollmentApiClient(RestServiceClient restServiceClient, ZitiApiConnection zitiApiConnection,
            CircuitBreaker circuitBreaker,
            ZitiServiceUriResolver serviceUriResolver) {
        super(ZitiEnrollment.class, serviceUriResolver, "enrollments", restServiceClient, circuitBreaker, zitiApiConnection, "identities");
        refreshEnrollmentUri = new UriTemplate("%s/{id}/refresh".formatted(serviceUriResolver.getServiceUri(getPathName())));
    }



    /**
     * Overrides the inherited PUT with a refusal, so an update on an enrollment fails before any
     * request is sent.
     */
    @Override
    public ZitiEnrollment update(String zitiId, Update<ZitiEnrollment> update) {
        throw new UnsupportedOperationException();
    }

    /**
     * PATCH is refused the same way; the expiry is changed only through refreshEnrollment below.
     */
    @Override
    public ZitiEnrollment patch(String zitiId, Patch<ZitiEnrollment> patch) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void refreshEnrollment(String enrollmentId, String expiresAt) {
        // No request is sent when isSupported reports enrollment refresh as unavailable.
        if (!isSupported(ZitiFeature.enrollment_refresh)) {
            throw new UnsupportedOperationException();
        }
        final RestServiceClient.Command command = RestServiceClient.Command.of()
                .set("expiresAt", expiresAt);
        final URI uri = refreshEnrollmentUri.expand(enrollmentId);

        final RestServiceClient.Capture capture = new RestServiceClient.Capture();

        // wrap the rest call in a Runnable so we can wrap it with the circuit breaker then call it or not
        Runnable runnable = () -> {
            try {
                getRestServiceClient().post(command, uri, getConnection().getHeaders(),
                        new ParameterizedTypeReference<ApiCreateResponse>() { },
                        capture.
                                andHush((r) -> !r.getStatusCode().is2xxSuccessful()));
                // A 2xx status is the only normal return. Anything else falls through to the
                // throwOnError below, which sits outside the try, so its exception reaches the
                // caller without being wrapped.
                if (capture.getResponse().getStatusCode().is2xxSuccessful()) {
                    return;
                }
            } catch(ZitiNotAuthenticatedException e){
                getConnection().invalidateZitiSession();
                log.warn("Invalid session token during refreshEnrollment: {}", e.getMessage(), e);
                throw e;
            } catch(ZitiException e) {
                log.warn("Exception refreshing ziti {}: {}", getPathName(), e.getMessage(), e);
                throw e;
            } catch(Exception e){
                log.warn("Exception refreshing ziti {}: {}", getPathName(), e.getMessage(), e);
                throw new IllegalStateException("Exception calling ziti api: " + uri, e);
            }
            throw ExceptionUtil.throwOnError(String.format("Refresh %s failed.", getPathName()), command, HttpMethod.POST, uri, capture);
        };
        // if we have a circuit breaker, run the call with it, else just run it unadorned
        Optional.ofNullable(getCircuitBreaker())
                .ifPresentOrElse(cb -> cb.executeRunnable(runnable), runnable);
    }

}

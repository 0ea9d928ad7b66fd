/*
 * Identity client built on the generic entity client, adding MFA removal, disabling and enabling.
 * The constructor resolves the service URI once and derives three per-id URI templates from it.
 * Each public operation first checks that the connected controller supports the matching Ziti
 * feature and throws UnsupportedOperationException otherwise. Only then does it issue the request
 * through the inherited delete or post helpers.
 */
package io.taltenor.ziti.client;

import io.github.resilience4j.circuitbreaker.CircuitBreaker;
import io.taltenor.common.util.RestServiceClient;
import io.taltenor.ziti.domain.identity.ZitiIdentity;

import java.time.Duration;

import org.springframework.web.util.UriTemplate;

/**
 * Client for the Ziti identities API, including MFA removal and enabling or
 * disabling identities.
 */
public class StandardIdentityApiClient extends StandardZitiEntityApiClient<ZitiIdentity>
        implements ZitiApiClient.IdentityApi {

    private final UriTemplate deleteMfaUri;
    private final UriTemplate disableUri;
    private final UriTemplate enableUri;


    public StandardIdentityApiClient(RestServiceClient restServiceClient, ZitiApiConnection zitiApiConnection, CircuitBreaker circuitBreaker, ZitiServiceUriResolver zitiServiceUriResolver) {
        super(
                ZitiIdentity.class,
                zitiServiceUriResolver,
                "identities",
                restServiceClient,
                circuitBreaker,
                zitiApiConnection,
                "services",
                "service-policies",
                "edge-routers",
                "edge-router-policies"
        );
        // Resolved from the path name the base constructor stored, so the super call must come
        // first. Each template then appends the id, e.g. id "abc" expands deleteMfaUri to the
        // service URI followed by "/abc/mfa".
        var serviceUri = zitiServiceUriResolver.getServiceUri(getPathName());
        deleteMfaUri = new UriTemplate("%s/{id}/mfa".formatted(serviceUri));
        disableUri = new UriTemplate("%s/{id}/disable".formatted(serviceUri));
        enableUri = new UriTemplate("%s/{id}/enable".formatted(serviceUri));
    }


    @Override
    public void deleteMfa(String zitiId) {
        if(!isSupported(ZitiFeature.identity_mfa)) {
            throw new UnsupportedOperationException();
        }
        delete(deleteMfaUri.expand(zitiId), zitiId);
    }

    @Override
    public void disable(String zitiId) {
        if(!isSupported(ZitiFeature.identity_disabled)) {
            throw new UnsupportedOperationException();
        }
        // Zero duration is sent as durationMinutes 0; the overload repeats the feature check
        // before posting.
        disable(zitiId, Duration.ZERO);
    }

    @Override
    public void disable(String zitiId, Duration duration) {
        if(!isSupported(ZitiFeature.identity_disabled)) {
            throw new UnsupportedOperationException();
        }
        // toMinutes truncates, so 90 seconds becomes 1 and anything under a minute becomes 0; a
        // null duration fails here before any request.
        var durationMinutes = duration.toMinutes();
        post(
                RestServiceClient.Command.of().set("durationMinutes", durationMinutes),
                disableUri.expand(zitiId)
        );
    }

    @Override
    public void enable(String zitiId) {
        if(!isSupported(ZitiFeature.identity_disabled)) {
            throw new UnsupportedOperationException();
        }
        // Enabling sends no body; only the id in the URI matters.
        post(
                null,
                enableUri.expand(zitiId)
        );
    }



}

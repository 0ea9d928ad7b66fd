/*
 * Defines the contract for a client to a Ziti controller. An implementation is handed its REST
 * builder, request factory, connection and circuit breaker through init, and it exposes
 * session-token access and refresh. Entity operations are grouped under edge() and fabric(), which
 * both default to UnsupportedOperationException, so an implementation overrides only the groups it
 * offers. The nested interfaces extend the generic entity API with operations specific to one
 * entity type.
 */
package io.taltenor.ziti.client;

import io.github.resilience4j.circuitbreaker.CircuitBreaker;
import io.taltenor.common.util.RestServiceClient;
import io.taltenor.ziti.domain.NetworkJwt;
import io.taltenor.ziti.domain.SummaryInfo;
import io.taltenor.ziti.domain.VersionInfo;
import io.taltenor.ziti.domain.auth.policy.ZitiAuthPolicy;
import io.taltenor.ziti.domain.authenticator.ZitiAuthenticator;
import io.taltenor.ziti.domain.ca.ZitiCertificateAuthority;
import io.taltenor.ziti.domain.cluster.ZitiMemberInfo;
import io.taltenor.ziti.domain.config.ZitiConfig;
import io.taltenor.ziti.domain.config.type.ZitiConfigType;
import io.taltenor.ziti.domain.controller.ZitiController;
import io.taltenor.ziti.domain.edgerouter.ZitiEdgeRouter;
import io.taltenor.ziti.domain.enrollment.ZitiEnrollment;
import io.taltenor.ziti.domain.extjwtsigner.ZitiExternalJwtSigner;
import io.taltenor.ziti.domain.identity.ZitiIdentity;
import io.taltenor.ziti.domain.identity.type.ZitiIdentityType;
import io.taltenor.ziti.domain.inspection.ZitiInspectValue;
import io.taltenor.ziti.domain.policy.ZitiPolicyAdvice;
import io.taltenor.ziti.domain.policy.edgerouter.ZitiEdgeRouterPolicy;
import io.taltenor.ziti.domain.policy.service.ZitiServicePolicy;
import io.taltenor.ziti.domain.policy.serviceedgerouter.ZitiServiceEdgeRouterPolicy;
import io.taltenor.ziti.domain.posture.ZitiPostureCheck;
import io.taltenor.ziti.domain.service.ZitiService;
import io.taltenor.ziti.domain.session.ZitiSession;
import io.taltenor.ziti.domain.terminator.ZitiTerminator;
import io.taltenor.ziti.domain.transitrouter.ZitiTransitRouter;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.http.client.ClientHttpRequestFactory;

public interface ZitiApiClient {

    void init(RestTemplateBuilder builder,
            ClientHttpRequestFactory requestFactory,
            ZitiApiConnection connection,
            CircuitBreaker circuitBreaker);

    Optional<ZitiSessionToken> getCurrentSessionToken();

    void refreshSessionToken();

    CircuitBreaker getCircuitBreaker();

    RestServiceClient getRestServiceClient();

    RestTemplateBuilder getRestTemplateBuilder();

    /**
     * The default throws, so callers get UnsupportedOperationException from any implementation
     * that does not provide the edge group.
     */
    default ZitiEdgeApi edge() {
        throw new UnsupportedOperationException();
    }

    /**
     * The default throws, as edge() does, for implementations without the fabric group.
     */
    default ZitiFabricApi fabric() {
        throw new UnsupportedOperationException();
    }

    /**
     * Most groups return the full ZitiEntityApi, but identityTypes and controllers return only
     * ZitiEntityReadApi. version and summary return Optional values.
     */
    interface ZitiEdgeApi {

        Optional<VersionInfo> version();

        ZitiAuthenticatorApi authenticators();

        ZitiCertificateAuthorityApi cas();

        ZitiEntityApi<ZitiConfigType> configTypes();

        ZitiEntityApi<ZitiConfig> configs();

        ZitiEdgeRouterApi edgeRouters();

        ZitiEntityApi<ZitiEdgeRouterPolicy> edgeRouterPolicies();

        IdentityApi identities();

        ZitiEntityReadApi<ZitiIdentityType> identityTypes();

        ZitiEntityApi<ZitiServiceEdgeRouterPolicy> serviceEdgeRouterPolicies();

        ZitiEntityApi<ZitiServicePolicy> servicePolicies();

        ZitiEntityApi<ZitiService> services();

        ZitiEntityApi<ZitiSession> sessions();

        ZitiEntityApi<ZitiTerminator> terminators();

        ZitiEntityApi<ZitiTransitRouter> transitRouters();

        PolicyAdviceApi policyAdvice();

        ZitiEntityApi<ZitiPostureCheck> postureChecks();

        /**
         * Returns posture data for one identity id as an untyped map, wrapped in an Optional.
         */
        Optional<Map<String, Object>> getPostureData(String identityId);

        Optional<SummaryInfo> summary();

        ZitiEntityApi<ZitiAuthPolicy> authPolicies();

        ZitiEntityApi<ZitiExternalJwtSigner> externalJwtSigners();

        ZitiEnrollmentApi enrollments();

        ZitiEntityReadApi<ZitiController> controllers();

        List<NetworkJwt> getNetworkJwts();
    }

    interface ZitiFabricApi {

        /**
         * Takes an app id and the names of the values requested for inspection, and returns them
         * as a list.
         */
        List<ZitiInspectValue> inspections(String appId, List<String> requestedValues);

        ClusterApi cluster();
    }

    /**
     * Operations on controller cluster membership: listing members, adding or removing one, and
     * handing leadership to a given member id.
     */
    interface ClusterApi {
        List<ZitiMemberInfo> listMembers();

        /**
         * The boolean chooses whether the added member is a voter.
         */
        void addMember(final String addType, final boolean isVoter);

        void removeMember(final String id);

        void transferLeadership(final String newLeaderId);
    }

    interface ZitiCertificateAuthorityApi extends ZitiEntityApi<ZitiCertificateAuthority> {

        Optional<ZitiCertificateAuthority> verify(String zitiId, String verificationCert);
    }

    interface PolicyAdviceApi {

        Optional<ZitiPolicyAdvice> forIdentityAndService(String identityZitiId, String serviceZitiId);
    }

    /**
     * All four operations default to UnsupportedOperationException, so an implementation opts in
     * one operation at a time. disable has a second form that takes a Duration.
     */
    interface IdentityApi extends ZitiEntityApi<ZitiIdentity> {

        default void deleteMfa(final String zitiId) {
            throw new UnsupportedOperationException();
        }

        default void disable(final String zitiId) {
            throw new UnsupportedOperationException();
        }

        default void disable(final String zitiId, final Duration duration) {
            throw new UnsupportedOperationException();
        }

        default void enable(final String zitiId) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Adds an operation that refreshes an enrollment by its ziti id, using the given enrollment
     * token.
     */
    interface ZitiEnrollmentApi extends ZitiEntityApi<ZitiEnrollment> {

        void refreshEnrollment(String zitiId, String enrollmentToken);
    }

    /**
     * This reEnroll returns a String, while the edge-router form below returns a boolean.
     */
    interface ZitiAuthenticatorApi extends ZitiEntityApi<ZitiAuthenticator> {

        String reEnroll(String id, String certificate);
    }

    interface ZitiEdgeRouterApi extends ZitiEntityApi<ZitiEdgeRouter> {

        boolean reEnroll(String id, String cert);
    }
}

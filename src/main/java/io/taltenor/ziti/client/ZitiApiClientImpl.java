/*
 * Implements the Ziti controller client. init stores a rest template builder, a request factory, a
 * connection and an optional circuit breaker, and every later call reads them. edge() and fabric()
 * return fresh inner objects that turn a path name into a full endpoint URI, using the
 * connection's base address and, for the edge API, its reported controller version. Most entity
 * accessors hand that resolver, a new RestServiceClient and the shared connection to separate
 * client classes. Version, network JWTs, policy advice, posture data, summary and inspections are
 * requested here directly, and features newer than the connected controller throw
 * UnsupportedOperationException before any request is sent.
 */
package io.taltenor.ziti.client;

import com.vdurmont.semver4j.Semver;

import io.github.resilience4j.circuitbreaker.CircuitBreaker;
import io.taltenor.common.util.RestServiceClient;
import io.taltenor.ziti.domain.NetworkJwt;
import io.taltenor.ziti.domain.SummaryInfo;
import io.taltenor.ziti.domain.VersionInfo;
import io.taltenor.ziti.domain.ZitiEntity;
import io.taltenor.ziti.domain.auth.policy.ZitiAuthPolicy;
import io.taltenor.ziti.domain.config.ZitiConfig;
import io.taltenor.ziti.domain.config.type.ZitiConfigType;
import io.taltenor.ziti.domain.controller.ZitiController;
import io.taltenor.ziti.domain.extjwtsigner.ZitiExternalJwtSigner;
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
import io.taltenor.ziti.util.ExceptionUtil;

import java.lang.reflect.Type;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.web.util.UriTemplate;

/**
 * Fields stay null until init runs, and calling init again replaces them. Inner edge and fabric
 * objects read these fields through the outer instance each time a method runs, so they see the
 * current values.
 */
@Slf4j
public class ZitiApiClientImpl implements ZitiApiClient {

    /**
     * Thresholds compared against the connection's reported controller version, both to pick URI
     * prefixes and to reject features the controller is too old for.
     */
    private static final Semver ZITI_VERSION_0_16_5 = new Semver("0.16.5");
    private static final Semver ZITI_VERSION_0_20_0 = new Semver("0.20.0");
    private static final Semver ZITI_VERSION_0_22_0 = new Semver("0.22.0");
    private static final Semver ZITI_VERSION_0_25_1 = new Semver("0.25.1");
    private static final Semver ZITI_VERSION_0_25_9 = new Semver("0.25.9");
    private static final Semver ZITI_VERSION_1_0_0 = new Semver("1.0.0");
    private static final Semver ZITI_VERSION_1_2_0 = new Semver("1.2.0");

    /**
     * Combined with requestFactory into a new RestServiceClient for each request.
     */
    @Getter
    private RestTemplateBuilder restTemplateBuilder;
    @Getter
    private ClientHttpRequestFactory requestFactory;
    /**
     * May be null, in which case every supplier-based request below runs directly without a
     * breaker.
     */
    @Getter
    private CircuitBreaker circuitBreaker;
    /**
     * Supplies the base address, controller version, request headers and session handling, and
     * stays null until init.
     */
    @Getter
    private ZitiApiConnection zitiApiConnection;

    /**
     * Builds a new RestServiceClient from the stored builder and factory on every call; nothing is
     * cached, so each request method gets its own instance.
     */
    @Override
    public RestServiceClient getRestServiceClient() {
        return new RestServiceClient(restTemplateBuilder, requestFactory);
    }

    /**
     * Must run before any request method is used, because getServiceUri dereferences the stored
     * connection and would throw NullPointerException while it is null.
     */
    @Override
    public void init(
            final RestTemplateBuilder restTemplateBuilder,
            final ClientHttpRequestFactory requestFactory,
            final ZitiApiConnection connection,
            final CircuitBreaker circuitBreaker) {
        this.restTemplateBuilder = restTemplateBuilder;
        this.requestFactory = requestFactory;
        this.zitiApiConnection = connection;
        this.circuitBreaker = circuitBreaker;
    }

    /**
     * Does nothing when no connection has been set. The mapped result is discarded, so the call is
     * made only for its effect on the connection.
     */
    @Override
    public void refreshSessionToken() {
        Optional.ofNullable(zitiApiConnection)
                .map(connection -> connection.refreshZitiSession(this, getCircuitBreaker()));
    }

    /**
     * Empty when init has not supplied a connection. It is also empty if checkAndUpdateSession
     * returns null, because Optional.map turns a null result into an empty Optional.
     */
    @Override
    public Optional<ZitiSessionToken> getCurrentSessionToken() {
        return Optional.ofNullable(zitiApiConnection)
                .map(connection -> connection.checkAndUpdateSession(this, getCircuitBreaker()));
    }

    /**
     * Returns a new inner instance on each call. It holds no state of its own and reads the outer
     * fields whenever a method runs.
     */
    @Override
    public ZitiEdgeApi edge() {
        return new ZitiEdgeApiImpl();
    }

    /**
     * Like edge(), this returns a fresh stateless inner instance bound to this client.
     */
    @Override
    public ZitiFabricApi fabric() {
        return new ZitiFabricApiImpl();
    }

    /**
     * Edge API view that resolves edge path names to endpoint URIs, then either calls an endpoint
     * itself or passes the resolver to entity-specific client objects.
     */
    public class ZitiEdgeApiImpl implements ZitiEdgeApi, ZitiServiceUriResolver {

        @Override
        public String getServiceUri(String pathName) {
            String host = getZitiApiConnection().getBaseAddress().toString();
            // Controllers older than 0.20.0 serve the edge API under /edge/v1 and newer ones under
            // /edge/management/v1. For base address H and path services, version 0.19.3 yields
            // H/edge/v1/services, while 0.20.0 itself yields H/edge/management/v1/services.
            return getZitiApiConnection().getVersion().isLowerThan(ZITI_VERSION_0_20_0)
                    ? "%s/edge/v1/%s".formatted(host, pathName)
                    : "%s/edge/management/v1/%s".formatted(host, pathName);
        }

        @Override
        public Optional<VersionInfo> version() {
            // The capture records the response so its status can be inspected after the call
            // returns; the predicate passed to andHush matches every non-2xx status.
            final URI uri = URI.create(getServiceUri("version"));
            final RestServiceClient.Capture capture = new RestServiceClient.Capture();

            // Wrapped in a supplier so the same request logic can run either under the circuit
            // breaker or directly.
            final Supplier<Optional<VersionInfo>> supplier = () -> {
                try {
                    final ApiObjectResponse<VersionInfo> version =
                            getRestServiceClient()
                                    .get(
                                            uri,
                                            zitiApiConnection.getHeaders(),
                                            new ParameterizedTypeReference<ApiObjectResponse<VersionInfo>>() {},
                                            capture.andHush(r -> !r.getStatusCode().is2xxSuccessful()));

                    // A 404 NOT FOUND yields an empty result rather than an error.
                    if (capture.getResponse().getStatusCode() == HttpStatus.NOT_FOUND) return Optional.empty();
                    else if (!capture.getResponse().getStatusCode().is2xxSuccessful()) {
                        // Any other non-2xx status becomes a request exception carrying the
                        // method, URI, status, raw body and whatever body was parsed.
                        throw new ZitiRequestException(
                                "Version check failed",
                                null,
                                HttpMethod.GET,
                                uri,
                                capture.getResponse().getStatusCode(),
                                capture.getResponse().getBody(),
                                version);
                    }
                    log.trace("Successfully retrieved versionInfo from {}", uri);
                    // A 2xx response with no envelope or no data is reported as empty rather than
                    // as a failure.
                    if (version == null || version.getData() == null) return Optional.empty();
                    else return Optional.of(version.getData());
                } catch (final Exception e) {
                    log.warn("Exception getting ziti version: {}", e.getMessage(), e);
                    // The request exception thrown inside this try also lands in this catch and is
                    // logged. ZitiException instances are rethrown unchanged, and anything else is
                    // wrapped in VersionCheckException naming the URI.
                    if (e instanceof ZitiException) throw e;
                    else throw new VersionCheckException("Exception calling ziti: " + uri, e);
                }
            };
            // With no circuit breaker configured, the supplier runs directly on the calling
            // thread; otherwise the breaker executes it and records the outcome.
            return Optional.ofNullable(getCircuitBreaker())
                    .map(cb -> cb.executeSupplier(supplier))
                    .orElseGet(supplier);
        }

        // GET /network-jwts
        @Override
        public List<NetworkJwt> getNetworkJwts() {
            // Rejects controllers below 1.2.0 before any request is sent; for example, 1.1.9
            // throws here while 1.2.0 proceeds.
            if (getZitiApiConnection().getVersion().isLowerThan(ZITI_VERSION_1_2_0)) {
                throw new UnsupportedOperationException(
                        "networkJwts not supported until ziti version " + ZITI_VERSION_1_2_0);
            }
            final URI uri = URI.create(getServiceUri("network-jwts"));
            final RestServiceClient.Capture capture = new RestServiceClient.Capture();

            final Supplier<List<NetworkJwt>> supplier = () -> {
                final ApiListResponse<NetworkJwt> response;
                try {
                    response =
                            getRestServiceClient()
                                    .get(
                                            uri,
                                            zitiApiConnection.getHeaders(),
                                            new ParameterizedTypeReference<ApiListResponse<NetworkJwt>>() {},
                                            capture.andHush(r -> !r.getStatusCode().is2xxSuccessful()));
                } catch (final Exception e) {
                    log.warn("Exception getting ziti networkJwts: {}", e.getMessage(), e);
                    // Exceptions from the call are logged and rethrown without wrapping, unlike in
                    // version().
                    throw e;
                }
                // A 404 is not treated as an error. With status 404 this condition is false, so
                // control reaches the checks below just as it does for a 2xx.
                if (!capture.getResponse().getStatusCode().is2xxSuccessful()
                        && !capture.getResponse().getStatusCode().isSameCodeAs(HttpStatus.NOT_FOUND))
                    throw new ZitiRequestException(
                            "Get networkJwts failed",
                            null,
                            HttpMethod.GET,
                            uri,
                            capture.getResponse().getStatusCode(),
                            capture.getResponse().getBody(),
                            response);
                else if (response == null || response.getData() == null || response.getData().isEmpty()) {
                    // A null envelope, null data or an empty list all give an immutable empty
                    // list, so this supplier never returns null.
                    log.trace(
                            "Returning 'empty' networkJwts after {} response from {}",
                            capture.getResponse().getStatusCode(),
                            uri);
                    return List.of();
                } else {
                    log.trace(
                            "Returning {} networkJwts after {} response from {}",
                            response.getData().size(),
                            capture.getResponse().getStatusCode(),
                            uri);
                    return response.getData();
                }
            };
            return Optional.ofNullable(getCircuitBreaker())
                    .map(cb -> cb.executeSupplier(supplier))
                    .orElseGet(supplier);
        }

        /**
         * Each entity accessor builds a new client per call. The first path name selects the
         * collection endpoint through getServiceUri, and any further names are passed to the
         * entity client unchanged.
         */
        @Override
        public ZitiEntityApi<ZitiConfigType> configTypes() {
            return standardApi(ZitiConfigType.class, "config-types");
        }

        @Override
        public ZitiEntityApi<ZitiConfig> configs() {
            return standardApi(ZitiConfig.class, "configs", "config-types", "services");
        }

        @Override
        public ZitiEdgeRouterApi edgeRouters() {
            // Edge routers, identities, authenticators, CAs and enrollments use dedicated client
            // classes. This resolver is passed in so they resolve URIs against the same
            // version-dependent edge prefix.
            return new StandardZitiEdgeRouterApiClient(
                    getRestServiceClient(), getZitiApiConnection(), getCircuitBreaker(), this);
        }

        @Override
        public ZitiEntityApi<ZitiEdgeRouterPolicy> edgeRouterPolicies() {
            return standardApi(ZitiEdgeRouterPolicy.class, "edge-router-policies", "edge-routers", "identities");
        }

        @Override
        public IdentityApi identities() {
            return new StandardIdentityApiClient(
                    getRestServiceClient(), getZitiApiConnection(), getCircuitBreaker(), this);
        }

        @Override
        public ZitiEntityReadApi<ZitiIdentityType> identityTypes() {
            // Identity types are exposed read-only through standardReadApi, with no related path
            // names.
            return standardReadApi(ZitiIdentityType.class, "identity-types");
        }

        @Override
        public ZitiEntityApi<ZitiServiceEdgeRouterPolicy> serviceEdgeRouterPolicies() {
            return standardApi(
                    ZitiServiceEdgeRouterPolicy.class, "service-edge-router-policies", "services", "edge-routers");
        }

        @Override
        public ZitiEntityApi<ZitiServicePolicy> servicePolicies() {
            return standardApi(ZitiServicePolicy.class, "service-policies", "services", "identities");
        }

        @Override
        public ZitiEntityApi<ZitiService> services() {
            return standardApi(
                    ZitiService.class,
                    "services",
                    "service-policies",
                    "service-edge-router-policies",
                    "identities",
                    "edge-routers");
        }

        @Override
        public ZitiEntityApi<ZitiSession> sessions() {
            return standardApi(ZitiSession.class, "sessions");
        }

        @Override
        public ZitiEntityApi<ZitiTerminator> terminators() {
            return standardApi(ZitiTerminator.class, "terminators", "services");
        }

        @Override
        public ZitiEntityApi<ZitiTransitRouter> transitRouters() {
            return standardApi(ZitiTransitRouter.class, "transit-routers");
        }

        @Override
        public ZitiAuthenticatorApi authenticators() {
            return new StandardZitiAuthenticatorApiClient(
                    getRestServiceClient(), getZitiApiConnection(), getCircuitBreaker(), this);
        }

        @Override
        public ZitiCertificateAuthorityApi cas() {
            return new StandardZitiCertificateAuthorityApiClient(
                    getRestServiceClient(), getZitiApiConnection(), getCircuitBreaker(), this);
        }

        @Override
        public PolicyAdviceApi policyAdvice() {
            // The returned lambda implements PolicyAdviceApi. Nothing is sent until it is invoked,
            // and each invocation builds its own URI, capture and supplier.
            return (zitiIdentityId, zitiServiceId) -> {
                // The identity and service ids fill {id} and {serviceId} in that order; for
                // example, ids A and B give the identities URI followed by /A/policy-advice/B.
                final URI uri = new UriTemplate(getServiceUri("identities") + "/{id}/policy-advice/{serviceId}")
                        .expand(zitiIdentityId, zitiServiceId);
                final RestServiceClient.Capture capture = new RestServiceClient.Capture();

                final Supplier<Optional<ZitiPolicyAdvice>> supplier = () -> {
                    final ApiObjectResponse<ZitiPolicyAdvice> response;
                    try {
                        response =
                                getRestServiceClient()
                                        .get(
                                                uri,
                                                getZitiApiConnection().getHeaders(),
                                                new ParameterizedTypeReference<
                                                        ApiObjectResponse<ZitiPolicyAdvice>>() {},
                                                capture.andHush(r -> !r.getStatusCode().is2xxSuccessful()));
                    } catch (ZitiException e) {
                        // A ZitiException is logged and rethrown as is; any other exception is
                        // wrapped in IllegalStateException naming the URI.
                        log.warn("Exception fetching ziti {}: {}", "policy-advice", e.getMessage(), e);
                        throw e;
                    } catch (final Exception e) {
                        log.warn("Exception fetching ziti {}: {}", "policy-advice", e.getMessage(), e);
                        throw new IllegalStateException("Exception calling ziti api: " + uri, e);
                    }
                    // Unlike version() and summary(), a 404 gets no special case here and goes to
                    // the error branch.
                    if (capture.getResponse().getStatusCode().is2xxSuccessful()) {
                        if (response != null && response.getData() != null)
                            return Optional.of(response.getData());
                        else return Optional.empty();
                    } else {
                        // The thrown exception is built by ExceptionUtil from the captured
                        // response. No command is attached because this is a GET with no body.
                        throw ExceptionUtil.throwOnError(
                                "Exception calling policy advice: ", null, HttpMethod.GET, uri, capture);
                    }
                };
                return Optional.ofNullable(getCircuitBreaker())
                        .map(cb -> cb.executeSupplier(supplier))
                        .orElseGet(supplier);
            };
        }

        /* Introduced in Ziti version 0.25.1 */
        @Override
        public ZitiEntityApi<ZitiAuthPolicy> authPolicies() {
            // Version gates use isLowerThan, so the named version itself is allowed: 0.25.0 throws
            // here and 0.25.1 does not.
            if (getZitiApiConnection().getVersion().isLowerThan(ZITI_VERSION_0_25_1)) {
                throw new UnsupportedOperationException();
            }
            return standardApi(ZitiAuthPolicy.class, "auth-policies");
        }

        /* Introduced in Ziti version 0.25.1 */
        @Override
        public ZitiEntityApi<ZitiExternalJwtSigner> externalJwtSigners() {
            // External JWT signers share the 0.25.1 gate with auth policies and take no related
            // path names.
            if (getZitiApiConnection().getVersion().isLowerThan(ZITI_VERSION_0_25_1)) {
                throw new UnsupportedOperationException();
            }
            return standardApi(ZitiExternalJwtSigner.class, "external-jwt-signers");
        }

        /* Introduced in Ziti version 0.16.5 */
        @Override
        public ZitiEntityApi<ZitiPostureCheck> postureChecks() {
            // Controllers before 0.16.5 are rejected. Posture checks also pass service-policies on
            // to the entity client.
            if (getZitiApiConnection().getVersion().isLowerThan(ZITI_VERSION_0_16_5)) {
                throw new UnsupportedOperationException();
            }
            return standardApi(ZitiPostureCheck.class, "posture-checks", "service-policies");
        }

        /* Introduced in Ziti version 0.16.5 */
        @Override
        public Optional<Map<String, Object>> getPostureData(final String zitiIdentityId) {
            // Posture data has the same 0.16.5 gate as postureChecks and is checked before any URI
            // is built.
            if (getZitiApiConnection().getVersion().isLowerThan(ZITI_VERSION_0_16_5)) {
                throw new UnsupportedOperationException();
            }

            final RestServiceClient.Capture capture = new RestServiceClient.Capture();
            // The full identities URI fills {host}, so the result is the identities collection URI
            // followed by the id and /posture-data.
            final URI uri = new UriTemplate("{host}/{id}/posture-data").expand(getServiceUri("identities"), zitiIdentityId);

            // This request, like the one in summary(), is made directly rather than through the
            // circuit breaker.
            final ApiObjectResponse<Map<String, Object>> response;
            try {
                response =
                        getRestServiceClient()
                                .get(
                                        uri,
                                        getZitiApiConnection().getHeaders(),
                                        new ParameterizedTypeReference<ApiObjectResponse<Map<String, Object>>>() {},
                                        capture.andHush(r -> !r.getStatusCode().is2xxSuccessful()));
            } catch (ZitiException e) {
                log.warn("Exception getting ziti posture-data: {}", e.getMessage(), e);
                throw e;
            } catch (final Exception e) {
                log.warn("Exception getting ziti posture-data: {}", e.getMessage(), e);
                throw new IllegalStateException("Exception calling ziti api: " + uri, e);
            }
            // Any 2xx returns the data map if present and otherwise empty; every non-2xx status,
            // 404 included, throws.
            if (capture.getResponse().getStatusCode().is2xxSuccessful()) {
                if (response != null && response.getData() != null) return Optional.of(response.getData());
                else return Optional.empty();
            } else {
                throw ExceptionUtil.throwOnError(
                        "Exception getting ziti posture-data", null, HttpMethod.GET, uri, capture);
            }
        }

        /* Introduced in Ziti version 0.22.0 */
        @Override
        public Optional<SummaryInfo> summary() {
            // Summary needs controller 0.22.0 or later; for example, 0.21.x throws here.
            if (getZitiApiConnection().getVersion().isLowerThan(ZITI_VERSION_0_22_0)) {
                throw new UnsupportedOperationException();
            }

            final URI uri = URI.create(getServiceUri("summary"));
            final RestServiceClient.Capture capture = new RestServiceClient.Capture();

            final ApiObjectResponse<SummaryInfo> response;
            try {
                response =
                        getRestServiceClient()
                                .get(
                                        uri,
                                        getZitiApiConnection().getHeaders(),
                                        new ParameterizedTypeReference<ApiObjectResponse<SummaryInfo>>() {},
                                        capture.andHush(r -> !r.getStatusCode().is2xxSuccessful()));
            } catch (ZitiException e) {
                log.warn("Exception getting ziti summary info: {}", e.getMessage(), e);
                throw e;
            } catch (final Exception e) {
                log.warn("Exception getting ziti summary info: {}", e.getMessage(), e);
                throw new IllegalStateException("Exception calling ziti: " + uri, e);
            }
            // Here a 404 is checked before success, so a 404 returns empty, a 200 with data
            // returns that data, and a 500 throws through ExceptionUtil.
            if (capture.getResponse().getStatusCode() == HttpStatus.NOT_FOUND) return Optional.empty();
            else if (capture.getResponse().getStatusCode().is2xxSuccessful()) {
                if (response != null && response.getData() != null) return Optional.of(response.getData());
                else return Optional.empty();
            } else {
                throw ExceptionUtil.throwOnError(
                        "Exception getting ziti summary info", null, HttpMethod.GET, uri, capture);
            }
        }

        /* Introduced in Ziti version 0.25.9 */
        @Override
        public ZitiEnrollmentApi enrollments() {
            // Enrollments need 0.25.9 or later and are served by their own client class, which
            // receives this resolver.
            if (getZitiApiConnection().getVersion().isLowerThan(ZITI_VERSION_0_25_9)) {
                throw new UnsupportedOperationException();
            }
            return new StandardZitiEnrollmentApiClient(
                    getRestServiceClient(), getZitiApiConnection(), getCircuitBreaker(), this);
        }

        /* Introduced in Ziti version 1.0.0 */
        @Override
        public ZitiEntityReadApi<ZitiController> controllers() {
            // Controllers need version 1.0.0 or later and are exposed read-only.
            if (getZitiApiConnection().getVersion().isLowerThan(ZITI_VERSION_1_0_0)) {
                throw new UnsupportedOperationException();
            }
            return standardReadApi(ZitiController.class, "controllers");
        }

        <E extends ZitiEntity> ZitiEntityApi<E> standardApi(
                final Type type, final String pathName, final String... relationSourcePathNames) {
            // The entity type is passed as a reflective Type so the entity client can deserialize
            // E. This resolver, a new RestServiceClient, the possibly null breaker and the
            // connection are handed over when the client is built.
            return new StandardZitiEntityApiClient<>(
                    type,
                    this,
                    pathName,
                    getRestServiceClient(),
                    getCircuitBreaker(),
                    getZitiApiConnection(),
                    relationSourcePathNames);
        }

        <E extends ZitiEntity> ZitiEntityReadApi<E> standardReadApi(
                final Type type, final String pathName, final String... relationSourcePathNames) {
            // Same wiring as standardApi, but it yields a read-only client.
            return new StandardZitiEntityReadApiClient<>(
                    type,
                    this,
                    pathName,
                    getRestServiceClient(),
                    getCircuitBreaker(),
                    getZitiApiConnection(),
                    relationSourcePathNames);
        }
    }

    /**
     * Fabric API view whose paths resolve under /fabric/v1 whatever the controller version.
     */
    public class ZitiFabricApiImpl implements ZitiFabricApi, ZitiServiceUriResolver {

        @Override
        public String getServiceUri(String pathName) {
            String host = getZitiApiConnection().getBaseAddress().toString();
            // For base address H and path cluster, this gives H/fabric/v1/cluster.
            return String.format("%s/fabric/v1/%s", host, pathName);
        }

        @Override
        public ZitiApiClient.ClusterApi cluster() {
            // The cluster client receives an already resolved URI rather than this resolver.
            return new ZitiClusterApiClient(
                    getRestServiceClient(),
                    getCircuitBreaker(),
                    getZitiApiConnection(),
                    getServiceUri("cluster"));
        }

        /* Introduced in Ziti version 1.0.0 */
        @Override
        public List<ZitiInspectValue> inspections(String appRegex, List<String> requestedValues) {
            // Inspections need controller 1.0.0 or later; older versions throw before the request
            // body is built.
            if (getZitiApiConnection().getVersion().isLowerThan(ZITI_VERSION_1_0_0)) {
                throw new UnsupportedOperationException();
            }
            final URI uri = URI.create(getServiceUri("inspections"));
            // The POST body holds appRegex and requestedValues as given by the caller.
            RestServiceClient.Command command =
                    RestServiceClient.Command.of()
                            .set("appRegex", appRegex)
                            .set("requestedValues", requestedValues);
            RestServiceClient.Capture capture = new RestServiceClient.Capture();
            Supplier<List<ZitiInspectValue>> supplier = () -> {
                ApiListValuesResponse<ZitiInspectValue> response;
                try {
                    response =
                            getRestServiceClient()
                                    .post(
                                            command,
                                            uri,
                                            zitiApiConnection.getHeaders(),
                                            new ParameterizedTypeReference<
                                                    ApiListValuesResponse<ZitiInspectValue>>() {},
                                            capture.andHush(r -> !r.getStatusCode().is2xxSuccessful()));
                } catch (ZitiException e) {
                    log.warn("Exception getting ziti inspections {}: {}", appRegex, e.getMessage(), e);
                    throw e;
                } catch (final Exception e) {
                    log.warn("Exception getting ziti inspections {}: {}", appRegex, e.getMessage(), e);
                    throw new IllegalStateException("Exception calling ziti api: " + uri, e);
                }
                // On a 2xx the values list from the response is returned. On failure the command
                // is passed to ExceptionUtil, so the sent body is part of the error.
                if (capture.getResponse().getStatusCode().is2xxSuccessful()) {
                    return response.getValues();
                } else {
                    throw ExceptionUtil.throwOnError(
                            String.format("Inspections %s failed.", appRegex), command, HttpMethod.POST, uri, capture);
                }
            };
            // As in version(), the circuit breaker wraps the supplier when one is configured;
            // otherwise the supplier runs directly.
            return Optional.ofNullable(getCircuitBreaker())
                    .map(cb -> cb.executeSupplier(supplier))
                    .orElseGet(supplier);
        }
    }
}

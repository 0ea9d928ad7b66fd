package io.taltenor.ziti.client;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.vdurmont.semver4j.Semver;

import io.taltenor.ziti.client.criteria.Filter;
import io.taltenor.ziti.client.criteria.Pagination;
import io.taltenor.ziti.client.criteria.PropertyExpression;
import io.taltenor.ziti.client.criteria.Sort;
import io.taltenor.ziti.domain.Create;
import io.taltenor.ziti.domain.Patch;
import io.taltenor.ziti.domain.Update;
import io.taltenor.ziti.domain.ZitiEntity;
import io.taltenor.ziti.domain.auth.policy.AuthPolicyPrimary;
import io.taltenor.ziti.domain.auth.policy.AuthPolicySecondary;
import io.taltenor.ziti.domain.auth.policy.CreateZitiAuthPolicy;
import io.taltenor.ziti.domain.auth.policy.PatchAuthPolicySecondary;
import io.taltenor.ziti.domain.auth.policy.PatchZitiAuthPolicy;
import io.taltenor.ziti.domain.authenticator.CreateZitiAuthenticator;
import io.taltenor.ziti.domain.authenticator.PatchZitiAuthenticator;
import io.taltenor.ziti.domain.ca.CreateZitiCertificateAuthority;
import io.taltenor.ziti.domain.ca.PatchZitiCertificateAuthority;
import io.taltenor.ziti.domain.config.CreateZitiConfig;
import io.taltenor.ziti.domain.config.ZitiConfig;
import io.taltenor.ziti.domain.config.type.ZitiConfigType;
import io.taltenor.ziti.domain.edgerouter.CreateZitiEdgeRouter;
import io.taltenor.ziti.domain.edgerouter.UpdateZitiEdgeRouter;
import io.taltenor.ziti.domain.enrollment.CreateZitiEnrollment;
import io.taltenor.ziti.domain.extjwtsigner.CreateZitiExternalJwtSigner;
import io.taltenor.ziti.domain.extjwtsigner.PatchZitiExternalJwtSigner;
import io.taltenor.ziti.domain.identity.CreateZitiIdentity;
import io.taltenor.ziti.domain.identity.ZitiIdentity;
import io.taltenor.ziti.domain.identity.type.ZitiIdentityType;
import io.taltenor.ziti.domain.internal.DialBind;
import io.taltenor.ziti.domain.internal.Semantic;
import io.taltenor.ziti.domain.policy.edgerouter.ZitiEdgeRouterPolicy;
import io.taltenor.ziti.domain.policy.service.CreateZitiServicePolicy;
import io.taltenor.ziti.domain.policy.service.PatchZitiServicePolicy;
import io.taltenor.ziti.domain.policy.service.ZitiServicePolicy;
import io.taltenor.ziti.domain.policy.serviceedgerouter.CreateZitiServiceEdgeRouterPolicy;
import io.taltenor.ziti.domain.policy.serviceedgerouter.PatchZitiServiceEdgeRouterPolicy;
import io.taltenor.ziti.domain.posture.CreateZitiPostureCheckMfa;
import io.taltenor.ziti.domain.posture.PatchZitiPostureCheckMfa;
import io.taltenor.ziti.domain.posture.ZitiPostureCheckMfa;
import io.taltenor.ziti.domain.service.CreateZitiService;
import io.taltenor.ziti.domain.service.PatchZitiService;
import io.taltenor.ziti.domain.service.ZitiService;
import io.taltenor.ziti.domain.session.ZitiSession;
import io.taltenor.ziti.domain.terminator.CreateZitiTerminator;
import io.taltenor.ziti.domain.terminator.PatchZitiTerminator;
import io.taltenor.ziti.domain.terminator.ZitiTerminator;
import io.taltenor.ziti.domain.transitrouter.ZitiTransitRouter;

import java.net.URI;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpStatus;

class EntityApiTest extends StandInSupport {

    /** A payload that is only a name, for entity types the library has no payload class for. */
    record Named<E extends ZitiEntity>(String name) implements Create<E>, Patch<E>, Update<E> { }

    /**
     * Create payload for edge router policies: a name, a semantic and the edge router and identity
     * role lists.
     */
    record EdgeRouterPolicyCreate(String name, Semantic semantic, List<String> edgeRouterRoles, List<String> identityRoles)
            implements Create<ZitiEdgeRouterPolicy> { }

    /**
     * Create payload for a session, naming the service and whether it dials or binds.
     */
    record SessionCreate(DialBind type, String serviceId) implements Create<ZitiSession> { }

    /**
     * Admin client for VERSION, replaced before every test.
     */
    private ZitiApiClient client;

    @BeforeEach
    void logIn() {
        // adminClient, VERSION and the controller are inherited from StandInSupport.
        client = adminClient(VERSION);
    }

    /**
     * Returns the controller's copy, which carries the id and timestamps the tests compare
     * against. Set.of throws IllegalArgumentException if a role attribute is repeated.
     */
    private ZitiService service(String name, String... roleAttributes) {
        var create = new CreateZitiService();
        create.setName(name);
        create.setRoleAttributes(Set.of(roleAttributes));
        return client.edge().services().create(create);
    }

    /**
     * Keeps the list's order so the sort assertions can check it.
     */
    private static List<String> names(List<ZitiService> services) {
        return services.stream().map(ZitiService::getName).toList();
    }

    @Test
    void versionIsReadAndAMissingEndpointGivesEmpty() {
        // getSemanticVersion is an Optional, hence contains rather than isEqualTo.
        assertThat(client.edge().version().orElseThrow().getSemanticVersion()).contains(new Semver("1.2.3"));

        // This client's base URI points at a path the controller does not serve, and version()
        // then gives empty instead of throwing.
        var missing = factory().getClient(VERSION, URI.create(controller.getAddress() + "/missing"), null,
                passwordLogin(edgeAddress(controller), ADMIN, PASSWORD, ZitiSessionToken.ZitiTokenType.SESSION));
        assertThat(missing.edge().version()).isEmpty();

        // For controller version 0.19.9 the resolver builds the services URI as the controller
        // address plus /edge/v1/services, and the version call still succeeds there.
        var old = adminClient(new Semver("0.19.9"));
        assertThat(((ZitiServiceUriResolver) old.edge()).getServiceUri("services"))
                .isEqualTo(controller.getAddress() + "/edge/v1/services");
        assertThat(old.edge().version()).isPresent();
    }

    @Test
    void findReadsEveryPageOrOneAndRendersFilterSortAndPaging() {
        // Only this test's three services contain the random prefix, so every filtered query sees
        // exactly them.
        String prefix = UUID.randomUUID().toString();
        Instant before = Instant.now().minus(1, ChronoUnit.MINUTES);
        // Created out of name order, with role web on b and a only, so sorting and the role filter
        // each have something to show.
        service(prefix + "-b", "web");
        service(prefix + "-c");
        service(prefix + "-a", "web");
        var services = client.edge().services();
        // a builder changes in place, so each query starts its own
        Supplier<Filter> ours = () -> Filter.where(Filter.contains("name", prefix));

        // Unfiltered, the result includes every service on the controller, so only a lower bound
        // holds.
        assertThat(services.find()).hasSizeGreaterThanOrEqualTo(3);
        // A leading minus sorts descending: c, b, a.
        assertThat(names(services.find(ours.get(), Sort.of("-name")))).containsExactly(prefix + "-c", prefix + "-b", prefix + "-a");
        // With Pagination.of(1) given before the sort, all three names still come back in
        // ascending order.
        assertThat(names(services.find(ours.get(), Pagination.of(1), Sort.of("name")))).containsExactly(prefix + "-a", prefix + "-b", prefix + "-c");
        assertThat(names(services.find(ours.get(), Sort.of("name"), Pagination.of(2)))).containsExactly(prefix + "-a", prefix + "-b");
        // The second window of two names holds only c.
        assertThat(names(services.find(ours.get(), Sort.of("name"), Pagination.of(2, 2)))).containsExactly(prefix + "-c");

        // or joins two equality clauses, matching a and c.
        assertThat(services.find(Filter.where(Filter.equal("name", prefix + "-a")).or(Filter.equal("name", prefix + "-c")))).hasSize(2);
        // and narrows the three to the two with role attribute web.
        assertThat(services.find(ours.get().and(Filter.contains("roleAttributes", "web")))).hasSize(2);
        assertThat(services.find(Filter.where(Filter.in("name", List.of(prefix + "-a", prefix + "-b"))))).hasSize(2);
        assertThat(services.find(ours.get().and(Filter.not(Filter.equal("name", prefix + "-a"))))).hasSize(2);
        // before lies a minute ahead of the three creations, so all of them pass greaterThan.
        assertThat(services.find(ours.get().and(Filter.greaterThan("createdAt", before)))).hasSize(3);

        // A PropertyExpression holding a lone parenthesis gives a filter the controller rejects
        // with 400. find raises this as ZitiRequestException carrying that status.
        assertThatThrownBy(() -> services.find(Filter.where(Filter.equal("name", new PropertyExpression("(")))))
                .isInstanceOfSatisfying(ZitiRequestException.class,
                        e -> assertThat(e.getStatus()).isEqualTo(HttpStatus.BAD_REQUEST));
    }

    @Test
    void getByIdAndByName() {
        String name = UUID.randomUUID().toString();
        ZitiService created = service(name);
        // contains uses the Lombok equals, so the fetched copy must match the created one in every
        // field.
        assertThat(client.edge().services().getById(created.getId())).contains(created);
        // An unknown id gives an empty Optional, not an exception.
        assertThat(client.edge().services().getById("missing")).isEmpty();
        assertThat(client.edge().services().getByName(name)).contains(created);
        // A second service with the same name makes getByName ambiguous, and it throws
        // IllegalStateException instead of picking one.
        service(name);
        assertThatThrownBy(() -> client.edge().services().getByName(name)).isInstanceOf(IllegalStateException.class);
    }

    @Test
    void fromListsRelatedEntities() {
        // Named is enough here because a config type needs only a name.
        ZitiConfigType type = client.edge().configTypes().create(new Named<>("type-" + UUID.randomUUID()));
        // The config's data is the object {"port": 80}, and its last argument is left null.
        ZitiConfig config = client.edge().configs().create(new CreateZitiConfig(type.getId(), "config-" + UUID.randomUUID(),
                JsonNodeFactory.instance.objectNode().put("port", 80), null));
        // from(relation, id) lists the configs related to the given config type, and this new type
        // has only the one config.
        assertThat(client.edge().configs().from("config-types", type.getId())).containsExactly(config);

        String role = UUID.randomUUID().toString();
        ZitiService service = service("svc-" + role, role);
        var create = new CreateZitiServicePolicy();
        create.setName("policy-" + role);
        create.setType(DialBind.Dial);
        create.setSemantic(Semantic.AnyOf);
        // The role #<role> matches the one service created just before with that attribute.
        create.setServiceRoles(Set.of("#" + role));
        ZitiServicePolicy policy = client.edge().servicePolicies().create(create);
        // The relation is read from both sides: the policy's services, then the service's
        // policies.
        assertThat(client.edge().services().from("service-policies", policy.getId())).containsExactly(service);
        assertThat(client.edge().servicePolicies().from("services", service.getId())).containsExactly(policy);

        // services has no terminators relation, so from throws IllegalStateException.
        assertThatThrownBy(() -> client.edge().services().from("terminators", service.getId()))
                .isInstanceOf(IllegalStateException.class).hasMessageContaining("No such relation");
    }

    /**
     * The round trip shared by every entity type. Create must return an id and createdAt. If patch
     * is non-null, the patched entity must satisfy patched. The entity is then deleted and getById
     * must be empty. A second delete of the now-missing id must not throw. Returns the created
     * copy so callers can reuse its id.
     */
    private <E extends ZitiEntity> E createPatchDelete(ZitiEntityApi<E> api, Create<E> create, Patch<E> patch, Predicate<E> patched) {
        E created = api.create(create);
        assertThat(created.getId()).isNotNull();
        assertThat(created.getCreatedAt()).isNotNull();
        if (patch != null) assertThat(api.patch(created.getId(), patch)).matches(patched);
        api.delete(created.getId());
        assertThat(api.getById(created.getId())).isEmpty();
        api.delete(created.getId());
        return created;
    }

    @Test
    void everyEntityApiCreatesChangesAndDeletes() {
        var edge = client.edge();
        String id = UUID.randomUUID().toString();
        // This service stays alive for the update, the terminator and the session further down.
        ZitiService service = service("svc-" + id);

        // update replaces the service with a body that is only a name, and updatedAt must move
        // past the original.
        ZitiService replaced = edge.services().update(service.getId(), new Named<>("replaced-" + id));
        assertThat(replaced.getName()).isEqualTo("replaced-" + id);
        assertThat(replaced.getUpdatedAt()).isAfter(service.getUpdatedAt());
        // Only the name is given, and the other four patch fields are null.
        createPatchDelete(edge.services(), new Named<>("s-" + id),
                new PatchZitiService("patched-" + id, null, null, null, null), s -> s.getName().equals("patched-" + id));

        // Returns the config type so that its id can key the config created next.
        ZitiConfigType type = createPatchDelete(edge.configTypes(), new Named<>("t-" + id), new Named<>("t2-" + id), t -> t.getName().equals("t2-" + id));
        createPatchDelete(edge.configs(), new CreateZitiConfig(type.getId(), "c-" + id, JsonNodeFactory.instance.objectNode(), null),
                new Named<>("c2-" + id), c -> c.getName().equals("c2-" + id));

        var identity = new CreateZitiIdentity();
        identity.setName("i-" + id);
        identity.setType("User");
        identity.setEnrollment(new CreateZitiIdentity.Enrollment(true, null, null));
        ZitiIdentity created = edge.identities().create(identity);
        // The enrollment sent with the identity comes back holding a non-blank ott JWT.
        assertThat(created.getEnrollment().getOtt().getJwt()).isNotBlank();
        // The round trip creates and deletes a second identity from the same payload, so created
        // stays alive for the authenticator and enrollment below.
        createPatchDelete(edge.identities(), identity, new Named<>("i2-" + id), i -> i.getName().equals("i2-" + id));

        var router = new CreateZitiEdgeRouter();
        router.setName("r-" + id);
        var routerPatch = new UpdateZitiEdgeRouter();
        routerPatch.setNoTraversal(true);
        // An UpdateZitiEdgeRouter serves as the patch, and the predicate also checks that the name
        // is unchanged by it.
        createPatchDelete(edge.edgeRouters(), router, routerPatch, r -> r.getNoTraversal() && r.getName().equals("r-" + id));

        // The patch is only a name, and the check is that the edge router roles set at creation
        // survive it.
        createPatchDelete(edge.edgeRouterPolicies(), new EdgeRouterPolicyCreate("erp-" + id, Semantic.AnyOf, List.of("#all"), List.of("#all")),
                new Named<>("erp2-" + id), p -> p.getEdgeRouterRoles().equals(List.of("#all")));

        var servicePolicy = new CreateZitiServicePolicy();
        servicePolicy.setName("sp-" + id);
        servicePolicy.setType(DialBind.Bind);
        servicePolicy.setSemantic(Semantic.AllOf);
        servicePolicy.setServiceRoles(Set.of("#all"));
        var servicePolicyPatch = new PatchZitiServicePolicy();
        servicePolicyPatch.setType(DialBind.Dial);
        // Created as Bind and patched to Dial.
        createPatchDelete(edge.servicePolicies(), servicePolicy, servicePolicyPatch, p -> p.getType() == DialBind.Dial);

        var serp = new CreateZitiServiceEdgeRouterPolicy();
        serp.setName("serp-" + id);
        serp.setSemantic(Semantic.AnyOf);
        var serpPatch = new PatchZitiServiceEdgeRouterPolicy();
        serpPatch.setEdgeRouterRoles(List.of("#all"));
        createPatchDelete(edge.serviceEdgeRouterPolicies(), serp, serpPatch, p -> p.getEdgeRouterRoles().equals(List.of("#all")));

        var mfa = new CreateZitiPostureCheckMfa();
        mfa.setName("mfa-" + id);
        var mfaPatch = new PatchZitiPostureCheckMfa();
        mfaPatch.setName("mfa-" + id);
        mfaPatch.setTimeoutSeconds(30);
        // The patch repeats the name alongside timeoutSeconds, and the returned check must come
        // back as the MFA subtype.
        createPatchDelete(edge.postureChecks(), mfa, mfaPatch,
                p -> p instanceof ZitiPostureCheckMfa m && m.getTimeoutSeconds() == 30);

        var primary = new AuthPolicyPrimary(new AuthPolicyPrimary.Cert(false, true),
                new AuthPolicyPrimary.ExtJwt(false, List.of()), new AuthPolicyPrimary.UPDB(true, 5, 3, 8, false, false, false));
        // The patch sets only secondary.requireTotp. The predicate also checks that the primary
        // UPDB settings survive it, with maxAttempts at 3.
        createPatchDelete(edge.authPolicies(), new CreateZitiAuthPolicy("ap-" + id, primary, new AuthPolicySecondary(null, false), null),
                PatchZitiAuthPolicy.builder().secondary(PatchAuthPolicySecondary.builder().requireTotp(true).build()).build(),
                p -> p.getSecondary().isRequireTotp() && p.getPrimary().getUpdb().getMaxAttempts() == 3);

        // The issuer and JWKS URLs embed the random id, so each run registers distinct ones. The
        // patch turns the signer off.
        createPatchDelete(edge.externalJwtSigners(), new CreateZitiExternalJwtSigner("x-" + id, true, "https://" + id, "aud",
                        "https://" + id + "/jwks", null, null, null, null, null, null, null, null, null),
                PatchZitiExternalJwtSigner.builder().enabled(false).build(), s -> !s.isEnabled());

        var terminator = new CreateZitiTerminator();
        terminator.setService(service.getId());
        terminator.setRouter("router");
        terminator.setBinding(ZitiTerminator.Binding.transport);
        terminator.setAddress("tcp:localhost:80");
        var terminatorPatch = new PatchZitiTerminator();
        terminatorPatch.setCost(7);
        // Bound to the service made at the start of this test, and the patch changes only the
        // cost.
        createPatchDelete(edge.terminators(), terminator, terminatorPatch, t -> t.getCost() == 7);

        var authenticator = new CreateZitiAuthenticator();
        authenticator.setMethod("updb");
        authenticator.setUsername("user-" + id);
        authenticator.setPassword("secret");
        authenticator.setIdentityId(created.getId());
        var authenticatorPatch = new PatchZitiAuthenticator();
        authenticatorPatch.setUsername("user2-" + id);
        // A updb authenticator for the identity that is still alive. The patch renames its
        // username.
        createPatchDelete(edge.authenticators(), authenticator, authenticatorPatch, a -> a.getUsername().equals("user2-" + id));

        var ca = new CreateZitiCertificateAuthority();
        ca.setName("ca-" + id);
        var caPatch = new PatchZitiCertificateAuthority();
        caPatch.setName("ca2-" + id);
        // The renamed CA must also carry a jwt.
        createPatchDelete(edge.cas(), ca, caPatch, c -> c.getName().equals("ca2-" + id) && c.getJwt() != null);

        var enrollment = new CreateZitiEnrollment();
        enrollment.setMethod("ott");
        enrollment.setExpiresAt(Instant.now().plus(1, ChronoUnit.DAYS));
        // UUID.fromString throws unless the identity id is in UUID form.
        enrollment.setIdentityId(UUID.fromString(created.getId()));
        // No patch step here, so the null predicate is never used.
        var enrolled = createPatchDelete(edge.enrollments(), enrollment, null, null);
        assertThat(enrolled.getToken()).isNotBlank();
        // Enrollments can only be created and deleted: patch and update throw
        // UnsupportedOperationException.
        assertThatThrownBy(() -> edge.enrollments().patch(enrolled.getId(), null)).isInstanceOf(UnsupportedOperationException.class);
        assertThatThrownBy(() -> edge.enrollments().update(enrolled.getId(), null)).isInstanceOf(UnsupportedOperationException.class);

        // Sessions are likewise only created and deleted. This one dials the service made at the
        // start.
        createPatchDelete(edge.sessions(), new SessionCreate(DialBind.Dial, service.getId()), null, null);
        createPatchDelete(edge.transitRouters(), new Named<ZitiTransitRouter>("tr-" + id), new Named<>("tr2-" + id),
                r -> r.getName().equals("tr2-" + id));
    }

    @Test
    void olderControllersLackNewerApis() {
        // Each lambda calls only the accessor, so the exception comes from asking the edge API for
        // the entity API at that version, before any call is made on it.
        assertThatThrownBy(() -> adminClient(new Semver("0.25.0")).edge().authPolicies()).isInstanceOf(UnsupportedOperationException.class);
        assertThatThrownBy(() -> adminClient(new Semver("0.25.0")).edge().externalJwtSigners()).isInstanceOf(UnsupportedOperationException.class);
        assertThatThrownBy(() -> adminClient(new Semver("0.16.4")).edge().postureChecks()).isInstanceOf(UnsupportedOperationException.class);
        assertThatThrownBy(() -> adminClient(new Semver("0.25.8")).edge().enrollments()).isInstanceOf(UnsupportedOperationException.class);
        assertThatThrownBy(() -> adminClient(new Semver("0.32.0")).edge().controllers()).isInstanceOf(UnsupportedOperationException.class);
    }

    @Test
    void readOnlyListsOfIdentityTypesAndControllers() {
        // Identity types come back in this fixed order, and getByName works on this read-only list
        // too.
        assertThat(client.edge().identityTypes().find()).extracting(ZitiIdentityType::getName)
                .containsExactly("Default", "User", "Device", "Service", "Router");
        assertThat(client.edge().identityTypes().getByName("Device")).isPresent();
        // The controllers list holds exactly one entry, online, whose address is this
        // controller's.
        assertThat(client.edge().controllers().find()).singleElement()
                .satisfies(c -> assertThat(c.isOnline()).isTrue())
                .satisfies(c -> assertThat(c.getAddress()).isEqualTo(controller.getAddress().toString()));
    }
}

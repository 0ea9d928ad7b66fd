/*
 * Tests the client's calls that go beyond plain create, read, update and delete, running against
 * the controller that StandInSupport starts for the class. The calls covered are network JWTs,
 * summary counts, posture data, policy advice, identity MFA and disabling, re-enrollment,
 * certificate authority verification, enrollment refresh, inspections and cluster membership. Each
 * test gets a newly logged-in admin client and builds its own entities, which carry random UUIDs
 * in their names so they never clash in the shared controller. Version-gated calls are also made
 * through a client built for an older version, which is expected to throw
 * UnsupportedOperationException.
 */
package io.taltenor.ziti.client;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.tuple;
import static org.assertj.core.api.Assertions.within;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.vdurmont.semver4j.Semver;

import io.taltenor.ziti.domain.Patch;
import io.taltenor.ziti.domain.authenticator.CreateZitiAuthenticator;
import io.taltenor.ziti.domain.ca.CreateZitiCertificateAuthority;
import io.taltenor.ziti.domain.ca.ZitiCertificateAuthority;
import io.taltenor.ziti.domain.cluster.ZitiMemberInfo;
import io.taltenor.ziti.domain.edgerouter.CreateZitiEdgeRouter;
import io.taltenor.ziti.domain.edgerouter.ZitiEdgeRouter;
import io.taltenor.ziti.domain.enrollment.CreateZitiEnrollment;
import io.taltenor.ziti.domain.enrollment.ZitiEnrollment;
import io.taltenor.ziti.domain.identity.CreateZitiIdentity;
import io.taltenor.ziti.domain.identity.ZitiIdentity;
import io.taltenor.ziti.domain.inspection.ZitiInspectValue;
import io.taltenor.ziti.domain.internal.DialBind;
import io.taltenor.ziti.domain.internal.Semantic;
import io.taltenor.ziti.domain.policy.ZitiPolicyAdvice;
import io.taltenor.ziti.domain.policy.service.CreateZitiServicePolicy;
import io.taltenor.ziti.domain.policy.serviceedgerouter.CreateZitiServiceEdgeRouterPolicy;
import io.taltenor.ziti.domain.service.CreateZitiService;
import io.taltenor.ziti.domain.service.ZitiService;

import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.http.HttpStatus;

class SpecialCallsTest extends StandInSupport {

    /** Turns MFA on, as enrolling an authenticator app would. */
    record MfaPatch(@JsonProperty("isMfaEnabled") boolean mfaEnabled) implements Patch<ZitiIdentity> { }

    /**
     * Replaced before every test, so no test sees another's client or its cached session.
     */
    private ZitiApiClient client;

    @BeforeEach
    void logIn() {
        // adminClient builds a new factory with its own Caffeine cache on each call, so every test
        // logs in afresh.
        client = adminClient(VERSION);
    }

    /**
     * With no arguments the role attribute list is empty; the random UUID keeps names unique
     * across tests that share one controller.
     */
    private ZitiIdentity identity(String... roleAttributes) {
        var create = new CreateZitiIdentity();
        create.setName("identity-" + UUID.randomUUID());
        create.setRoleAttributes(List.of(roleAttributes));
        return client.edge().identities().create(create);
    }

    /**
     * Same pattern as identity(): a uniquely named edge router carrying the given role attributes.
     */
    private ZitiEdgeRouter router(String... roleAttributes) {
        var create = new CreateZitiEdgeRouter();
        create.setName("router-" + UUID.randomUUID());
        create.setRoleAttributes(List.of(roleAttributes));
        return client.edge().edgeRouters().create(create);
    }

    @Test
    void networkJwtsFromVersion120() {
        // Exactly one JWT, named "default", is expected; the "." check only confirms the token has
        // JWT segment separators.
        assertThat(client.edge().getNetworkJwts()).singleElement()
                .satisfies(jwt -> assertThat(jwt.getName()).isEqualTo("default"))
                .satisfies(jwt -> assertThat(jwt.getToken()).contains("."));
        // A client built for 1.1.9 must refuse the call, while the 1.2.3 client above is allowed
        // it.
        assertThatThrownBy(() -> adminClient(new Semver("1.1.9")).edge().getNetworkJwts()).isInstanceOf(UnsupportedOperationException.class);
    }

    @Test
    void summaryCountsTheStore() {
        var service = new CreateZitiService();
        service.setName("counted-" + UUID.randomUUID());
        client.edge().services().create(service);
        // One service is created first, so the summary's service count is compared with a
        // non-empty list from find().
        assertThat(client.edge().summary().orElseThrow().getServices()).contains(client.edge().services().find().size());
        // The summary holds Optional counts, and the test expects five identity types from this
        // controller.
        assertThat(client.edge().summary().orElseThrow().getIdentityTypes()).contains(5);
        // The router count is the sum of edge and transit routers, for example 3 edge plus 1
        // transit gives 4.
        assertThat(client.edge().summary().orElseThrow().getRouters())
                .contains(client.edge().edgeRouters().find().size() + client.edge().transitRouters().find().size());
        // Versions up to 0.21.9 must reject summary().
        assertThatThrownBy(() -> adminClient(new Semver("0.21.9")).edge().summary()).isInstanceOf(UnsupportedOperationException.class);
    }

    @Test
    void postureDataOfAnIdentity() {
        ZitiIdentity identity = identity();
        // A new identity is expected to report disabled as false and to carry an "mfa" entry in
        // its posture data.
        assertThat(client.edge().getPostureData(identity.getId()).orElseThrow()).containsEntry("disabled", false).containsKey("mfa");
        // An unknown identity raises a ZitiRequestException with status 404 rather than giving an
        // empty Optional.
        assertThatThrownBy(() -> client.edge().getPostureData("missing")).isInstanceOfSatisfying(ZitiRequestException.class,
                e -> assertThat(e.getStatus()).isEqualTo(HttpStatus.NOT_FOUND));
        assertThatThrownBy(() -> adminClient(new Semver("0.16.4")).edge().getPostureData(identity.getId()))
                .isInstanceOf(UnsupportedOperationException.class);
    }

    @Test
    void policyAdviceFollowsTheMatchingPolicies() {
        // One shared tag links the role attributes and the #-role selectors below while keeping
        // them unique to this test.
        String tag = UUID.randomUUID().toString();
        ZitiIdentity identity = identity("staff-" + tag);
        var createService = new CreateZitiService();
        createService.setName("web-" + tag);
        createService.setRoleAttributes(Set.of("web-" + tag));
        ZitiService service = client.edge().services().create(createService);
        router("edge-" + tag);
        router("edge-" + tag);
        // This untagged router is left out of the identity's routers but still counted for the
        // service through #all.
        router();

        // Only a Dial policy is created, so dial must be allowed and bind must not.
        var dial = new CreateZitiServicePolicy();
        dial.setName("dial-" + tag);
        dial.setType(DialBind.Dial);
        dial.setSemantic(Semantic.AnyOf);
        dial.setServiceRoles(Set.of("#web-" + tag));
        dial.setIdentityRoles(Set.of("#staff-" + tag));
        client.edge().servicePolicies().create(dial);
        // The edge router policy grants the two edge-tagged routers to this one identity, selected
        // by "@" and its id, so the identity's router count is 2.
        client.edge().edgeRouterPolicies().create(new EntityApiTest.EdgeRouterPolicyCreate("erp-" + tag, Semantic.AnyOf,
                List.of("#edge-" + tag), List.of("@" + identity.getId())));
        var serp = new CreateZitiServiceEdgeRouterPolicy();
        serp.setName("serp-" + tag);
        serp.setSemantic(Semantic.AllOf);
        serp.setServiceRoles(List.of("#web-" + tag));
        // With #all the service can use every edge router, so its router count must equal the full
        // edge router list, including the untagged one.
        serp.setEdgeRouterRoles(List.of("#all"));
        client.edge().serviceEdgeRouterPolicies().create(serp);

        ZitiPolicyAdvice advice = client.edge().policyAdvice().forIdentityAndService(identity.getId(), service.getId()).orElseThrow();
        assertThat(advice.isDialAllowed()).isTrue();
        assertThat(advice.isBindAllowed()).isFalse();
        assertThat(advice.getIdentityRouterCount()).isEqualTo(2);
        assertThat(advice.getServiceRouterCount()).isEqualTo(client.edge().edgeRouters().find().size());
        // An unknown service id raises an exception instead of returning empty advice.
        assertThatThrownBy(() -> client.edge().policyAdvice().forIdentityAndService(identity.getId(), "missing"))
                .isInstanceOf(ZitiRequestException.class);
    }

    @Test
    void identityMfaRemovalDisableAndEnable() {
        var identities = client.edge().identities();
        ZitiIdentity identity = identity();
        assertThat(identities.patch(identity.getId(), new MfaPatch(true)).isMfaEnabled()).isTrue();
        // deleteMfa clears the flag that the patch just set.
        identities.deleteMfa(identity.getId());
        assertThat(identities.getById(identity.getId()).orElseThrow().isMfaEnabled()).isFalse();

        // Disabling for 90 minutes should set disabledUntil to about now plus 90 minutes; a
        // one-minute tolerance absorbs the request time.
        identities.disable(identity.getId(), Duration.ofMinutes(90));
        ZitiIdentity disabled = identities.getById(identity.getId()).orElseThrow();
        assertThat(disabled.isDisabled()).isTrue();
        assertThat(disabled.getDisabledUntil()).isCloseTo(Instant.now().plus(Duration.ofMinutes(90)), within(1, ChronoUnit.MINUTES));
        identities.enable(identity.getId());
        assertThat(identities.getById(identity.getId()).orElseThrow().isDisabled()).isFalse();

        // deleteMfa is gated at 0.18.4 and below, and enable at 0.25.3 and below.
        assertThatThrownBy(() -> adminClient(new Semver("0.18.4")).edge().identities().deleteMfa(identity.getId()))
                .isInstanceOf(UnsupportedOperationException.class);
        assertThatThrownBy(() -> adminClient(new Semver("0.25.3")).edge().identities().enable(identity.getId()))
                .isInstanceOf(UnsupportedOperationException.class);
    }

    @Test
    void authenticatorReEnrollGivesTheNewEnrollment() {
        ZitiIdentity identity = identity();
        var create = new CreateZitiAuthenticator();
        create.setMethod("updb");
        create.setUsername("user-" + identity.getId());
        create.setPassword("secret");
        create.setIdentityId(identity.getId());
        var authenticator = client.edge().authenticators().create(create);

        // The expiry is passed as an ISO-8601 string from Instant.toString, and the call returns
        // the new enrollment's id.
        String enrollmentId = client.edge().authenticators().reEnroll(authenticator.getId(), Instant.now().plus(1, ChronoUnit.DAYS).toString());
        ZitiEnrollment enrollment = client.edge().enrollments().getById(enrollmentId).orElseThrow();
        assertThat(enrollment.getIdentityId()).isEqualTo(identity.getId());
        assertThat(enrollment.getMethod()).isEqualTo("updb");
        // Re-enrolling consumes the authenticator, so looking it up afterwards returns empty.
        assertThat(client.edge().authenticators().getById(authenticator.getId())).isEmpty();
    }

    @Test
    void edgeRouterReEnrollIsTrueOrFalse() {
        ZitiEdgeRouter router = router();
        // A successful re-enroll returns true and issues an enrollment token different from the
        // one given at creation.
        assertThat(client.edge().edgeRouters().reEnroll(router.getId(), Instant.now().plus(1, ChronoUnit.DAYS).toString())).isTrue();
        assertThat(client.edge().edgeRouters().getById(router.getId()).orElseThrow().getEnrollmentToken())
                .isNotBlank().isNotEqualTo(router.getEnrollmentToken());
        // An unknown router gives false rather than an exception, and a null expiry is accepted.
        assertThat(client.edge().edgeRouters().reEnroll("missing", null)).isFalse();
    }

    @Test
    void certificateAuthorityVerification(@TempDir Path dir) throws Exception {
        var create = new CreateZitiCertificateAuthority();
        create.setName("ca-" + UUID.randomUUID());
        create.setAuthEnabled(true);
        ZitiCertificateAuthority ca = client.edge().cas().create(create);
        assertThat(ca.isAuthEnabled()).isTrue();
        assertThat(ca.getJwt()).isNotBlank();
        assertThat(ca.isVerified()).isFalse();

        Path store = dir.resolve("verify.p12");
        // The CN must equal the verification token for the CA to accept the certificate; keytool
        // writes the key pair into a PKCS12 store in the temporary directory.
        keytool("-genkeypair", "-alias", "verify", "-keyalg", "EC", "-dname", "CN=" + ca.getVerificationToken(),
                "-keystore", store.toString(), "-storepass", "changeit", "-storetype", "PKCS12");
        // With -rfc, keytool prints the certificate as PEM text, which the keytool helper returns.
        String pem = keytool("-exportcert", "-rfc", "-alias", "verify", "-keystore", store.toString(), "-storepass", "changeit");
        // A second alias in the same store gives a well-formed certificate whose CN does not
        // match.
        keytool("-genkeypair", "-alias", "other", "-keyalg", "EC", "-dname", "CN=someone-else",
                "-keystore", store.toString(), "-storepass", "changeit", "-storetype", "PKCS12");
        String otherPem = keytool("-exportcert", "-rfc", "-alias", "other", "-keystore", store.toString(), "-storepass", "changeit");

        var cas = client.edge().cas();
        assertThatThrownBy(() -> cas.verify(ca.getId(), "not a certificate")).isInstanceOf(IllegalArgumentException.class)
                .hasMessageContaining("pem");
        assertThatThrownBy(() -> cas.verify(ca.getId(), otherPem)).isInstanceOf(IllegalArgumentException.class)
                .hasMessageContaining("common name");
        // Verifying a second time with the same PEM still returns a verified CA with a JWT.
        assertThat(cas.verify(ca.getId(), pem).orElseThrow().isVerified()).isTrue();
        assertThat(cas.verify(ca.getId(), pem).orElseThrow().getJwt()).isNotBlank();
    }

    @Test
    void enrollmentRefreshIssuesANewToken() {
        var create = new CreateZitiEnrollment();
        create.setMethod("ott");
        create.setExpiresAt(Instant.now().plus(1, ChronoUnit.HOURS));
        // The enrollment takes the identity id as a UUID, so this requires the controller's
        // identity ids to be UUID strings.
        create.setIdentityId(UUID.fromString(identity().getId()));
        ZitiEnrollment enrollment = client.edge().enrollments().create(create);

        // Truncated to whole seconds so the exact equality check below does not depend on
        // sub-second precision surviving the round trip.
        Instant later = Instant.now().plus(2, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS);
        client.edge().enrollments().refreshEnrollment(enrollment.getId(), later.toString());
        ZitiEnrollment refreshed = client.edge().enrollments().getById(enrollment.getId()).orElseThrow();
        // Refreshing replaces the token as well as moving the expiry.
        assertThat(refreshed.getToken()).isNotEqualTo(enrollment.getToken());
        assertThat(refreshed.getExpiresAt()).isEqualTo(later);
    }

    @Test
    void inspectionsAskTheMatchingApps() {
        ZitiEdgeRouter router = router();
        // The first argument is a pattern over app ids; ".*controller" matches only the
        // controller, whose version is the "v1.2.3" given to StandInController.
        assertThat(client.fabric().inspections(".*controller", List.of("version"))).singleElement()
                .satisfies(v -> assertThat(v.getValue()).isEqualTo("v1.2.3"));
        // A router id works as an app id; the unknown value name yields no entry, so only "name"
        // comes back.
        assertThat(client.fabric().inspections(router.getId(), List.of("name", "unknown")))
                .extracting(ZitiInspectValue::getAppId, ZitiInspectValue::getName, ZitiInspectValue::getValue)
                .containsExactly(tuple(router.getId(), "name", router.getName()));
        // Inspections are unavailable at 0.32.0.
        assertThatThrownBy(() -> adminClient(new Semver("0.32.0")).fabric().inspections(".*", List.of("version")))
                .isInstanceOf(UnsupportedOperationException.class);
    }

    @Test
    void clusterMembersJoinLeadAndLeave() {
        var cluster = client.fabric().cluster();
        // In a one-member cluster the first listed member is this controller, and it must be the
        // leader.
        ZitiMemberInfo self = cluster.listMembers().getFirst();
        assertThat(self.isLeader()).isTrue();

        // The true argument adds the member as a voter, which the check on the added member
        // confirms.
        cluster.addMember("tls:ctrl2.example:6262", true);
        // Adding the same address twice fails with the controller error code
        // CLUSTER_MEMBER_EXISTS.
        assertThatThrownBy(() -> cluster.addMember("tls:ctrl2.example:6262", true)).isInstanceOfSatisfying(ZitiRequestException.class,
                e -> assertThat(e.getResponse().getError().getCode()).isEqualTo("CLUSTER_MEMBER_EXISTS"));
        // The new member is the only one that does not lead, so it is found by filtering out the
        // leader.
        ZitiMemberInfo added = cluster.listMembers().stream().filter(m -> !m.isLeader()).findFirst().orElseThrow();
        assertThat(added.isVoter()).isTrue();

        // After the transfer exactly one leader is expected, and it must be the added member.
        cluster.transferLeadership(added.getId());
        assertThat(cluster.listMembers()).filteredOn(ZitiMemberInfo::isLeader).extracting(ZitiMemberInfo::getId).containsExactly(added.getId());
        cluster.removeMember(added.getId());
        assertThat(cluster.listMembers()).extracting(ZitiMemberInfo::getId).containsExactly(self.getId());
        // Removing an unknown member gives status 404.
        assertThatThrownBy(() -> cluster.removeMember("missing")).isInstanceOfSatisfying(ZitiRequestException.class,
                e -> assertThat(e.getStatus()).isEqualTo(HttpStatus.NOT_FOUND));
    }
}

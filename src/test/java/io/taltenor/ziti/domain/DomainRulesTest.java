/*
 * Checks domain-model rules without a controller: feature display names and version support,
 * parsing versions and build dates into Optionals, summary counts, router flag JSON names, lookup
 * of controller-named constants and choosing the posture-check subclass from typeId. JSON goes
 * through the mapper built by Spring's Jackson2ObjectMapperBuilder, so mapping follows the
 * settings the library gets inside a Spring application.
 */
package io.taltenor.ziti.domain;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vdurmont.semver4j.Semver;

import io.taltenor.ziti.client.ZitiFeature;
import io.taltenor.ziti.domain.config.type.ZitiDefinedConfigType;
import io.taltenor.ziti.domain.edgerouter.ZitiEdgeRouter;
import io.taltenor.ziti.domain.posture.CreateZitiPostureCheck;
import io.taltenor.ziti.domain.posture.CreateZitiPostureCheckProcessMulti;
import io.taltenor.ziti.domain.posture.PatchZitiPostureCheck;
import io.taltenor.ziti.domain.posture.PatchZitiPostureCheckProcessMulti;
import io.taltenor.ziti.domain.posture.PostureCheckType;
import io.taltenor.ziti.domain.posture.ZitiPostureCheck;
import io.taltenor.ziti.domain.posture.ZitiPostureCheckMfa;
import io.taltenor.ziti.domain.posture.ZitiPostureCheckProcessMulti;
import io.taltenor.ziti.domain.terminator.ZitiTerminator.Binding;
import io.taltenor.ziti.domain.terminator.ZitiTerminator.Precedence;
import io.taltenor.ziti.domain.transitrouter.ZitiTransitRouter;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;

class DomainRulesTest {

    /**
     * Built by Spring's builder rather than new ObjectMapper(), so the tests use the same mapper
     * setup an application would.
     */
    private final ObjectMapper objectMapper = Jackson2ObjectMapperBuilder.json().build();

    @Test
    void featuresNameThemselvesAndKnowTheirVersions() {
        // The underscore in the constant name becomes a dot and the camel-case words become
        // hyphenated, so edgeRouter_noTraversal becomes edge-router.no-traversal.
        assertThat(ZitiFeature.edgeRouter_noTraversal.getDisplayName()).isEqualTo("edge-router.no-traversal");
        assertThat(ZitiFeature.identity.getDisplayName()).isEqualTo("identity");
        // 0.18.5 is the first version supported; 0.18.4 is just below it.
        assertThat(ZitiFeature.postureCheck_mfa.supportedIn(new Semver("0.18.5"))).isTrue();
        assertThat(ZitiFeature.postureCheck_mfa.supportedIn(new Semver("0.18.4"))).isFalse();
        // deprecation is not removal
        assertThat(ZitiFeature.postureCheck_process.supportedIn(new Semver("1.0.0"))).isTrue();
    }

    @Test
    void versionsAndBuildDatesParseOrGiveEmpty() {
        // A leading "v" is dropped before parsing, and a blank version gives an empty Optional
        // instead of an exception.
        assertThat(new VersionInfo(null, null, null, "v1.2.3").getSemanticVersion()).contains(new Semver("1.2.3"));
        assertThat(new VersionInfo(null, null, null, " ").getSemanticVersion()).isEmpty();

        var routerVersion = new ZitiEdgeRouter.VersionInfo(null, "2024-01-02 03:04:05", null, null, "0.27.6");
        assertThat(routerVersion.getSemanticVersion()).contains(new Semver("0.27.6"));
        // The build date is read as local date-time text in the system default zone; text that
        // cannot be parsed, such as "yesterday", gives empty.
        assertThat(routerVersion.getBuildDateAsDate()).contains(
                Date.from(LocalDateTime.of(2024, 1, 2, 3, 4, 5).atZone(ZoneId.systemDefault()).toInstant()));
        routerVersion.setBuildDate("yesterday");
        assertThat(routerVersion.getBuildDateAsDate()).isEmpty();
    }

    @Test
    void summaryKeepsCountsByTypeAndLeavesMissingOnesEmpty() throws Exception {
        // A count of zero is kept as 0, while a property absent from the JSON stays empty.
        SummaryInfo summary = objectMapper.readValue("{\"services\":3,\"identities\":0}", SummaryInfo.class);
        assertThat(summary.getServices()).contains(3);
        assertThat(summary.getIdentities()).contains(0);
        assertThat(summary.getRouters()).isEmpty();
    }

    @Test
    void routerFlagsBindUnderTheControllersIsNames() throws Exception {
        // The JSON names carry the "is" prefix, and both router types must bind them to their
        // online and verified flags.
        String flags = "{\"isOnline\":true,\"isVerified\":true}";
        ZitiEdgeRouter edgeRouter = objectMapper.readValue(flags, ZitiEdgeRouter.class);
        assertThat(edgeRouter.isOnline() && edgeRouter.isVerified()).isTrue();
        ZitiTransitRouter transitRouter = objectMapper.readValue(flags, ZitiTransitRouter.class);
        assertThat(transitRouter.isOnline() && transitRouter.isVerified()).isTrue();
    }

    @Test
    void namedConstantsLookUpByTheirControllerNames() throws Exception {
        // Lookup uses the controller's name, such as "intercept.v1", and the Java constant name
        // does not match.
        assertThat(ZitiDefinedConfigType.fromZitiName("intercept.v1")).contains(ZitiDefinedConfigType.InterceptV1);
        assertThat(ZitiDefinedConfigType.fromZitiName("InterceptV1")).isEmpty();

        // Matching ignores case, so "EDGE_TRANSPORT" finds edge_transport, and null gives empty
        // instead of throwing.
        assertThat(Binding.byNameIgnoreCase("EDGE_TRANSPORT")).contains(Binding.edge_transport);
        assertThat(Binding.byNameIgnoreCase("tunnel").map(Binding::isDynamic)).contains(true);
        assertThat(Binding.byNameIgnoreCase(null)).isEmpty();
        assertThat(Precedence.byNameIgnoreCase("Required")).contains(Precedence.REQUIRED);
        // Only an exact name, ignoring case, matches; the trailing underscore makes this lookup
        // empty.
        assertThat(Precedence.byNameIgnoreCase("REQUIRED_")).isEqualTo(Optional.empty());
        // Precedence serializes in lower case, as the controller writes it.
        assertThat(objectMapper.writeValueAsString(Precedence.FAILED)).isEqualTo("\"failed\"");
    }

    @Test
    void postureChecksAreReadIntoTheSubclassTheirTypeIdNames() throws Exception {
        // typeId selects the subclass, and the nested process list is read into Process entries.
        ZitiPostureCheck multi = objectMapper.readValue("""
                {"id":"p1","typeId":"PROCESS_MULTI","name":"procs","semantic":"AnyOf",
                 "processes":[{"osType":"Linux","path":"/bin/sh","hashes":["ab12"]}],
                 "createdAt":"2024-01-01T00:00:00Z"}""", ZitiPostureCheck.class);
        assertThat(multi).isInstanceOf(ZitiPostureCheckProcessMulti.class);
        assertThat(multi.getTypeId()).isEqualTo(PostureCheckType.PROCESS_MULTI);
        assertThat(((ZitiPostureCheckProcessMulti) multi).getProcesses()).singleElement()
                .extracting(ZitiPostureCheckProcessMulti.Process::getPath).isEqualTo("/bin/sh");

        // An MFA typeId gives the MFA subclass together with its timeout.
        ZitiPostureCheck mfa = objectMapper.readValue(
                "{\"typeId\":\"MFA\",\"name\":\"mfa\",\"timeoutSeconds\":60}", ZitiPostureCheck.class);
        assertThat(mfa).isInstanceOfSatisfying(ZitiPostureCheckMfa.class,
                m -> assertThat(m.getTimeoutSeconds()).isEqualTo(60));

        // create and patch payloads name the multi-process type too
        String payload = "{\"typeId\":\"PROCESS_MULTI\",\"name\":\"procs\",\"semantic\":\"AllOf\"}";
        // The same typeId also picks the multi-process subclass for create and patch payloads.
        assertThat(objectMapper.readValue(payload, CreateZitiPostureCheck.class)).isInstanceOf(CreateZitiPostureCheckProcessMulti.class);
        assertThat(objectMapper.readValue(payload, PatchZitiPostureCheck.class)).isInstanceOf(PatchZitiPostureCheckProcessMulti.class);
    }
}

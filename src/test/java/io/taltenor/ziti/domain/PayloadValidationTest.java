/*
 * Checks that the Bean Validation constraints on the payload classes accept well-formed values and
 * flag bad ones. All checks use one default validator. The violations helper turns each violation
 * into a "path: message" string, so assertions can match a property path prefix or a message
 * fragment. Several tests start from a payload with no violations, change one field, and expect a
 * violation on the property they changed.
 */
package io.taltenor.ziti.domain;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import io.taltenor.ziti.domain.auth.policy.AuthPolicyPrimary;
import io.taltenor.ziti.domain.auth.policy.AuthPolicySecondary;
import io.taltenor.ziti.domain.auth.policy.CreateZitiAuthPolicy;
import io.taltenor.ziti.domain.config.CreateZitiConfig;
import io.taltenor.ziti.domain.config.data.HostV1ConfigData;
import io.taltenor.ziti.domain.config.data.InterceptV1ConfigData;
import io.taltenor.ziti.domain.posture.CreateZitiPostureCheckMfa;
import io.taltenor.ziti.domain.posture.CreateZitiPostureCheckProcessMulti;
import io.taltenor.ziti.domain.posture.ZitiPostureCheckOperatingSystem;
import io.taltenor.ziti.domain.posture.ZitiPostureCheckProcessMulti;

import jakarta.validation.ConstraintViolation;
import jakarta.validation.Validation;
import jakarta.validation.Validator;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class PayloadValidationTest {

    private final Validator validator = Validation.buildDefaultValidatorFactory().getValidator();

    /**
     * Because the result is a set, two violations with the same path and message count once.
     * Nested properties keep their dotted path, so a prefix such as "dialOptions.identity" finds
     * violations inside a nested object.
     */
    private Set<String> violations(Object payload) {
        return validator.validate(payload).stream()
                .map(v -> v.getPropertyPath() + ": " + v.getMessage())
                .collect(Collectors.toSet());
    }

    /**
     * Only forwardPort, allowedPortRanges and port vary here. The protocol is always tcp, the
     * address argument is always the string localhost, and every other constructor argument is
     * null.
     */
    private static HostV1ConfigData host(Boolean forwardPort, Set<HostV1ConfigData.PortRange> allowedPorts, Integer port) {
        return new HostV1ConfigData(null, null, null, null, forwardPort, allowedPorts,
                HostV1ConfigData.Protocol.tcp, "localhost", port, null, null);
    }

    @Test
    void hostConfigNeedsForwardingOrADestinationAndAllowedWithForwarding() {
        // A fixed destination port with no forwarding and no ranges is enough on its own.
        assertThat(violations(host(null, null, 443))).isEmpty();
        assertThat(violations(host(true, Set.of(new HostV1ConfigData.PortRange(1, 100)), null))).isEmpty();
        // Forwarding with allowed ranges conflicts with a fixed port, so the combination is
        // rejected by a message that contains "not both".
        assertThat(violations(host(true, Set.of(new HostV1ConfigData.PortRange(1, 100)), 443)))
                .anyMatch(v -> v.contains("not both"));
        // forwardPort=true without any allowed ranges breaks the rule that the two must be set
        // together.
        assertThat(violations(host(true, null, null))).anyMatch(v -> v.contains("set together"));
        // With forwardPort=false and an empty range set, the violation lands on the forwardPort
        // property itself.
        assertThat(violations(host(false, Set.of(), null))).anyMatch(v -> v.startsWith("forwardPort"));
        // Port 70000 is out of range, so it is rejected on the port property; a range ending at
        // 70000 is rejected on allowedPortRanges in the next check.
        assertThat(violations(host(null, null, 70000))).anyMatch(v -> v.startsWith("port"));
        assertThat(violations(host(true, Set.of(new HostV1ConfigData.PortRange(1, 70000)), null)))
                .anyMatch(v -> v.startsWith("allowedPortRanges"));
    }

    @Test
    void interceptConfigNeedsProtocolsAddressesAndValidPortRanges() {
        var valid = new InterceptV1ConfigData(Set.of(InterceptV1ConfigData.Protocol.tcp), Set.of("web.ziti"),
                Set.of(new InterceptV1ConfigData.PortRange(80, 443)));
        assertThat(violations(valid)).isEmpty();
        // An empty DialOptions object is validated as a nested object, so its missing identity is
        // reported under the dialOptions.identity path.
        valid.setDialOptions(new InterceptV1ConfigData.DialOptions());
        assertThat(violations(valid)).anyMatch(v -> v.startsWith("dialOptions.identity"));

        var invalid = new InterceptV1ConfigData(Set.of(), Set.of("web.ziti"),
                Set.of(new InterceptV1ConfigData.PortRange(-1, 443)));
        // An empty protocol set and a range starting at -1 are both reported in one validation
        // pass.
        assertThat(violations(invalid)).anyMatch(v -> v.startsWith("protocols")).anyMatch(v -> v.startsWith("portRanges"));
    }

    @Test
    void postureChecksCheckTheirOwnRules() {
        var multi = new CreateZitiPostureCheckProcessMulti();
        multi.setName("processes");
        // With only the name set, both processes and semantic are flagged as missing.
        assertThat(violations(multi)).anyMatch(v -> v.startsWith("processes")).anyMatch(v -> v.startsWith("semantic"));
        multi.setProcesses(Set.of(new ZitiPostureCheckProcessMulti.Process(
                ZitiPostureCheckProcessMulti.OsType.Linux, "/bin/sh", Set.of("not-hex"), null)));
        // A hash that is not hexadecimal is reported under the container-element path
        // processes[].hashes.
        assertThat(violations(multi)).anyMatch(v -> v.startsWith("processes[].hashes"));

        var mfa = new CreateZitiPostureCheckMfa();
        mfa.setName("mfa");
        mfa.setTimeoutSeconds(-1);
        // A timeout of -1 is accepted, but -2 is not, so -1 is the lowest allowed value.
        assertThat(violations(mfa)).isEmpty();
        mfa.setTimeoutSeconds(-2);
        assertThat(violations(mfa)).anyMatch(v -> v.startsWith("timeoutSeconds"));

        var os = new ZitiPostureCheckOperatingSystem();
        os.setName("os");
        os.setOperatingSystems(Set.of());
        assertThat(violations(os)).anyMatch(v -> v.startsWith("operatingSystems"));
    }

    @Test
    void authPolicyChecksNameLengthAndNestedParts() {
        var primary = new AuthPolicyPrimary(new AuthPolicyPrimary.Cert(false, true),
                new AuthPolicyPrimary.ExtJwt(false, null), new AuthPolicyPrimary.UPDB(true, 5, 3, 8, false, false, false));
        var policy = new CreateZitiAuthPolicy("abc", primary, new AuthPolicySecondary(null, false), null);
        // The three-letter name "abc" fails on name. ExtJwt(false, null) fails on its nested
        // allowedSigners, which shows that the check cascades through primary into extJwt.
        assertThat(violations(policy)).anyMatch(v -> v.startsWith("name")).anyMatch(v -> v.startsWith("primary.extJwt.allowedSigners"));
    }

    @Test
    void configPayloadIsValidAsTheConfigItCreates() {
        var data = JsonNodeFactory.instance.objectNode().put("hostname", "localhost");
        assertThat(violations(new CreateZitiConfig("type-1", "web", data, null))).isEmpty();

        // With a null config type id and null data, exactly two violations are expected. The
        // assertion on the next lines fails if any other property is also flagged.
        Set<ConstraintViolation<CreateZitiConfig>> found = validator.validate(new CreateZitiConfig(null, "web", null, null));
        assertThat(found).extracting(v -> v.getPropertyPath().toString())
                .containsExactlyInAnyOrderElementsOf(List.of("configTypeId", "data"));
        // Every message mentions ZitiConfig, which ties these violations to the config being
        // created.
        assertThat(found).allMatch(v -> v.getMessage().contains("ZitiConfig"));
    }
}

/*
 * Holds an intercept config as a validated data object: the three required sets are fixed through
 * a constructor whose @ConstructorProperties names let a JSON mapper bind them, while the optional
 * fields are set afterwards and left out of JSON output when null.
 */
package io.taltenor.ziti.domain.config.data;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.taltenor.ziti.domain.config.type.ZitiDefinedConfigType;

import jakarta.validation.Valid;
import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.beans.ConstructorProperties;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

@Data
@RequiredArgsConstructor(onConstructor = @__(@ConstructorProperties({"protocols", "addresses", "portRanges"})))
@ConfigDataType(ZitiDefinedConfigType.InterceptV1)
public final class InterceptV1ConfigData {

    public enum Protocol {
        tcp,
        udp,
        sctp
    }

    @Data
    @AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"low", "high"})))
    public static final class PortRange {
        // Each bound is checked on its own against the 0–65535 port range.
        @Min(0)
        @Max(65535)
        private final int low;
        @Min(0)
        @Max(65535)
        private final int high;
    }

    @Data
    public static class DialOptions {
        @Min(0)
        @Max(Integer.MAX_VALUE)
        Integer connectTimeoutSeconds;
        @NotEmpty
        String identity;
    }

    @NotNull @NotEmpty private final Set<Protocol> protocols;
    @NotNull @NotEmpty private final Set<String> addresses;
    // @Valid on the element type makes validation check the bounds of each range.
    @NotNull @NotEmpty private final Set<@Valid PortRange> portRanges;
    @Setter @JsonInclude(JsonInclude.Include.NON_NULL) private String sourceIp;
    // The options are checked only when present, and then identity must be non-empty.
    @Setter @JsonInclude(JsonInclude.Include.NON_NULL) @Valid private DialOptions dialOptions;
    @Setter @JsonInclude(JsonInclude.Include.NON_NULL) private Set<String> allowedSourceAddresses;
}

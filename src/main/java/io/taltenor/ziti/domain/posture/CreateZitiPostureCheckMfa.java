/*
 * Create request for an MFA posture check. Every setting is optional, and the constructor presets
 * typeId to MFA.
 */
package io.taltenor.ziti.domain.posture;

import jakarta.validation.constraints.Min;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.springframework.lang.Nullable;

@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@Getter
@Setter
public class CreateZitiPostureCheckMfa extends CreateZitiPostureCheck {
    /**
     * Null passes validation, and any other value must be at least -1. For example, -1 and 300
     * pass, while -2 is rejected.
     */
    @Nullable
    @Min(-1)
    Integer timeoutSeconds;
    @Nullable
    Boolean promptOnWake;
    @Nullable
    Boolean promptOnUnlock;
    @Nullable
    Boolean ignoreLegacyEndpoints;

    public CreateZitiPostureCheckMfa() {
        super();
        this.setTypeId(PostureCheckType.MFA);
    }
}

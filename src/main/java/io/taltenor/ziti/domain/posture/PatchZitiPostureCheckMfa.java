/*
 * Patch payload for an MFA posture check, typed MFA at construction, in which every setting is an
 * optional nullable wrapper.
 */
package io.taltenor.ziti.domain.posture;

import jakarta.validation.constraints.Min;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.springframework.lang.Nullable;

@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class PatchZitiPostureCheckMfa extends PatchZitiPostureCheck {
    @Min(-1)
    @Nullable
    Integer timeoutSeconds;
    @Nullable
    Boolean promptOnWake;
    @Nullable
    Boolean promptOnUnlock;
    @Nullable
    Boolean ignoreLegacyEndpoints;

    public PatchZitiPostureCheckMfa() {
        setTypeId(PostureCheckType.MFA);
    }
}

/*
 * MFA posture check model typed MFA at construction, whose settings are all optional nullable
 * wrappers.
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
public class ZitiPostureCheckMfa extends ZitiPostureCheck {
    /**
     * A null timeout is valid. A value that is set must be -1 or greater.
     */
    @Min(-1)
    @Nullable
    Integer timeoutSeconds;    // timeout in seconds
    @Nullable
    Boolean promptOnWake;
    @Nullable
    Boolean promptOnUnlock;
    @Nullable
    Boolean ignoreLegacyEndpoints;

    public ZitiPostureCheckMfa() {
        setTypeId(PostureCheckType.MFA);
    }
}

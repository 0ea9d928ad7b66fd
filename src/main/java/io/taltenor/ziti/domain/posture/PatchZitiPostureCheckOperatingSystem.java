/*
 * Patch payload for an operating system posture check that can only be built with its operating
 * system set, because the class has no setter for it.
 */
package io.taltenor.ziti.domain.posture;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class PatchZitiPostureCheckOperatingSystem extends PatchZitiPostureCheck {
    @NotNull
    @NotEmpty
    Set<ZitiPostureCheckOperatingSystem.@Valid OperatingSystem> operatingSystems;

    public PatchZitiPostureCheckOperatingSystem(Set<ZitiPostureCheckOperatingSystem.OperatingSystem> operatingSystems) {
        // Null or empty input throws before the type is set, so no half-built instance is ever
        // returned.
        if (operatingSystems == null || operatingSystems.isEmpty()) {
            throw new IllegalArgumentException("At least one Operating System is required.");
        }
        setTypeId(PostureCheckType.OS);
        this.operatingSystems = operatingSystems;
    }
}

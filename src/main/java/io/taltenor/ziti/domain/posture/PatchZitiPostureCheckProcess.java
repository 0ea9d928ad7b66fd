/*
 * Patch payload for a single-process posture check, typed PROCESS at construction.
 */
package io.taltenor.ziti.domain.posture;

import jakarta.validation.Valid;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class PatchZitiPostureCheckProcess extends PatchZitiPostureCheck {
    @Valid
    ZitiPostureCheckProcess.Process process;

    public PatchZitiPostureCheckProcess() {
        setTypeId(PostureCheckType.PROCESS);
    }
}

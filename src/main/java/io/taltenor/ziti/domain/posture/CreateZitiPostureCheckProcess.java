/*
 * Create request for a single-process posture check. The constructor presets typeId to PROCESS.
 */
package io.taltenor.ziti.domain.posture;

import io.taltenor.ziti.domain.posture.ZitiPostureCheckProcess.Process;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@Getter
@Setter
public class CreateZitiPostureCheckProcess extends CreateZitiPostureCheck {
    @NotNull
    @Valid
    Process process;

    public CreateZitiPostureCheckProcess() {
        super();
        this.setTypeId(PostureCheckType.PROCESS);
    }
}

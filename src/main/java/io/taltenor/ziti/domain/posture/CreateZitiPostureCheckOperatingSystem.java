/*
 * Create request for an operating-system posture check. The constructor presets typeId to OS for
 * instances built in code.
 */
package io.taltenor.ziti.domain.posture;

import io.taltenor.ziti.domain.posture.ZitiPostureCheckOperatingSystem.OperatingSystem;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@Getter
@Setter
public class CreateZitiPostureCheckOperatingSystem extends CreateZitiPostureCheck {
    @NotNull
    @NotEmpty
    Set<@Valid OperatingSystem> operatingSystems;


    public CreateZitiPostureCheckOperatingSystem() {
        super();
        this.setTypeId(PostureCheckType.OS);
    }
}

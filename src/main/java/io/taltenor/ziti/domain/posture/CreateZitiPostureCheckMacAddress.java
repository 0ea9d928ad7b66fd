/*
 * Create request for a MAC-address posture check. The constructor presets typeId to MAC for
 * instances built in code.
 */
package io.taltenor.ziti.domain.posture;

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
public class CreateZitiPostureCheckMacAddress extends CreateZitiPostureCheck {
    /**
     * Needs at least one address, and because this is a Set, repeated addresses count once.
     */
    @NotNull
    @NotEmpty
    Set<String> macAddresses;

    public CreateZitiPostureCheckMacAddress() {
        super();
        this.setTypeId(PostureCheckType.MAC);
    }
}

/*
 * Create request for a domain posture check. The constructor presets typeId, so instances built in
 * code carry the DOMAIN discriminator.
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
public class CreateZitiPostureCheckDomain extends CreateZitiPostureCheck {
    /**
     * Must be non-null and hold at least one entry, and duplicate names collapse in the Set.
     */
    @NotNull
    @NotEmpty
    Set<String> domains;

    public CreateZitiPostureCheckDomain() {
        super();
        this.setTypeId(PostureCheckType.DOMAIN);
    }
}

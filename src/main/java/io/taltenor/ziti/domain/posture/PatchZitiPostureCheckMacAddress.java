/*
 * Patch payload for a MAC address posture check whose type is fixed to MAC at construction. The
 * address set can only be changed through the guarded setter.
 */
package io.taltenor.ziti.domain.posture;

import jakarta.validation.constraints.NotEmpty;

import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class PatchZitiPostureCheckMacAddress extends PatchZitiPostureCheck {
    @NotEmpty
    Set<String> macAddresses;

    public PatchZitiPostureCheckMacAddress() {
        setTypeId(PostureCheckType.MAC);
    }

    public void setMacAddresses(Set<String> macAddresses) {
        if (macAddresses != null && macAddresses.isEmpty()) {
            throw new IllegalStateException("MacAddresses can not be empty.");
        }
        this.macAddresses = macAddresses;
    }
}

/*
 * MAC address posture check model typed MAC at construction. Its plain setter accepts any set and
 * leaves null and empty values to the @NotNull and @NotEmpty constraints.
 */
package io.taltenor.ziti.domain.posture;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class ZitiPostureCheckMacAddress extends ZitiPostureCheck {
    @NotNull
    @NotEmpty
    Set<String> macAddresses;

    public ZitiPostureCheckMacAddress() {
        setTypeId(PostureCheckType.MAC);
    }
}

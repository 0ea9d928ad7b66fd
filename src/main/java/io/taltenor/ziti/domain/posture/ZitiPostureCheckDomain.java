/*
 * Domain posture check model typed DOMAIN at construction. Unlike the patch form, its Lombok
 * setter has no guard, so an empty or null set is caught only by bean validation.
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
public class ZitiPostureCheckDomain extends ZitiPostureCheck {
    @NotNull
    @NotEmpty
    Set<String> domains;

    public ZitiPostureCheckDomain() {
        setTypeId(PostureCheckType.DOMAIN);
    }
}

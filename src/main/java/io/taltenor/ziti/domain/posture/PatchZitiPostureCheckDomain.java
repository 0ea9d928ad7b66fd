/*
 * Patch payload for a domain posture check. The constructor fixes the type to DOMAIN. The domain
 * set can only be changed through the guarded setter.
 */
package io.taltenor.ziti.domain.posture;

import io.taltenor.ziti.domain.Patch;

import jakarta.validation.constraints.NotEmpty;

import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class PatchZitiPostureCheckDomain extends PatchZitiPostureCheck implements Patch<ZitiPostureCheck> {
    @NotEmpty
    Set<String> domains;

    public PatchZitiPostureCheckDomain() {
        setTypeId(PostureCheckType.DOMAIN);
    }

    public void setDomains(Set<String> domains) {
        if (domains != null && domains.isEmpty()) {
            throw new IllegalStateException("Domains can not be empty.");
        }
        this.domains = domains;
    }
}

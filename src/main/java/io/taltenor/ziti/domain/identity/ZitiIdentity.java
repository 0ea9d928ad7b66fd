/*
 * An identity as read back, carrying its type, auth policy, admin, disabled and MFA state, role
 * attributes, app data and enrollment details.
 */
package io.taltenor.ziti.domain.identity;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.taltenor.ziti.domain.ZitiEntity;

import java.time.Instant;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@Data
public class ZitiIdentity implements ZitiEntity {

    private String id;
    private String name;
    private String typeId;
    @JsonProperty("isAdmin") private boolean admin;
    private String externalId;
    private String authPolicyId;
    private boolean disabled;
    private Instant disabledUntil;
    @JsonProperty("isMfaEnabled") private boolean mfaEnabled;
    private List<String> roleAttributes;
    private Map<String, String> appData;
    private IdentityEnrollment enrollment;
    private Map<String, String> tags;
    private Instant createdAt;
    private Instant updatedAt;
}

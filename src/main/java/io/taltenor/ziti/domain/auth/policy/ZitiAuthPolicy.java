/*
 * An auth policy as read back, pairing primary and secondary settings with name, tags and
 * timestamps, and filled by Jackson through the no-argument constructor and setters.
 */
package io.taltenor.ziti.domain.auth.policy;

import io.taltenor.ziti.domain.ZitiEntity;

import java.time.Instant;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@Data
public class ZitiAuthPolicy implements ZitiEntity {

    private String id;
    private String name;
    private AuthPolicyPrimary primary;
    private AuthPolicySecondary secondary;
    private Map<String, String> tags;
    private Instant createdAt;
    private Instant updatedAt;
}

/*
 * An identity type as read back, carrying only an id, a name, tags and timestamps.
 */
package io.taltenor.ziti.domain.identity.type;

import io.taltenor.ziti.domain.ZitiEntity;

import java.time.Instant;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@Data
public class ZitiIdentityType implements ZitiEntity {

    private String id;
    private String name;
    private Map<String, String> tags;
    private Instant createdAt;
    private Instant updatedAt;
}

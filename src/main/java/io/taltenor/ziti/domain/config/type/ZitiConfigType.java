/*
 * A config type as read back, whose schema is held as an untyped JsonNode tree, so any schema
 * document round-trips without a Java model.
 */
package io.taltenor.ziti.domain.config.type;

import com.fasterxml.jackson.databind.JsonNode;

import io.taltenor.ziti.domain.ZitiEntity;

import java.time.Instant;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@Data
public class ZitiConfigType implements ZitiEntity {

    private String id;
    private String name;
    private JsonNode schema;
    private Map<String, String> tags;
    private Instant createdAt;
    private Instant updatedAt;
}

/*
 * A config as read back, made of a name, the id of its config type and its data, plus tags and
 * timestamps.
 */
package io.taltenor.ziti.domain.config;

import com.fasterxml.jackson.databind.JsonNode;

import io.taltenor.ziti.domain.ZitiEntity;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * CreateZitiConfig validates its fields against the constraints here, through @ValidAs.
 */
@NoArgsConstructor
@Data
public class ZitiConfig implements ZitiEntity {

    private String id;
    @NotNull
    private String name;
    @NotNull
    private String configTypeId;
    /**
     * data is kept as a JsonNode tree, so the contents of any config type can be held without a
     * matching Java class.
     */
    @NotNull
    private JsonNode data;
    private Map<String, String> tags;
    private Instant createdAt;
    private Instant updatedAt;
}

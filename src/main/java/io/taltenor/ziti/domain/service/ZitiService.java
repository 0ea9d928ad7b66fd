/*
 * Holds one service as the edge API returns it: name, encryption flag, terminator strategy, role
 * attributes, configs, tags and timestamps. Lombok supplies the no-argument constructor, accessors
 * and the field-by-field equals that the tests compare with.
 */
package io.taltenor.ziti.domain.service;

import io.taltenor.ziti.domain.ZitiEntity;

import java.time.Instant;
import java.util.Map;
import java.util.Set;

import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@Data
public class ZitiService implements ZitiEntity {

    private String id;
    private String name;
    private boolean encryptionRequired;
    private String terminatorStrategy;
    private Set<String> roleAttributes;
    private Set<String> configs;
    private Map<String, String> tags;
    private Instant createdAt;
    private Instant updatedAt;
}

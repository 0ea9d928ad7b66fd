/*
 * A controller as read back, with its address, certificate PEM and fingerprint. The JSON isOnline
 * binds to online, which reads false when absent.
 */
package io.taltenor.ziti.domain.controller;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.taltenor.ziti.domain.ZitiEntity;

import java.time.Instant;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@Data
public class ZitiController implements ZitiEntity {

    private String id;
    private String name;
    private String address;
    private String certPem;
    private String fingerprint;
    @JsonProperty("isOnline") private boolean online;
    private Map<String, String> tags;
    private Instant createdAt;
    private Instant updatedAt;
}

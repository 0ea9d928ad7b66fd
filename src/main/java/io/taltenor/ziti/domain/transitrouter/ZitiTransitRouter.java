package io.taltenor.ziti.domain.transitrouter;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.taltenor.ziti.domain.ZitiEntity;

import java.time.Instant;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@Data
public class ZitiTransitRouter implements ZitiEntity {

    private String id;
    private String name;
    private String fingerprint;
    /**
     * The accessors are isVerified()/setVerified() and isOnline()/setOnline(); the annotations
     * keep the controller's JSON names, which carry the "is" prefix.
     */
    @JsonProperty("isVerified") private boolean verified;
    @JsonProperty("isOnline") private boolean online;
    private String enrollmentToken;
    private String enrollmentJwt;
    private Instant enrollmentCreatedAt;
    private Instant enrollmentExpiresAt;
    private Map<String, String> tags;
    private Instant createdAt;
    private Instant updatedAt;
}

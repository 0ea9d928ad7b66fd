package io.taltenor.ziti.domain.transitrouter;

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
     * Lombok drops the "is" prefix on boolean fields, so the accessors are
     * isVerified()/setVerified() and isOnline()/setOnline().
     */
    private boolean isVerified;
    private boolean isOnline;
    private String enrollmentToken;
    private String enrollmentJwt;
    private Instant enrollmentCreatedAt;
    private Instant enrollmentExpiresAt;
    private Map<String, String> tags;
    private Instant createdAt;
    private Instant updatedAt;
}

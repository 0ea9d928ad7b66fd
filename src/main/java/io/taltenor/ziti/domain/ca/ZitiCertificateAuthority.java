/*
 * A certificate authority as read back, with its PEM, fingerprint, enrollment and auth flags,
 * identity roles and naming format, and verification state.
 */
package io.taltenor.ziti.domain.ca;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.taltenor.ziti.domain.ZitiEntity;

import java.time.Instant;
import java.util.Map;
import java.util.Set;

import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@Data
public class ZitiCertificateAuthority implements ZitiEntity {

    private String id;
    private String name;
    @JsonProperty("isAutoCaEnrollmentEnabled") private boolean autoCaEnrollmentEnabled;
    @JsonProperty("isAuthEnabled") private boolean authEnabled;
    @JsonProperty("isOttCaEnrollmentEnabled") private boolean ottCaEnrollmentEnabled;
    private String certPem;
    private Set<String> identityRoles;
    private String identityNameFormat;
    @JsonProperty("isVerified") private boolean verified;
    private String verificationToken;
    private String fingerprint;
    /**
     * The CA's enrollment JWT, read from its own endpoint by the client after each read.
     */
    private String jwt;
    private Map<String, String> tags;
    private Instant createdAt;
    private Instant updatedAt;
}

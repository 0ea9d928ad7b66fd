/*
 * Mutable request body for creating a certificate authority, with no-arg and all-args
 * constructors; only name is required.
 */
package io.taltenor.ziti.domain.ca;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.taltenor.ziti.domain.Create;

import jakarta.validation.constraints.NotNull;

import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class CreateZitiCertificateAuthority implements Create<ZitiCertificateAuthority> {

    @NotNull
    private String name;
    /**
     * These primitive flags are false when absent; JsonProperty keeps the is-prefixed key, which
     * Jackson would otherwise drop when deriving it from the Lombok getter.
     */
    @JsonProperty("isAutoCaEnrollmentEnabled") private boolean autoCaEnrollmentEnabled;
    @JsonProperty("isAuthEnabled") private boolean authEnabled;
    @JsonProperty("isOttCaEnrollmentEnabled") private boolean ottCaEnrollmentEnabled;
    private String certPem;
    private Set<String> identityRoles;
    private Map<String, String> tags;
    private String identityNameFormat;

}

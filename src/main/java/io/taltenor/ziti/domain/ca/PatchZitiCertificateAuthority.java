/*
 * Mutable patch body for a certificate authority where name is still required, and the flags are
 * Boolean objects so they can stay null.
 */
package io.taltenor.ziti.domain.ca;

import io.taltenor.ziti.domain.Patch;

import jakarta.validation.constraints.NotNull;

import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class PatchZitiCertificateAuthority implements Patch<ZitiCertificateAuthority> {

    @NotNull
    private String name;
    /**
     * For a Boolean wrapper field, Lombok generates getIsAutoCaEnrollmentEnabled, so Jackson keeps
     * the is prefix in the JSON key.
     */
    private Boolean isAutoCaEnrollmentEnabled;
    private Boolean isAuthEnabled;
    private Boolean isOttCaEnrollmentEnabled;
    private Set<String> identityRoles;
    private Map<String, String> tags;
    private String identityNameFormat;
}

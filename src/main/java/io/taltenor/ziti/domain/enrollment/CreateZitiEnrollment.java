/*
 * Request body for creating an enrollment, where validation requires the method, expiry and
 * identity, and the CA and username are optional.
 */
package io.taltenor.ziti.domain.enrollment;

import io.taltenor.ziti.domain.Create;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.UUID;

import lombok.Data;

@Data
public class CreateZitiEnrollment implements Create<ZitiEnrollment> {
    @NotNull String method;
    @NotNull Instant expiresAt;
    @NotNull UUID identityId;
    UUID caId;
    String username;
}

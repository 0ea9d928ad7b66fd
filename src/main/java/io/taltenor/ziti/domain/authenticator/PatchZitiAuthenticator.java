/*
 * Mutable patch body for an authenticator where every field may be null; a given username or
 * password must meet the same length limits as on create.
 */
package io.taltenor.ziti.domain.authenticator;

import io.taltenor.ziti.domain.Patch;

import jakarta.validation.constraints.Size;

import java.util.Map;

import lombok.Data;

import org.springframework.lang.Nullable;

@Data
public class PatchZitiAuthenticator implements Patch<ZitiAuthenticator>  {
    @Nullable
    @Size(min = 4, max = 100)
    String username;

    @Nullable
    @Size(min = 5, max = 100)
    String password;

    @Nullable
    Map<String, String> tags;
}

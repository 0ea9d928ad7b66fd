/*
 * Mutable request body for creating an authenticator, where username, password, method and
 * identityId are required and tags may be left out.
 */
package io.taltenor.ziti.domain.authenticator;

import io.taltenor.ziti.domain.Create;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.Map;

import lombok.Data;

@Data
public class CreateZitiAuthenticator implements Create<ZitiAuthenticator> {

    @NotNull
    @Size(min = 4, max = 100)
    String username;

    /**
     * The minimum is five characters, one more than for username.
     */
    @NotNull
    @Size(min = 5, max = 100)
    String password;

    @NotNull
    String method;

    @NotNull
    String identityId;

    Map<String, String> tags;

}

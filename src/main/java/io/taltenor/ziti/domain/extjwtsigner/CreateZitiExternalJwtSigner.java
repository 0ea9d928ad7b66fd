/*
 * Immutable value holding the data for creating an external JWT signer; Lombok @Value makes every
 * field private and final and adds getters and an all-args constructor. Bean Validation rejects a
 * null name, issuer, audience or jwksEndpoint.
 */
package io.taltenor.ziti.domain.extjwtsigner;

import io.taltenor.ziti.domain.Create;

import jakarta.validation.constraints.NotNull;

import java.util.Map;
import java.util.Set;

import lombok.Value;

import org.springframework.lang.Nullable;

@Value
public class CreateZitiExternalJwtSigner implements Create<ZitiExternalJwtSigner> {

    @NotNull
    String name;

    /**
     * Primitive, so it can never be null and defaults to false when unset.
     */
    boolean enabled;

    @NotNull
    String issuer;

    @NotNull
    String audience;

    @NotNull
    String jwksEndpoint;

    @Nullable
    String claimsProperty;

    Boolean useExternalId;

    @Nullable
    String externalAuthUrl;

    @Nullable
    Map<String, String> tags;

    @Nullable
    String certPem;

    @Nullable
    String kid;

    @Nullable
    String clientId;

    @Nullable
    String targetToken;

    @Nullable
    Set<String> scopes;

    public enum Fields {
        name,
        enabled,
        issuer,
        audience,
        jwksEndpoint,
        claimsProperty,
        useExternalId,
        externalAuthUrl,
        tags,
        certPem,
        kid,
        clientId,
        targetToken,
        scopes
    }
}

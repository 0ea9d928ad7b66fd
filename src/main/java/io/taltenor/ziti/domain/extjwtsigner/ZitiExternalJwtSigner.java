/*
 * Holds one external JWT signer as an immutable value. Lombok's @Value makes every field private
 * and final and generates getters, equals, hashCode and a constructor taking all fields in
 * declaration order.
 */
package io.taltenor.ziti.domain.extjwtsigner;

import io.taltenor.ziti.domain.ZitiEntity;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.Map;
import java.util.Set;

import lombok.Value;

import org.springframework.lang.Nullable;

@Value
public class ZitiExternalJwtSigner implements ZitiEntity {
    @NotNull String id;
    @NotNull String name;
    boolean enabled;
    @NotNull String externalAuthUrl;
    @Nullable String issuer;
    @Nullable String audience;
    @Nullable String jwksEndpoint;
    @NotNull String claimsProperty;
    boolean useExternalId;

    @Nullable String certPem;
    @Nullable Instant notAfter;
    @Nullable Instant notBefore;

    @Nullable String kid;
    @Nullable String clientId;
    @Nullable String targetToken;
    @Nullable Set<String> scopes;

    @NotNull Map<String, String> tags;
    @NotNull Instant createdAt;
    @NotNull Instant updatedAt;

    /**
     * Meets the ZitiEntity contract by returning the id field directly.
     */
    @Override
    public String getId() { return id; }

    /**
     * Each constant has the same name as one field, in the same order, so code can name a field by
     * a typed constant instead of a string. A new field needs a matching constant here.
     */
    public enum Fields {
        id, name, enabled, externalAuthUrl, issuer, audience, jwksEndpoint, claimsProperty, useExternalId,
        certPem, notAfter, notBefore, kid, clientId, targetToken, scopes,
        tags, createdAt, updatedAt,
    }
}

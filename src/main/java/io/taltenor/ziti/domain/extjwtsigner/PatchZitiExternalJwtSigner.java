/*
 * Immutable, builder-made set of changes for an external JWT signer, with every field nullable.
 * Jackson's NON_NULL rule leaves null fields out of the serialized JSON, so only the fields given
 * to the builder are sent.
 */
package io.taltenor.ziti.domain.extjwtsigner;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.taltenor.ziti.domain.Patch;

import java.util.Map;
import java.util.Set;

import lombok.Builder;
import lombok.Value;

import org.springframework.lang.Nullable;

@Value
@JsonInclude(JsonInclude.Include.NON_NULL)
@Builder
public class PatchZitiExternalJwtSigner implements Patch<ZitiExternalJwtSigner> {

    @Nullable
    String name;

    /**
     * Boxed, unlike the create form, so leaving it null omits it from a patch.
     */
    @Nullable
    Boolean enabled;

    @Nullable
    String issuer;

    @Nullable
    String audience;

    @Nullable
    String jwksEndpoint;

    @Nullable
    String claimsProperty;

    @Nullable
    Boolean useExternalId;

    @Nullable
    String externalAuthUrl;

    /**
     * An empty map is not null, so it is still written out.
     */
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

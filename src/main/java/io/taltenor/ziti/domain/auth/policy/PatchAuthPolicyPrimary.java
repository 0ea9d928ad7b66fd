/*
 * Patch body for an auth policy's primary methods, built through its builder as an immutable
 * value, where each of cert, extJwt and updb may be left out.
 */
package io.taltenor.ziti.domain.auth.policy;

import com.fasterxml.jackson.annotation.JsonInclude;

import jakarta.validation.Valid;

import lombok.Builder;
import lombok.Value;

import org.springframework.lang.Nullable;

/**
 * Only the parts that are set are sent.
 */
@Value
@Builder
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PatchAuthPolicyPrimary {

    @Nullable
    @Valid
    AuthPolicyPrimary.Cert cert;

    @Nullable
    @Valid
    AuthPolicyPrimary.ExtJwt extJwt;

    @Nullable
    @Valid
    AuthPolicyPrimary.UPDB updb;
}

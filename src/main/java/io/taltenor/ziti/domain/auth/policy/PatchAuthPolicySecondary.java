package io.taltenor.ziti.domain.auth.policy;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Builder;
import lombok.Value;

import org.springframework.lang.Nullable;

/**
 * Boxed, unlike AuthPolicySecondary, so an unset requireTotp is left out rather than sent as
 * false.
 */
@Value
@Builder
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PatchAuthPolicySecondary {

    @Nullable
    String requireExtJwtSigner;

    @Nullable
    Boolean requireTotp;
}

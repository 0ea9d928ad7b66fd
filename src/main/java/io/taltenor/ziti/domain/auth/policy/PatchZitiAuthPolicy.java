/*
 * Immutable patch body for an auth policy, built through its builder; with NON_NULL inclusion only
 * the fields that were set are written to JSON, so unset ones are left out.
 */
package io.taltenor.ziti.domain.auth.policy;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.taltenor.ziti.domain.Patch;

import jakarta.validation.Valid;
import jakarta.validation.constraints.Size;

import java.util.Map;

import lombok.Builder;
import lombok.Value;

import org.springframework.lang.Nullable;

@Value
@Builder
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PatchZitiAuthPolicy implements Patch<ZitiAuthPolicy> {

    @Nullable
    @Size(min = 4, max = 100)
    String name;

    @Nullable
    @Valid
    PatchAuthPolicyPrimary primary;

    @Nullable
    @Valid
    PatchAuthPolicySecondary secondary;

    @Nullable
    Map<String, String> tags;

    /**
     * Constant names match the four field names exactly.
     */
    public enum Fields {
        name,primary, secondary, tags;
    }
}

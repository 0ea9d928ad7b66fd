/*
 * Patch payload for a multi-process posture check, typed PROCESS_MULTI at construction, that pairs
 * a process set with a semantic.
 */
package io.taltenor.ziti.domain.posture;

import io.taltenor.ziti.domain.internal.Semantic;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class PatchZitiPostureCheckProcessMulti extends PatchZitiPostureCheck {
    /**
     * Each process is validated individually. The set must be non-null and non-empty, and semantic
     * must be non-null.
     */
    @NotEmpty
    Set<ZitiPostureCheckProcessMulti.@Valid Process> processes;
    @NotNull
    Semantic semantic;

    public PatchZitiPostureCheckProcessMulti() {
        setTypeId(PostureCheckType.PROCESS_MULTI);
    }
}

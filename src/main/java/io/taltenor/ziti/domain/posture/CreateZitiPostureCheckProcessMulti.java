/*
 * Create request for a posture check that lists several processes alongside a Semantic value. The
 * constructor presets typeId to PROCESS_MULTI.
 */
package io.taltenor.ziti.domain.posture;

import io.taltenor.ziti.domain.internal.Semantic;
import io.taltenor.ziti.domain.posture.ZitiPostureCheckProcessMulti.Process;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@Getter
@Setter
public class CreateZitiPostureCheckProcessMulti extends CreateZitiPostureCheck {
    @NotEmpty
    Set<@Valid Process> processes;
    /**
     * Required, so a request without a semantic fails validation.
     */
    @NotNull
    Semantic semantic;

    public CreateZitiPostureCheckProcessMulti() {
        super();
        this.setTypeId(PostureCheckType.PROCESS_MULTI);
    }

}

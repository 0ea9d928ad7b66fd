/*
 * Partial-update body for a service policy; no field carries a validation constraint, so any of
 * them may be null.
 */
package io.taltenor.ziti.domain.policy.service;

import io.taltenor.ziti.domain.Patch;
import io.taltenor.ziti.domain.internal.DialBind;
import io.taltenor.ziti.domain.internal.Semantic;

import java.util.Map;
import java.util.Set;

import lombok.Data;

@Data
public class PatchZitiServicePolicy implements Patch<ZitiServicePolicy> {

    private String              name;

    private DialBind            type;

    private Semantic            semantic;

    private Set<String>         serviceRoles;

    private Set<String>         identityRoles;

    private Set<String>         postureCheckRoles;

    Map<String, String>         tags;
}

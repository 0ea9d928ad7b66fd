/*
 * Request body for creating a service policy, as an implementation of Create for
 * ZitiServicePolicy; Lombok's @Data generates its getters, setters, equals, hashCode and toString.
 */
package io.taltenor.ziti.domain.policy.service;

import io.taltenor.ziti.domain.Create;
import io.taltenor.ziti.domain.internal.DialBind;
import io.taltenor.ziti.domain.internal.Semantic;

import jakarta.validation.constraints.NotNull;

import java.util.Map;
import java.util.Set;

import lombok.Data;

@Data
public class CreateZitiServicePolicy implements Create<ZitiServicePolicy> {

    @NotNull
    private String       name;

    @NotNull
    private DialBind     type;

    @NotNull
    private Semantic     semantic;

    @NotNull
    private Set<String>  serviceRoles;

    private Set<String>  identityRoles;

    private Set<String>  postureCheckRoles;

    private Map<String, String> tags;
}

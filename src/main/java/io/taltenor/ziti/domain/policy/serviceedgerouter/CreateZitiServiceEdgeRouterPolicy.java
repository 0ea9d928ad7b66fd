/*
 * Request body for creating a service edge router policy; @Data supplies accessors and value-based
 * equality.
 */
package io.taltenor.ziti.domain.policy.serviceedgerouter;

import io.taltenor.ziti.domain.Create;
import io.taltenor.ziti.domain.internal.Semantic;

import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class CreateZitiServiceEdgeRouterPolicy implements Create<ZitiServiceEdgeRouterPolicy> {

    @NotNull
    private String name;

    @NotNull
    private Semantic semantic;

    private List<String> serviceRoles;

    private List<String> edgeRouterRoles;

    private Map<String, String> tags;
}

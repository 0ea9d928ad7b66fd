/*
 * Partial-update body for a service edge router policy; with no constraints, any field may be
 * null.
 */
package io.taltenor.ziti.domain.policy.serviceedgerouter;

import io.taltenor.ziti.domain.Patch;
import io.taltenor.ziti.domain.internal.Semantic;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class PatchZitiServiceEdgeRouterPolicy implements Patch<ZitiServiceEdgeRouterPolicy> {

    private String name;

    /**
     * As in the create body, role lists keep order and duplicates.
     */
    private List<String> serviceRoles;

    private List<String> edgeRouterRoles;

    private Semantic semantic;

    private Map<String, String> tags;
}

/*
 * An edge router policy as read back, matching edge router roles against identity roles. semantic
 * binds only from the exact text AllOf or AnyOf.
 */
package io.taltenor.ziti.domain.policy.edgerouter;

import io.taltenor.ziti.domain.internal.Semantic;

import io.taltenor.ziti.domain.ZitiEntity;

import java.time.Instant;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@Data
public class ZitiEdgeRouterPolicy implements ZitiEntity {

    private String id;
    private String name;
    private Semantic semantic;
    private List<String> edgeRouterRoles;
    private List<String> identityRoles;
    private Map<String, String> tags;
    private Instant createdAt;
    private Instant updatedAt;
}

/*
 * A service edge router policy as read back, pairing service roles with edge router roles under a
 * semantic, where the roles are Lists, so their order and any duplicates from the JSON are kept.
 */
package io.taltenor.ziti.domain.policy.serviceedgerouter;

import io.taltenor.ziti.domain.internal.Semantic;

import io.taltenor.ziti.domain.ZitiEntity;

import java.time.Instant;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@Data
public class ZitiServiceEdgeRouterPolicy implements ZitiEntity {

    private String id;
    private String name;
    private Semantic semantic;
    private List<String> serviceRoles;
    private List<String> edgeRouterRoles;
    private Map<String, String> tags;
    private Instant createdAt;
    private Instant updatedAt;
}

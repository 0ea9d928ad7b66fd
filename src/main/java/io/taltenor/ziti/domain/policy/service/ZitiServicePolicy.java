/*
 * A service policy as read back, where type binds from Dial or Bind and semantic from AllOf or
 * AnyOf. Its roles are Sets, unlike the Lists in the router policies, so duplicate role strings
 * collapse on read.
 */
package io.taltenor.ziti.domain.policy.service;

import io.taltenor.ziti.domain.internal.DialBind;
import io.taltenor.ziti.domain.internal.Semantic;

import io.taltenor.ziti.domain.ZitiEntity;

import java.time.Instant;
import java.util.Map;
import java.util.Set;

import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@Data
public class ZitiServicePolicy implements ZitiEntity {

    private String id;
    private String name;
    private DialBind type;
    private Semantic semantic;
    private Set<String> serviceRoles;
    private Set<String> identityRoles;
    private Set<String> postureCheckRoles;
    private Map<String, String> tags;
    private Instant createdAt;
    private Instant updatedAt;
}

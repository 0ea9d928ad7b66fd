/*
 * Holds one session: its dial or bind type, the API session, identity and service it links, its
 * token, tags and timestamps. Lombok generates the no-argument constructor, accessors, equals and
 * hashCode.
 */
package io.taltenor.ziti.domain.session;

import io.taltenor.ziti.domain.internal.DialBind;

import io.taltenor.ziti.domain.ZitiEntity;

import java.time.Instant;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@Data
public class ZitiSession implements ZitiEntity {

    private String id;
    private DialBind type;
    private String apiSessionId;
    private String identityId;
    private String serviceId;
    private String token;
    private Map<String, String> tags;
    private Instant createdAt;
    private Instant updatedAt;
}

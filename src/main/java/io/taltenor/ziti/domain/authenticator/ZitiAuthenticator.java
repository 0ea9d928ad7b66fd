/*
 * An authenticator as read back, linked to its identity by identityId, with the username and
 * certificate fields side by side, where any field the response omits stays null.
 */
package io.taltenor.ziti.domain.authenticator;

import io.taltenor.ziti.domain.ZitiEntity;

import java.time.Instant;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@Data
public class ZitiAuthenticator implements ZitiEntity {

    private String id;
    private String method;
    private String identityId;
    private String username;
    private String certPem;
    private String fingerprint;
    private Map<String, String> tags;
    private Instant createdAt;
    private Instant updatedAt;
}

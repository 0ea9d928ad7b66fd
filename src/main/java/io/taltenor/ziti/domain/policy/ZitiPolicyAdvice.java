/*
 * Advice for one identity and service pair: whether dial and bind are allowed, and the identity
 * and service router counts, which read 0 when absent.
 */
package io.taltenor.ziti.domain.policy;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@Data
public class ZitiPolicyAdvice {

    private String identityId;
    private String serviceId;
    @JsonProperty("isDialAllowed") private boolean dialAllowed;
    @JsonProperty("isBindAllowed") private boolean bindAllowed;
    private int identityRouterCount;
    private int serviceRouterCount;
}

/*
 * Status of one cluster member as reported, where the is-prefixed JSON flags bind to plain
 * booleans that read false when absent.
 */
package io.taltenor.ziti.domain.cluster;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@Data
public class ZitiMemberInfo {

    private String id;
    private String address;
    @JsonProperty("isVoter") private boolean voter;
    @JsonProperty("isLeader") private boolean leader;
    @JsonProperty("isConnected") private boolean connected;
    private String version;
}

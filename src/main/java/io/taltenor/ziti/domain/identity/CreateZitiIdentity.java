/*
 * Mutable request body for creating an identity. Lombok's @Data supplies getters, setters, equals
 * and hashCode, and the no-argument constructor lets Jackson build it empty and then set fields.
 */
package io.taltenor.ziti.domain.identity;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.taltenor.ziti.domain.Create;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class CreateZitiIdentity implements Create<ZitiIdentity> {
    private String name;
    private String type;
    private String externalId;
    private String authPolicyId;
    private Enrollment enrollment;
    /**
     * Jackson reads and writes this flag under the JSON name isAdmin instead of the name admin
     * that the boolean getter would otherwise give.
     */
    @JsonProperty("isAdmin") private boolean admin;
    private List<String> roleAttributes;
    private Map<String, String> tags;
    private Map<String, String> appData;

    /**
     * The all-arguments constructor takes ott, updb and ottca in that order.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Enrollment {
        private boolean ott;
        private String updb;
        private String ottca;
    }
}

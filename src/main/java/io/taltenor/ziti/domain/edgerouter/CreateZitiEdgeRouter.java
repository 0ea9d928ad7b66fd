/*
 * Request body for creating an edge router; only name carries @NotNull, while the lists, maps and
 * boxed Boolean flags may stay null.
 */
package io.taltenor.ziti.domain.edgerouter;

import io.taltenor.ziti.domain.Create;

import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class CreateZitiEdgeRouter implements Create<ZitiEdgeRouter> {

    @NotNull
    private String name;
    private List<String> roleAttributes;
    private Map<String, String> tags;
    private Map<String, String> appData;

    private Boolean isTunnelerEnabled;
    private Boolean noTraversal;
    private Boolean disabled;

}

/*
 * Partial-update body for an edge router, with no field required, not even name; boxed Booleans
 * let null stay distinct from false.
 */
package io.taltenor.ziti.domain.edgerouter;

import io.taltenor.ziti.domain.Patch;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class UpdateZitiEdgeRouter implements Patch<ZitiEdgeRouter> {

    private String name;
    private List<String> roleAttributes;
    private Map<String, String> tags;
    private Map<String, String> appData;

    private Boolean isTunnelerEnabled;
    private Boolean noTraversal;
    private Boolean disabled;

}

package io.taltenor.ziti.domain.inspection;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One value an application reported to an inspection; its shape depends on the value asked for.
 */
@NoArgsConstructor
@Data
public class ZitiInspectValue {

    private String appId;
    private String name;
    private Object value;
}

/*
 * Paged list reply whose items sit in a values list; hasValues is false when that list is null or
 * empty.
 */
package io.taltenor.ziti.client;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = false)
public class ApiListValuesResponse<T> extends ApiListResponse<T> {

    private List<T> values;


    public boolean hasValues() {
        return values != null && !values.isEmpty();
    }
}

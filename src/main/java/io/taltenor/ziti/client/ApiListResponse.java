/*
 * Response envelope holding a list, and hasData is false only when the list is absent, so an empty
 * list still counts as data.
 */
package io.taltenor.ziti.client;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = false)
public class ApiListResponse<T> extends ApiResponse {

    private List<T> data;

    @Override
    public boolean hasData() {
        return data != null;
    }
}

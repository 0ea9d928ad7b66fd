/*
 * Response envelope holding one typed object, and hasData is false only when that object is null.
 */
package io.taltenor.ziti.client;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = false)
public class ApiObjectResponse<T> extends ApiResponse {

    private T data;

    @Override
    public boolean hasData() {
        return data != null;
    }
}

package io.taltenor.ziti.client;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A create (or re-enroll) answers with the new entity's id alone.
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class ApiCreateResponse extends ApiResponse {

    private CreatedId data;

    @Override
    public boolean hasData() {
        return data != null;
    }

    @Data
    public static class CreatedId implements ZitiData {
        private String id;
    }
}

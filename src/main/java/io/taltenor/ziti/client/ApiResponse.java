/*
 * Base shape of a Ziti API reply: optional metadata with filterable fields and pagination, plus an
 * optional error whose presence hasError reports.
 */
package io.taltenor.ziti.client;

import java.util.Map;

import lombok.Data;

@Data
public class ApiResponse {


    private ZitiMeta meta;
    private ZitiError error;


    public boolean hasError() {
        return error != null;
    }


    /**
     * Always false at this level; subclasses that carry a payload override it.
     */
    public boolean hasData() {
        return false;
    }

    public interface ZitiData {
    }

    @Data
    public static class ZitiMeta {


        private String[] filterableFields;
        private Pagination pagination;

        @Data
        public static class Pagination {


            /**
             * True while items remain past this page: offset 20 plus limit 10 is 30, below a
             * totalCount of 45, so another page exists; with totalCount 30 it is false.
             */
            public boolean hasNextPage() {
                return offset + limit < totalCount;
            }

            private int limit;
            private int offset;
            private int totalCount;
        }
    }

    @Data
    public static class ZitiError {


        Map<String, Object> cause;
        String code;
        String message;
        String requestId;
    }
}

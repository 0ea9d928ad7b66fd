/*
 * Marker type for partial-update payloads of an entity type, whose null fields Jackson leaves out
 * when writing JSON.
 */
package io.taltenor.ziti.domain;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public interface Patch<E extends ZitiEntity> {
}

package io.taltenor.ziti.domain;

/**
 * Marker for full-update payloads, bound to one entity type.
 */
public interface Update<E extends ZitiEntity> {
}

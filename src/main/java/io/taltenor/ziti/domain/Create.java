/*
 * Marker type tying a create payload to the entity type it creates.
 */
package io.taltenor.ziti.domain;

public interface Create<E extends ZitiEntity> {
}

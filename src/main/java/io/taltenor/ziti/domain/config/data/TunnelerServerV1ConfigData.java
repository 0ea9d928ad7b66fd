/*
 * Immutable holder of a tunneler server's protocol, hostname and port, created through its
 * named-parameter constructor only, with no validation constraints on any field.
 */
package io.taltenor.ziti.domain.config.data;

import io.taltenor.ziti.domain.config.type.ZitiDefinedConfigType;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"protocol", "hostname", "port"})))
@ConfigDataType(ZitiDefinedConfigType.TunnelerServerV1)
public final class TunnelerServerV1ConfigData {

    private final String protocol;
    private final String hostname;
    private final int port;

}

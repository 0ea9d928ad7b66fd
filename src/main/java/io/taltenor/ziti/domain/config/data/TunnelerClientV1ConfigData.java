/*
 * Holds a tunneler client's hostname and port, created through a constructor whose
 * @ConstructorProperties names let a JSON mapper bind both fields; validation requires a hostname
 * and rejects negative ports.
 */
package io.taltenor.ziti.domain.config.data;

import io.taltenor.ziti.domain.config.type.ZitiDefinedConfigType;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"hostname", "port"})))
@ConfigDataType(ZitiDefinedConfigType.TunnelerClientV1)
public final class TunnelerClientV1ConfigData {

    @NotNull private final String hostname;
    @Min(0) private final int port;

}

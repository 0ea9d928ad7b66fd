/*
 * Pairs each config type with its Ziti name string and resolves a name back to its constant
 * through a map built once when the enum class loads.
 */
package io.taltenor.ziti.domain.config.type;

import java.util.EnumSet;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Getter;

public enum ZitiDefinedConfigType {

    TunnelerServerV1("ziti-tunneler-server.v1"),
    TunnelerClientV1("ziti-tunneler-client.v1"),
    HostV1("host.v1"),
    InterceptV1("intercept.v1"),
    HostV2("host.v2");

    /**
     * Enum constants are created before this static field, so each zitiName is already set; two
     * constants sharing a name would make toMap throw during class initialization.
     */
    private static final Map<String, ZitiDefinedConfigType> zitiNames =
            EnumSet.allOf(ZitiDefinedConfigType.class).stream()
                    .collect( Collectors.toMap( ct -> ct.getZitiName(), Function.identity() ));

    /**
     * A name with no matching constant yields an empty Optional instead of null.
     */
    public static Optional<ZitiDefinedConfigType> fromZitiName( String zitiName ) {
        return Optional.ofNullable( zitiNames.get( zitiName ) );
    }

    @Getter
    private String zitiName;
    ZitiDefinedConfigType(String zitiName) {
        this.zitiName = zitiName;
    }


}

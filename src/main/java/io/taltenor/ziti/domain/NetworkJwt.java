package io.taltenor.ziti.domain;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A JWT by which a new client learns how to reach the network.
 */
@NoArgsConstructor
@Data
public class NetworkJwt {

    private String name;
    private String token;
}

/*
 * Contract for exchanging credentials at an edge address for a ZitiSessionToken, with the call run
 * through a client and optional circuit breaker.
 */
package io.taltenor.ziti.client;

import io.github.resilience4j.circuitbreaker.CircuitBreaker;

import java.net.URI;

public interface ZitiAuthenticationProvider {

    URI getEdgeAddress();

    ZitiSessionToken authenticate(ZitiApiClient zitiApiClient, CircuitBreaker circuitBreaker);

}

/*
 * Ziti exception that carries a circuit breaker name and an instant along with its message, both
 * read back through generated getters.
 */
package io.taltenor.ziti.client;

import java.time.Instant;

import lombok.Getter;

@Getter
public class CircuitBreakerOpenException extends ZitiException {

    private static final long serialVersionUID = 4013909335922781815L;

    private final String circuitBreakerName;
    private final Instant instant;

    public CircuitBreakerOpenException(String circuitBreakerName, Instant instant, String message) {
        super(message);
        this.circuitBreakerName = circuitBreakerName;
        this.instant = instant;
    }
}

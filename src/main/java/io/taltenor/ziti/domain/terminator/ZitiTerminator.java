/*
 * Holds one terminator record with Lombok-generated accessors, plus two enums that turn the
 * controller's string values into typed constants. binding and precedence stay raw strings, so
 * callers convert them through each enum's case-insensitive lookup, which returns empty when
 * nothing matches.
 */
package io.taltenor.ziti.domain.terminator;

import com.fasterxml.jackson.annotation.JsonValue;

import io.taltenor.ziti.domain.ZitiEntity;

import java.time.Instant;
import java.util.Map;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class ZitiTerminator implements ZitiEntity {

    private String id;
    private String routerId;
    private String serviceId;
    private String binding;
    private String address;
    private String identity;
    private int cost;
    private String precedence;
    private int dynamicCost;
    private Map<String, String> tags;
    private Instant createdAt;
    private Instant updatedAt;

    @AllArgsConstructor
    @Getter
    public enum Binding {

        edge(true),
        edge_transport(false),
        transport(false),
        transport_udp(false),
        tunnel(true),
        udp(false),
        proxy(false),
        proxy_udp(false);

        /**
         * True only for edge and tunnel.
         */
        private final boolean isDynamic;

        /**
         * Compares against the constant's Java name, so "EDGE_TRANSPORT" finds edge_transport;
         * null never matches, because equalsIgnoreCase(null) is false.
         */
        public static Optional<Binding> byNameIgnoreCase(String name) {

            for (Binding binding : Binding.values()) {
                if (binding.name().equalsIgnoreCase(name)) {
                    return Optional.of(binding);
                }
            }

            return Optional.empty();
        }
    }

    @AllArgsConstructor
    @Getter
    public enum Precedence {
        DEFAULT("default"),
        REQUIRED("required"),
        FAILED("failed");

        /**
         * Jackson writes each constant as this lowercase text, e.g. REQUIRED as "required".
         */
        @JsonValue
        private final String zitiName;

        /**
         * Matches zitiName rather than name(), so "Failed" finds FAILED; null yields empty.
         */
        public static Optional<Precedence> byNameIgnoreCase(String name) {

            for (Precedence precedence : Precedence.values()) {
                if (precedence.getZitiName().equalsIgnoreCase(name)) {
                    return Optional.of(precedence);
                }
            }

            return Optional.empty();
        }
    }
}

/*
 * Sort describes a sort clause as an ordered list of property and direction pairs and renders it
 * as URI-encoded query text, such as "sort by name desc, id asc" before encoding. The string
 * factories parse each option with parseOrder, and every other factory ends in of(List), which
 * wraps the list unchanged. A null or empty list renders as the empty string.
 */
package io.taltenor.ziti.client.criteria;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Value;

import org.yaml.snakeyaml.util.UriEncoder;

@Value
@AllArgsConstructor(access = AccessLevel.PROTECTED)
@SuppressWarnings("unused")
public class Sort implements Rendered {

    List<Order> order;

    public static Sort of() {
        return of(List.of());
    }

    public static Sort of(String sort) {
        return of(parseOrder(sort));
    }

    public static Sort of(Order order) {
        return of(new Order[]{order});
    }

    public static Sort of(String... order) {
        return of(Arrays.stream(order).map(Sort::parseOrder).collect(Collectors.toList()));
    }

    public static Sort of(Order... order) {
        return of(Arrays.asList(order));
    }

    public static Sort of(List<Order> order) {
        return new Sort(order);
    }

    /**
     * A null list counts as empty, so render never dereferences it.
     */
    public boolean isEmpty() {
        return Optional.ofNullable(order).map(List::isEmpty).orElse(true);
    }

    @Override
    public String render() {
        if (isEmpty()) return "";

        // Trailing whitespace is trimmed before encoding, and the whole clause, including the
        // leading "sort by", is encoded as one string.
        return UriEncoder.encode("sort by " + getOrder().stream()
                .map(o -> o.getProperty() + " " + o.getDirection().name().toLowerCase(Locale.US))
                .collect(Collectors.joining(", "))
                .trim()
        );
    }

    /**
     * A leading '+' or '-' is stripped and sets the direction, and anything else is ascending:
     * "-name" gives (name, DESC), "age" gives (age, ASC). An empty option throws from charAt(0).
     */
    private static Order parseOrder(String sortOption) {
        return switch(sortOption.charAt(0)) {
            case '+' -> Order.of(sortOption.substring(1), Direction.ASC);
            case '-' -> Order.of(sortOption.substring(1), Direction.DESC);
            default -> Order.of(sortOption, Direction.ASC);
        };
    }

    @Value
    @AllArgsConstructor(access = AccessLevel.PUBLIC)
    public static class Order {
        String property;
        Direction direction;

        public static Order of(String property, Direction direction) {
            return new Order(property, direction);
        }

        public static Order of(String property) {
            return of(property, Direction.ASC);
        }
    }

    public enum Direction {
        ASC, DESC
    }

}

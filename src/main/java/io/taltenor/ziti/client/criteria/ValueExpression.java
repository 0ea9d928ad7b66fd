package io.taltenor.ziti.client.criteria;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

/**
 * A literal in {@link Rendered} format: numbers and booleans as they are, null as null, anything
 * else as a double-quoted string.
 */
@RequiredArgsConstructor
@EqualsAndHashCode
@ToString
public class ValueExpression<T> implements Expression {
    @Getter
    private final T value;

    @Override
    public String render() {
        if (value == null) return "null";
        if (value instanceof Number || value instanceof Boolean) return value.toString();
        // The filter language reads a backslash as an escape and an inner quote as the string's
        // end, so both are escaped, the backslash first.
        return "\"" + value.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}

package io.taltenor.ziti.client.criteria;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

/**
 * A property name in {@link Rendered} format, as it stands
 */
@RequiredArgsConstructor
@EqualsAndHashCode
@ToString
public class PropertyExpression implements Expression {
    @Getter
    private final String property;

    @Override
    public String render() {
        return property;
    }
}

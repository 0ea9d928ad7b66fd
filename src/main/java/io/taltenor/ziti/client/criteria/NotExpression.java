package io.taltenor.ziti.client.criteria;

import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

/**
 * The negated form of a {@link Negateable} expression, as that expression renders it (for
 * example "!=" for "=", "not in" for "in").
 */
@RequiredArgsConstructor
@EqualsAndHashCode
@ToString
public class NotExpression<T extends Expression & Negateable> implements Expression {
    private final T expression;

    @Override
    public String render() {
        return expression.not().render();
    }
}

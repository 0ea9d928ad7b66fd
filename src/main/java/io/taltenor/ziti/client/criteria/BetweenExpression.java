/*
 * Renders a range test as "property between low and high", or as "property not between low and
 * high" after not() has been called. Each bound is an expression that renders itself.
 */
package io.taltenor.ziti.client.criteria;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

/**
 * "between" ternary operator in {@link Rendered} format
 */
@RequiredArgsConstructor
@EqualsAndHashCode
@ToString
public class BetweenExpression implements Expression, Negateable {
    @Getter(AccessLevel.PROTECTED)
    private final String property;
    @Getter(AccessLevel.PROTECTED)
    private final Expression lowerBound;
    @Getter(AccessLevel.PROTECTED)
    private final Expression upperBound;
    /**
     * Only not() sets this flag. Calling not() again leaves it true, so a second call does not
     * switch the expression back.
     */
    private boolean negative;

    @Override
    public Expression not() {
        this.negative=true;
        return this;
    }

    @Override
    public String render() {
        return this.getProperty() + (negative ? " not" : "") + " between " + this.getLowerBound().render() + " and " + this.getUpperBound().render();
    }
}

package io.taltenor.ziti.client.criteria;

import java.util.Locale;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

/**
 * Two expressions joined by and/or in {@link Rendered} format. The parentheses keep the nesting
 * that FilterBuilder builds, so where(a).and(b).or(c) means (a and b) or c.
 */
@RequiredArgsConstructor
@EqualsAndHashCode
@ToString
public class CompoundExpression implements Expression {
    @Getter
    private final BooleanOperator operator;
    @Getter(AccessLevel.PROTECTED)
    private final Expression left;
    @Getter(AccessLevel.PROTECTED)
    private final Expression right;

    @Override
    public String render() {
        return "(" + left.render() + " " + operator.name().toLowerCase(Locale.US) + " " + right.render() + ")";
    }

    public enum BooleanOperator {
        AND, OR
    }
}

/*
 * Renders a membership test as "property in [v1, v2]", or as "property not in [...]" after not().
 * Values are joined with ", ", and an empty collection renders as "[]".
 */
package io.taltenor.ziti.client.criteria;

import java.util.Collection;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@ToString
@EqualsAndHashCode
public class InExpression<T extends Comparable<?>> implements Expression, Negateable {

    @Getter(AccessLevel.PROTECTED)
    private final String property;
    @Getter(AccessLevel.PROTECTED)
    private final Collection<Expression> values;
    private boolean negative;

    public InExpression(String property, Collection<T> values) {
        this.property = property;
        // Elements that are already Expressions are kept and the others are wrapped in
        // ValueExpression, all collected into a new list. A null collection or a null element
        // throws NullPointerException.
        this.values = values.stream().map(t -> Expression.class.isAssignableFrom(t.getClass()) ? (Expression) t : new ValueExpression<>(t)).collect(Collectors.toList());
    }

    @Override
    public Expression not() {
        this.negative = true;
        return this;
    }

    @Override
    public String render() {
        return this.getProperty() + (negative ? " not" : "") + " in [" + this.getValues().stream().map(Rendered::render).collect(Collectors.joining(", ")) + "]";
    }
}

/*
 * Static factories that turn property names and values into expression trees, plus the and/or
 * contract for chaining them. A String property becomes a PropertyExpression. In the equality,
 * ordering and between factories, a Date or Instant becomes a TimeValueExpression, with a Date
 * converted through toInstant. Other values become a ValueExpression. Each comparison family ends
 * in an overload that takes two expressions and builds the ComparisonExpression. where() starts a
 * FilterBuilder, which holds the tree and renders it.
 */
package io.taltenor.ziti.client.criteria;

import java.time.Instant;
import java.util.Collection;
import java.util.Date;

import org.springframework.lang.Nullable;

/**
 * A composite of one or more {@link Expression}s.<p>Not immutable.  Fluent API.
 */
public interface Filter extends Rendered {

    // <editor-fold desc="WHERE clause">
    static FilterBuilder where(Expression expression) {
        // Starts a chain. Later and/or calls on the returned builder fold further expressions into
        // this one.
        return new FilterBuilder(expression);
    }
    Filter and(Expression expression);
    Filter or(Expression expression);
    // </editor-fold>

    // <editor-fold desc="LOGIC operators">
    static CompoundExpression and(Expression left, Expression right) {
        // Builds one AND node over exactly two operands. Longer chains come from nesting, for
        // example and(and(a, b), c).
        return new CompoundExpression(CompoundExpression.BooleanOperator.AND, left, right);
    }
    static CompoundExpression or(Expression left, Expression right) {
        return new CompoundExpression(CompoundExpression.BooleanOperator.OR, left, right);
    }
    /**
     * The type bound only accepts expressions that also implement Negateable. This method passes
     * the argument to a NotExpression rather than calling its not().
     */
    static <T extends Expression & Negateable> Expression not(@Nullable T expression) {
        return new NotExpression<>(expression);
    }
    // </editor-fold>

    // <editor-fold desc="EQUALITY operators">
    //<editor-fold desc="equal">
    static ComparisonExpression equal(String property, Date value) {
        // The Date is converted with toInstant, so a null Date throws NullPointerException before
        // any expression is built.
        return equal(new PropertyExpression(property), new TimeValueExpression(value.toInstant()));
    }
    static ComparisonExpression equal(String property, Instant value) {
        return equal(new PropertyExpression(property), new TimeValueExpression(value));
    }
    /**
     * Java picks overloads at compile time, so a Date or Instant whose static type is only Y ends
     * up here. The instanceof checks send it on to the time overloads, and the casts are what
     * select those overloads. Any other value, null included, is wrapped in a ValueExpression.
     */
    static <Y extends Comparable<?>> ComparisonExpression equal(String property, Y value) {
        if (value instanceof Date) return Filter.equal(property, (Date) value);
        if (value instanceof Instant) return Filter.equal(property, (Instant) value);
        return Filter.equal(new PropertyExpression(property), new ValueExpression<>(value));
    }
    static ComparisonExpression equal(String property, Expression value) {
        return Filter.equal(new PropertyExpression(property), value);
    }
    /**
     * The right operand is wrapped as a plain value, so a Date passed here does not become a
     * TimeValueExpression.
     */
    static <Y extends Comparable<?>> ComparisonExpression equal(Expression left, Y right) {
        return equal(left, new ValueExpression<>(right));
    }
    static ComparisonExpression equal(Expression left, Expression right) {
        return new ComparisonExpression(ComparisonExpression.ComparisonOperator.EQUAL, left, right);
    }
    //</editor-fold>

    //<editor-fold desc="contains">
    static <Y extends Comparable<?>> ComparisonExpression contains(String property, Y value) {
        return contains(property, new ValueExpression<>(value));
    }
    static ComparisonExpression contains(String property, Expression value) {
        return contains(new PropertyExpression(property), value);
    }
    static <Y extends Comparable<?>> ComparisonExpression contains(Expression left, Y right) {
        return contains(left, new ValueExpression<>(right));
    }
    static ComparisonExpression contains(Expression left, Expression right) {
        return new ComparisonExpression(ComparisonExpression.ComparisonOperator.CONTAINS, left, right);
    }
    //</editor-fold>

    //<editor-fold desc="not contains">
    static <Y extends Comparable<?>> ComparisonExpression notContains(String property, Y value) {
        return notContains(property, new ValueExpression<>(value));
    }
    static ComparisonExpression notContains(String property, Expression value) {
        return notContains(new PropertyExpression(property), value);
    }
    static <Y extends Comparable<?>> ComparisonExpression notContains(Expression left, Y right) {
        return notContains(left, new ValueExpression<>(right));
    }
    static ComparisonExpression notContains(Expression left, Expression right) {
        // Builds NOT_CONTAINS directly. The result renders the same as contains(...).not(): for
        // example, a left operand rendering "tags" gives "tags not contains ..." either way.
        return new ComparisonExpression(ComparisonExpression.ComparisonOperator.NOT_CONTAINS, left, right);
    }
    //</editor-fold>

    //<editor-fold desc="not equal">
    static ComparisonExpression notEqual(String property, Date value) {
        return notEqual(new PropertyExpression(property), new TimeValueExpression(value.toInstant()));
    }
    static ComparisonExpression notEqual(String property, Instant value) {
        return notEqual(new PropertyExpression(property), new TimeValueExpression(value));
    }
    static ComparisonExpression notEqual(Expression left, Expression right) {
        return new ComparisonExpression(ComparisonExpression.ComparisonOperator.NOT_EQUAL, left, right);
    }
    /**
     * Uses the same runtime rerouting of Date and Instant values as the generic equal overload.
     */
    static <Y extends Comparable<?>> ComparisonExpression notEqual(String property, Y value) {
        if (value instanceof Date) return Filter.notEqual(property, (Date) value);
        if (value instanceof Instant) return Filter.notEqual(property, (Instant) value);
        return Filter.notEqual(new PropertyExpression(property), new ValueExpression<>(value));
    }
    static <Y extends Comparable<?>> ComparisonExpression notEqual(Expression left, Y right) {
        return Filter.notEqual(left, new ValueExpression<>(right));
    }
    //</editor-fold>
    // </editor-fold>

    // <editor-fold desc="SORTING operators">
    //<editor-fold desc="greater than">
    static ComparisonExpression greaterThan(String property, Date value) {
        return greaterThan(new PropertyExpression(property), new TimeValueExpression(value.toInstant()));
    }
    static ComparisonExpression greaterThan(String property, Instant value) {
        return greaterThan(new PropertyExpression(property), new TimeValueExpression(value));
    }
    static <Y extends Comparable<?>> ComparisonExpression greaterThan(String property, Y value) {
        if (value instanceof Date) return Filter.greaterThan(property, (Date) value);
        if (value instanceof Instant) return Filter.greaterThan(property, (Instant) value);
        // The value is passed on still typed as Y, which selects greaterThan(Expression, Y), and
        // that overload wraps it in a ValueExpression.
        return Filter.greaterThan(new PropertyExpression(property), value);
    }
    static <Y extends Comparable<?>> ComparisonExpression greaterThan(Expression left, Y right) {
        return Filter.greaterThan(left, new ValueExpression<>(right));
    }
    static ComparisonExpression greaterThan(Expression left, Expression right) {
        return new ComparisonExpression(ComparisonExpression.ComparisonOperator.GREATER_THAN, left, right);
    }
    //</editor-fold>

    //<editor-fold desc="greater than or equal to">
    static ComparisonExpression greaterThanOrEqualTo(String property, Date value) {
        return greaterThanOrEqualTo(new PropertyExpression(property), new TimeValueExpression(value.toInstant()));
    }
    static ComparisonExpression greaterThanOrEqualTo(String property, Instant value) {
        return greaterThanOrEqualTo(new PropertyExpression(property), new TimeValueExpression(value));
    }
    static <Y extends Comparable<?>> ComparisonExpression greaterThanOrEqualTo(String property, Y value) {
        if (value instanceof Date) return Filter.greaterThanOrEqualTo(property, (Date) value);
        if (value instanceof Instant) return Filter.greaterThanOrEqualTo(property, (Instant) value);
        // Same fallback as greaterThan: the value, still typed as Y, goes through the (Expression,
        // Y) overload.
        return Filter.greaterThanOrEqualTo(new PropertyExpression(property), value);
    }
    static <Y extends Comparable<?>> ComparisonExpression greaterThanOrEqualTo(Expression left, Y right) {
        return Filter.greaterThanOrEqualTo(left, new ValueExpression<>(right));
    }
    static ComparisonExpression greaterThanOrEqualTo(Expression left, Expression right) {
        return new ComparisonExpression(ComparisonExpression.ComparisonOperator.GREATER_THAN_OR_EQUAL, left, right);
    }
    //</editor-fold>

    //<editor-fold desc="less than">
    static ComparisonExpression lessThan(String property, Date value) {
        return lessThan(new PropertyExpression(property), new TimeValueExpression(value.toInstant()));
    }
    static ComparisonExpression lessThan(String property, Instant value) {
        return lessThan(new PropertyExpression(property), new TimeValueExpression(value));
    }
    static <Y extends Comparable<?>> ComparisonExpression lessThan(String property, Y value) {
        if (value instanceof Date) return Filter.lessThan(property, (Date) value);
        if (value instanceof Instant) return Filter.lessThan(property, (Instant) value);
        // Same fallback as greaterThan: the value, still typed as Y, goes through the (Expression,
        // Y) overload.
        return Filter.lessThan(new PropertyExpression(property), value);
    }
    static <Y extends Comparable<?>> ComparisonExpression lessThan(Expression left, Y right) {
        return Filter.lessThan(left, new ValueExpression<>(right));
    }
    static ComparisonExpression lessThan(Expression left, Expression right) {
        return new ComparisonExpression(ComparisonExpression.ComparisonOperator.LESS_THAN, left, right);
    }
    //</editor-fold>

    //<editor-fold desc="less than or equal to">
    static ComparisonExpression lessThanOrEqualTo(String property, Date value) {
        return lessThanOrEqualTo(new PropertyExpression(property), new TimeValueExpression(value.toInstant()));
    }
    static ComparisonExpression lessThanOrEqualTo(String property, Instant value) {
        return lessThanOrEqualTo(new PropertyExpression(property), new TimeValueExpression(value));
    }
    static <Y extends Comparable<?>> ComparisonExpression lessThanOrEqualTo(String property, Y value) {
        if (value instanceof Date) return Filter.lessThanOrEqualTo(property, (Date) value);
        if (value instanceof Instant) return Filter.lessThanOrEqualTo(property, (Instant) value);
        return Filter.lessThanOrEqualTo(new PropertyExpression(property), value);
    }
    static ComparisonExpression lessThanOrEqualTo(Expression left, Expression right) {
        return new ComparisonExpression(ComparisonExpression.ComparisonOperator.LESS_THAN_OR_EQUAL, left, right);
    }
    static <Y extends Comparable<?>> ComparisonExpression lessThanOrEqualTo(Expression left, Y right) {
        // Builds the node directly instead of delegating. The result is the same as the
        // (Expression, Y) overloads of the other families produce.
        return new ComparisonExpression(ComparisonExpression.ComparisonOperator.LESS_THAN_OR_EQUAL, left, new ValueExpression<>(right));
    }
    //</editor-fold>

    static <Y extends Comparable<?>> BetweenExpression between(String property, Y lowerBound, Y upperBound) {
        // Both bounds must share a type. Only upperBound's runtime type is checked, and lowerBound
        // is cast to match it, so an Instant paired with a Long throws ClassCastException. The
        // casts also select the time overloads, which keeps this call from calling itself again.
        if (upperBound instanceof Instant) return between(property, (Instant)lowerBound, (Instant)upperBound);
        if (upperBound instanceof Date) return between(property, (Date)lowerBound, (Date)upperBound);
        return between(property, new ValueExpression<>(lowerBound), new ValueExpression<>(upperBound));
    }
    static BetweenExpression between(String property, Date lowerBound, Date upperBound) {
        // Both Dates become Instants, then TimeValueExpressions through the Instant overload. A
        // null bound throws NullPointerException.
        return between(property, lowerBound.toInstant(), upperBound.toInstant());
    }
    static BetweenExpression between(String property, Instant lowerBound, Instant upperBound) {
        return between(property, new TimeValueExpression(lowerBound), new TimeValueExpression(upperBound));
    }
    static BetweenExpression between(String property, Expression lowerBound, Expression upperBound) {
        // Nothing checks that lowerBound is below upperBound. The bounds are rendered in the order
        // given.
        return new BetweenExpression(property, lowerBound, upperBound);
    }
    // </editor-fold>

    // <editor-fold desc="OTHER operators">
    static <T extends Comparable<?>> InExpression<T> in(String property, Collection<T> values) {
        // The InExpression constructor keeps each element that is already an Expression and wraps
        // the rest in ValueExpression.
        return new InExpression<>(property, values);
    }
    // </editor-fold>
}

/*
 * Renders a binary comparison as "left op right", and each operand renders itself. Negation does
 * not wrap the text in anything. Instead, render() swaps the operator for its inverse, so a
 * negated LESS_THAN prints ">=". The operator field itself never changes, so getOperator() returns
 * the original operator even after not().
 */
package io.taltenor.ziti.client.criteria;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

/**
 * Boolean comparison operator in {@link Rendered} format
 */
@RequiredArgsConstructor
@EqualsAndHashCode
@ToString
public class ComparisonExpression implements Expression, Negateable {
    @Getter
    private final ComparisonOperator operator;
    @Getter(AccessLevel.PROTECTED)
    private final Expression left;
    @Getter(AccessLevel.PROTECTED)
    private final Expression right;
    /**
     * Only not() sets this flag. A second not() leaves it true, so negating twice does not bring
     * back the original operator.
     */
    private boolean negative;

    @Override
    public Expression not() {
        this.negative=true;
        return this;
    }

    @Override
    public String render() {
        // Example: left renders as a, right renders as 5, operator is LESS_THAN_OR_EQUAL and
        // negative is true. inverted() gives GREATER_THAN, so the output is "a > 5". A single
        // space sits on each side of the operator.
        return this.getLeft().render() + " " + (negative ? this.getOperator().inverted().rendered() : this.operator.rendered()) + " " + this.getRight().render();
    }

    /**
     * Each constant names its inverse and its text, and the inverses pair up in both directions,
     * so inverted().inverted() gives back the starting constant. LESS_THAN pairs with
     * GREATER_THAN_OR_EQUAL, and LESS_THAN_OR_EQUAL pairs with GREATER_THAN.
     */
    public enum ComparisonOperator {
        CONTAINS {
            @Override
            public ComparisonOperator inverted() {
                return NOT_CONTAINS;
            }

            @Override
            public String rendered() {
                return "contains";
            }
        },
        NOT_CONTAINS {
            @Override
            public ComparisonOperator inverted() {
                return CONTAINS;
            }

            @Override
            public String rendered() {
                return "not contains";
            }
        },
        EQUAL {
            @Override
            public ComparisonOperator inverted() {
                return NOT_EQUAL;
            }

            @Override
            public String rendered() {
                return "=";
            }
        },
        NOT_EQUAL {
            @Override
            public ComparisonOperator inverted() {
                return EQUAL;
            }

            @Override
            public String rendered() {
                return "!=";
            }
        },
        LESS_THAN {
            @Override
            public ComparisonOperator inverted() {
                return GREATER_THAN_OR_EQUAL;
            }

            @Override
            public String rendered() {
                return "<";
            }
        },
        LESS_THAN_OR_EQUAL {
            @Override
            public ComparisonOperator inverted() {
                return GREATER_THAN;
            }

            @Override
            public String rendered() {
                return "<=";
            }
        },
        GREATER_THAN {
            @Override
            public ComparisonOperator inverted() {
                return LESS_THAN_OR_EQUAL;
            }

            @Override
            public String rendered() {
                return ">";
            }
        },
        GREATER_THAN_OR_EQUAL {
            @Override
            public ComparisonOperator inverted() {
                return LESS_THAN;
            }

            @Override
            public String rendered() {
                return ">=";
            }
        };

        /**
         * render() uses this for negation, so any new constant must name an inverse whose own
         * inverse points back to it.
         */
        public abstract ComparisonOperator inverted();
        /**
         * Operator text placed between the two operands.
         */
        public abstract String rendered();
    }
}

/*
 * Gives expressions a natural order by comparing their rendered strings lexicographically, so
 * sorting follows render() output.
 */
package io.taltenor.ziti.client.criteria;

public interface Expression extends Comparable<Expression>, Rendered {
    /**
     * Sort parts in lexicographical order
     */
    @Override
    default int compareTo(Expression other) {
        return this.render().compareTo(other.render());
    }
}

package io.taltenor.ziti.client.criteria;

/**
 * FilterBuilder and Pagination URL-encode their output; the expression classes shown here return
 * plain text.
 */
public interface Rendered {
    /**
     * Return expression in portable format
     * @return populated portable format expression
     */
    String render();
}

package io.taltenor.ziti.client.criteria;

/**
 * FilterBuilder, Pagination and Sort URL-encode their output; the expression classes return plain
 * text.
 */
public interface Rendered {
    /**
     * Return expression in portable format
     * @return populated portable format expression
     */
    String render();
}

/*
 * Holds the filter built so far as one expression tree and renders it URL-encoded. Each and/or
 * call replaces the current tree with a compound node that has the old tree on its left. For
 * example, where(a).and(b).or(c) ends up as OR(AND(a, b), c).
 */
package io.taltenor.ziti.client.criteria;

import jakarta.validation.constraints.NotNull;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.util.Assert;
import org.yaml.snakeyaml.util.UriEncoder;

public class FilterBuilder implements Filter {
    private final List<Expression> expressions;
    private Expression last;

    public FilterBuilder(@NotNull Expression expression) {
        this.last = expression;
        this.expressions = new ArrayList<>();
        this.expressions.add(last);
    }

    @Override
    public Filter and(Expression expression) {
        // This can only fail if the constructor received null, because each and/or call stores a
        // new compound node that is never null.
        Assert.notNull(this.last, "Can't use <and> before adding an expression");
        this.expressions.remove(this.last);
        this.last = Filter.and(this.last, expression);
        this.expressions.add(this.last);
        return this;
    }

    @Override
    public Filter or(Expression expression) {
        Assert.notNull(this.last, "Can't use <or> before adding an expression");
        this.expressions.remove(this.last);
        this.last = Filter.or(this.last, expression);
        this.expressions.add(this.last);
        return this;
    }

    @Override
    public String render() {
        // After UriEncoder runs, any ';' or '&' still in the text is replaced with %3B or %26, so
        // neither can split the surrounding query string.
        return UriEncoder.encode(this.expressions.stream().map(Rendered::render).collect(Collectors.joining(" ")).trim()).replace(";", "%3B").replace("&", "%26");
    }

    @Override
    public String toString() {
        return this.render();
    }
}

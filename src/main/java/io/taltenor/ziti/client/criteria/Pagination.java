/*
 * Immutable skip/limit pair, rendered as a URL-encoded "skip N limit M". The with methods return
 * new instances rather than changing this one.
 */
package io.taltenor.ziti.client.criteria;

import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Value;

import org.yaml.snakeyaml.util.UriEncoder;

@Value @AllArgsConstructor(access = AccessLevel.PROTECTED)
public class Pagination implements Rendered {
    Integer offset;
    Integer limit;

    @Override
    public String render() {
        final StringBuilder params = new StringBuilder();
        // Null, zero and negative values are left out, so of() renders an empty string. Offset 20
        // with limit 10 gives "skip 20 limit 10" before encoding.
        Optional.ofNullable(offset)
                .filter(v -> v > 0)
                .ifPresent(v -> params.append("skip ").append(v).append(" "));

        Optional.ofNullable(limit)
                .filter(v -> v > 0)
                .ifPresent(v -> params.append("limit ").append(v).append(" "));

        return UriEncoder.encode(params.toString().trim());
    }

    public Pagination withOffset(Integer offset) {
        return Pagination.of(this.limit, offset);
    }

    public Pagination withLimit(Integer limit) {
        return Pagination.of(limit, this.offset);
    }

    public static Pagination of() {
        return Pagination.of(null, null);
    }

    public static Pagination of(Integer limit) {
        return Pagination.of(limit, null);
    }

    /**
     * The parameters run limit then offset, the reverse of the constructor's order, which is why
     * this call swaps them.
     */
    public static Pagination of(Integer limit, Integer offset) {
        return new Pagination(offset, limit);
    }
}

/*
 * Checks the text that Filter, Sort and Pagination produce. Single comparisons render as plain
 * text, while where/and/or, Sort and Pagination produce URI-encoded text, which decoded() turns
 * back into readable form. The cases cover quoting and escaping of strings, datetime(...) literals
 * for time values, negation, left-nested grouping and empty sort or page parts.
 */
package io.taltenor.ziti.client.criteria;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The controller's filter language as Filter, FilterBuilder, Sort and Pagination render it.
 */
class FilterLanguageTest {

    /**
     * A fixed instant keeps the expected datetime strings stable.
     */
    private static final Instant WHEN = Instant.parse("2024-03-01T10:15:30Z");

    private static String decoded(Rendered rendered) {
        // URLDecoder turns '+' into a space, so literal plus signs are escaped to %2B first to
        // survive decoding.
        return URLDecoder.decode(rendered.render().replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    @Test
    void comparisonsRenderPropertyOperatorAndLiteral() {
        // Strings are quoted, while numbers and booleans render bare.
        assertThat(Filter.equal("name", "web").render()).isEqualTo("name = \"web\"");
        assertThat(Filter.notEqual("cost", 5).render()).isEqualTo("cost != 5");
        assertThat(Filter.equal("isAdmin", true).render()).isEqualTo("isAdmin = true");
        // A double quote inside a string is escaped with a backslash, and a backslash is doubled,
        // so corp\finance becomes corp\\finance.
        assertThat(Filter.contains("name", "we\"b").render()).isEqualTo("name contains \"we\\\"b\"");
        assertThat(Filter.equal("name", "corp\\finance").render()).isEqualTo("name = \"corp\\\\finance\"");
        assertThat(Filter.notContains("name", "x").render()).isEqualTo("name not contains \"x\"");
        assertThat(Filter.greaterThan("cost", 1).render()).isEqualTo("cost > 1");
        assertThat(Filter.greaterThanOrEqualTo("cost", 1).render()).isEqualTo("cost >= 1");
        assertThat(Filter.lessThan("cost", 1).render()).isEqualTo("cost < 1");
        assertThat(Filter.lessThanOrEqualTo("cost", 1).render()).isEqualTo("cost <= 1");
        // The cast selects the String overload; a null value renders as bare null.
        assertThat(Filter.equal("externalId", (String) null).render()).isEqualTo("externalId = null");
    }

    @Test
    void datesAndInstantsRenderAsDatetimeWhereverTheyArrive() {
        assertThat(Filter.lessThan("createdAt", WHEN).render()).isEqualTo("createdAt < datetime(2024-03-01T10:15:30Z)");
        assertThat(Filter.equal("createdAt", Date.from(WHEN)).render()).isEqualTo("createdAt = datetime(2024-03-01T10:15:30Z)");
        // Even when statically typed as a Comparable, an Instant still renders as datetime, so the
        // choice follows the runtime type.
        Comparable<Instant> typedLoosely = WHEN;
        assertThat(Filter.greaterThan("updatedAt", typedLoosely).render()).isEqualTo("updatedAt > datetime(2024-03-01T10:15:30Z)");
        // between renders both bounds, here sixty seconds apart.
        assertThat(Filter.between("createdAt", WHEN, WHEN.plusSeconds(60)).render())
                .isEqualTo("createdAt between datetime(2024-03-01T10:15:30Z) and datetime(2024-03-01T10:16:30Z)");
    }

    @Test
    void negationInvertsOperatorsAndMarksInAndBetween() {
        // not flips the operator instead of wrapping it: < becomes >=, > becomes <=, and in,
        // between and contains gain a "not".
        assertThat(Filter.not(Filter.equal("name", "a")).render()).isEqualTo("name != \"a\"");
        assertThat(Filter.not(Filter.lessThan("cost", 3)).render()).isEqualTo("cost >= 3");
        assertThat(Filter.not(Filter.greaterThan("cost", 3)).render()).isEqualTo("cost <= 3");
        assertThat(Filter.not(Filter.contains("name", "a")).render()).isEqualTo("name not contains \"a\"");
        assertThat(Filter.not(Filter.in("name", List.of("a", "b"))).render()).isEqualTo("name not in [\"a\", \"b\"]");
        assertThat(Filter.not(Filter.between("cost", 1, 9)).render()).isEqualTo("cost not between 1 and 9");
        assertThat(Filter.in("cost", List.of(1, 2)).render()).isEqualTo("cost in [1, 2]");
    }

    @Test
    void andOrNestToTheLeftInParentheses() {
        // Each chained call wraps everything before it, giving ((a and b) or c).
        Filter filter = Filter.where(Filter.equal("a", 1)).and(Filter.equal("b", 2)).or(Filter.equal("c", 3));
        assertThat(decoded(filter)).isEqualTo("((a = 1 and b = 2) or c = 3)");
        // Passing Filter.or as the argument nests the grouping on the right instead.
        Filter grouped = Filter.where(Filter.equal("a", 1)).and(Filter.or(Filter.equal("b", 2), Filter.equal("c", 3)));
        assertThat(decoded(grouped)).isEqualTo("(a = 1 and (b = 2 or c = 3))");
    }

    @Test
    void filterSortAndPaginationAreUriEncoded() {
        Filter filter = Filter.where(Filter.in("name", List.of("a;b", "c&d", "e f")));
        String rendered = filter.render();
        // The encoded form contains no raw spaces, quotes, semicolons or ampersands that could
        // break the query string.
        assertThat(rendered).doesNotContain(" ", "\"", ";", "&");
        assertThat(decoded(filter)).isEqualTo("name in [\"a;b\", \"c&d\", \"e f\"]");

        // A "-" prefix sorts descending, and no prefix sorts ascending.
        assertThat(decoded(Sort.of("-name", "cost"))).isEqualTo("sort by name desc, cost asc");
        assertThat(Sort.of().render()).isEmpty();
        // Pagination.of takes the limit first and then the offset, yet renders skip before limit.
        assertThat(decoded(Pagination.of(10, 20))).isEqualTo("skip 20 limit 10");
        // A zero limit and a negative offset render nothing, as does an empty Sort.
        assertThat(Pagination.of(0, -1).render()).isEmpty();
        // withOffset produces a value equal to the two-argument form.
        assertThat(Pagination.of(10).withOffset(30)).isEqualTo(Pagination.of(10, 30));
    }
}

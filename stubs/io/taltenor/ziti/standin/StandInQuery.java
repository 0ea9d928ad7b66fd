// STAND-IN for the Ziti controller, written for this library's tests and example; not the controller itself.
package io.taltenor.ziti.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN, not the Ziti controller: reads the controller's filter language as this library renders
 * it (comparisons, in, between, and/or with parentheses, then sort by, skip and limit) and applies
 * it to the stand-in's records.
 */
final class StandInQuery {

    private static final Pattern TOKEN = Pattern.compile(
            "\\s*(?:(\"(?:[^\"\\\\]|\\\\.)*\")|datetime\\(([^)]*)\\)|(-?\\d+(?:\\.\\d+)?)|(!=|<=|>=|=|<|>|\\(|\\)|\\[|\\]|,)|([A-Za-z_][\\w.]*))");

    Predicate<JsonNode> where = node -> true;
    final List<Comparator<JsonNode>> sort = new ArrayList<>();
    Integer skip;
    Integer limit;

    private final List<Object> tokens = new ArrayList<>();
    private int position;

    /** Marks words and symbols apart from quoted strings, which are kept as literal values. */
    private record Word(String text) { }

    static StandInQuery parse(String text) {
        StandInQuery query = new StandInQuery();
        query.tokenize(text == null ? "" : text);
        if (!query.atEnd() && !query.peekIs("sort") && !query.peekIs("skip") && !query.peekIs("limit")) {
            query.where = query.orExpression();
        }
        if (query.accept("sort")) {
            query.expect("by");
            do {
                String field = query.word();
                boolean descending = query.accept("desc");
                if (!descending) query.accept("asc");
                Comparator<JsonNode> byField = (a, b) -> compare(a.get(field), b.get(field));
                query.sort.add(descending ? byField.reversed() : byField);
            } while (query.accept(","));
        }
        if (query.accept("skip")) query.skip = query.integer();
        if (query.accept("limit")) query.limit = query.integer();
        if (!query.atEnd()) throw new IllegalArgumentException("unexpected " + query.tokens.get(query.position));
        return query;
    }

    private void tokenize(String text) {
        Matcher matcher = TOKEN.matcher(text);
        int at = 0;
        while (at < text.length()) {
            if (text.substring(at).isBlank()) break;
            if (!matcher.find(at) || matcher.start() != at) throw new IllegalArgumentException("can't read at " + at);
            if (matcher.group(1) != null) {
                String quoted = matcher.group(1);
                tokens.add(quoted.substring(1, quoted.length() - 1).replaceAll("\\\\(.)", "$1"));
            } else if (matcher.group(2) != null) {
                tokens.add(Instant.parse(matcher.group(2).trim()));
            } else if (matcher.group(3) != null) {
                tokens.add(Double.valueOf(matcher.group(3)));
            } else {
                tokens.add(new Word(matcher.group(4) != null ? matcher.group(4) : matcher.group(5)));
            }
            at = matcher.end();
        }
    }

    private Predicate<JsonNode> orExpression() {
        Predicate<JsonNode> left = andExpression();
        while (accept("or")) left = left.or(andExpression());
        return left;
    }

    private Predicate<JsonNode> andExpression() {
        Predicate<JsonNode> left = term();
        while (accept("and")) left = left.and(term());
        return left;
    }

    private Predicate<JsonNode> term() {
        if (accept("(")) {
            Predicate<JsonNode> inner = orExpression();
            expect(")");
            return inner;
        }
        String field = word();
        boolean not = accept("not");
        Predicate<JsonNode> test;
        if (accept("in")) {
            expect("[");
            List<Object> values = new ArrayList<>();
            do values.add(value()); while (accept(","));
            expect("]");
            test = node -> values.stream().anyMatch(v -> compare(node.get(field), v) == 0);
        } else if (accept("between")) {
            Object low = value();
            expect("and");
            Object high = value();
            test = node -> compare(node.get(field), low) >= 0 && compare(node.get(field), high) < 0;
        } else if (accept("contains")) {
            Object value = value();
            test = node -> contains(node.get(field), value);
        } else {
            String operator = ((Word) tokens.get(position++)).text();
            Object value = value();
            test = switch (operator) {
                case "=" -> node -> compare(node.get(field), value) == 0;
                case "!=" -> node -> compare(node.get(field), value) != 0;
                case "<" -> node -> compare(node.get(field), value) < 0;
                case "<=" -> node -> compare(node.get(field), value) <= 0;
                case ">" -> node -> compare(node.get(field), value) > 0;
                case ">=" -> node -> compare(node.get(field), value) >= 0;
                default -> throw new IllegalArgumentException("unknown operator " + operator);
            };
        }
        return not ? test.negate() : test;
    }

    private static boolean contains(JsonNode field, Object value) {
        if (field == null || field.isNull()) return false;
        if (field.isArray()) {
            for (JsonNode element : field) if (compare(element, value) == 0) return true;
            return false;
        }
        return field.asText().contains(String.valueOf(value));
    }

    /** Orders a record's field against a literal or another record's field; null sorts first. */
    static int compare(JsonNode field, Object value) {
        boolean fieldMissing = field == null || field.isNull();
        if (value instanceof JsonNode other) {
            if (fieldMissing || other.isNull()) return Boolean.compare(!fieldMissing, !other.isNull());
            if (field.isNumber() && other.isNumber()) return Double.compare(field.asDouble(), other.asDouble());
            return field.asText().compareTo(other.asText());
        }
        if (fieldMissing || value == null) return Boolean.compare(!fieldMissing, value != null);
        if (value instanceof Double number) return Double.compare(field.asDouble(), number);
        if (value instanceof Boolean flag) return Boolean.compare(field.asBoolean(), flag);
        if (value instanceof Instant instant) return Instant.parse(field.asText()).compareTo(instant);
        return field.asText().compareTo((String) value);
    }

    /**
     * Filters and sorts only. Skip and limit are parsed into fields but not used here, whereas the
     * Ziti controller applies skip and limit to the records it lists.
     */
    List<ObjectNode> apply(List<ObjectNode> records) {
        List<ObjectNode> found = new ArrayList<>(records.stream().filter(where).toList());
        sort.stream().reduce(Comparator::thenComparing).ifPresent(found::sort);
        return found;
    }

    private Object value() {
        Object token = tokens.get(position++);
        if (token instanceof Word word) {
            return switch (word.text()) {
                case "true" -> Boolean.TRUE;
                case "false" -> Boolean.FALSE;
                case "null" -> null;
                default -> throw new IllegalArgumentException("not a value: " + word.text());
            };
        }
        return token;
    }

    private String word() {
        if (atEnd() || !(tokens.get(position) instanceof Word word)) throw new IllegalArgumentException("expected a name");
        position++;
        return word.text();
    }

    private int integer() {
        return ((Double) tokens.get(position++)).intValue();
    }

    private boolean atEnd() {
        return position >= tokens.size();
    }

    private boolean peekIs(String text) {
        return !atEnd() && tokens.get(position) instanceof Word word && word.text().equals(text);
    }

    private boolean accept(String symbol) {
        if (peekIs(symbol)) {
            position++;
            return true;
        }
        return false;
    }

    private void expect(String symbol) {
        if (!accept(symbol)) throw new IllegalArgumentException("expected " + symbol);
    }
}

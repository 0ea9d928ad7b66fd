package io.taltenor.ziti.client.criteria;

import java.time.Instant;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

/**
 * A point in time in {@link Rendered} format: datetime(ISO-8601 instant)
 */
@RequiredArgsConstructor
@EqualsAndHashCode
@ToString
public class TimeValueExpression implements Expression {
    @Getter
    private final Instant value;

    @Override
    public String render() {
        return "datetime(" + value + ")";
    }
}

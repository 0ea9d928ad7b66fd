/*
 * Records one failed request to the Ziti Controller: the HTTP method, URI, status, raw body and
 * parsed response, plus an optional caller object and message preface. Every constructor funnels
 * into the last one, which builds the exception message from these values and stores each one for
 * the Lombok getters.
 */
package io.taltenor.ziti.client;

import java.net.URI;

import lombok.Getter;

import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.util.StringUtils;

@Getter
public class ZitiRequestException extends ZitiException {

    private static final long serialVersionUID = 8828980226724685785L;

    private final String messagePreface;
    /**
     * Transient, so Java serialization skips it and it reads back as null after deserialization.
     */
    private final transient Object command;
    private final HttpMethod method;
    private final URI uri;
    private final HttpStatusCode status;
    private final String responseBody;
    /**
     * Also transient, for the same reason: only the raw body string survives serialization.
     */
    private final transient ApiResponse response;

    /**
     * The three shorter constructors accept only HttpStatus and default the preface to "" and the
     * command to null before delegating.
     */
    public ZitiRequestException(
        final HttpMethod method, final URI uri,
        final HttpStatus status, final String responseBody, final ApiResponse response) {
        this("", null, method, uri, status, responseBody, response);
    }

    public ZitiRequestException(
        final String messagePreface,
        final HttpMethod method, final URI uri,
        final HttpStatus status, final String responseBody, final ApiResponse response) {
        this(messagePreface, null, method, uri, status, responseBody, response);
    }

    public ZitiRequestException(
        final Object command, final HttpMethod method, final URI uri,
        final HttpStatus status, final String responseBody, final ApiResponse response) {
        this("", command, method, uri, status, responseBody, response);
    }

    public ZitiRequestException(
        final String messagePreface,
        final Object command, final HttpMethod method, final URI uri,
        final HttpStatusCode status, final String responseBody, final ApiResponse response) {
        // A preface is joined with one space only when StringUtils.hasText holds. For example,
        // "Login failed" gives "Login failed The Ziti Controller…", while a null, empty or
        // whitespace-only preface adds nothing.
        super("%sThe Ziti Controller reported an internal error status %s to a %s %s request, and returned a response body of: %s"
            .formatted(StringUtils.hasText(messagePreface) ? messagePreface + " " : "", status, method, uri, responseBody));
        this.messagePreface = messagePreface;
        this.command = command;
        this.method = method;
        this.uri = uri;
        this.status = status;
        this.responseBody = responseBody;
        this.response = response;
    }
}

/*
 * Gives this error a distinct type so callers can catch it apart from other request failures. It
 * adds no state, and the parent builds the message.
 */
package io.taltenor.ziti.client;

import java.net.URI;

import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatusCode;

public class ZitiNotAuthenticatedException extends ZitiRequestException {

    public ZitiNotAuthenticatedException(
        final String messagePreface,
        final Object command, final HttpMethod method, final URI uri,
        final HttpStatusCode status, final String responseBody, final ApiResponse response) {
        // Passes every argument through unchanged, so status, body and command stay readable
        // through the inherited getters.
        super(messagePreface, command, method, uri, status, responseBody, response);
    }

}

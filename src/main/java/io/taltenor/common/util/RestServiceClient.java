/*
 * Sends JSON requests through a RestTemplate whose error handler never fires, so every response,
 * 2xx or not, comes back to exchange as a ResponseEntity with a String body. Each verb method
 * funnels into exchange. It builds headers, serializes an optional Command and passes the raw
 * response to the hook. It then throws a status exception, returns null when the hook hushed an
 * error, or parses the body with the shared mapper into the requested type. Capture makes hooks
 * that store the response they see, and Command keeps request properties in insertion order with
 * secret names masked in its text form.
 */
package io.taltenor.common.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.ResponseErrorHandler;
import org.springframework.web.client.RestClientResponseException;
import org.springframework.web.client.RestTemplate;

/**
 * JSON over HTTP for the Ziti clients. Every response, whatever its status, is handed to the
 * caller's hook first; the hook decides whether an error status is thrown or hushed, so callers
 * can read error bodies through a {@link Capture}.
 */
@Slf4j
public class RestServiceClient {

    /**
     * One mapper for bodies sent and read: unknown properties ignored, java.time types as ISO-8601
     * text, constructor parameter names.
     */
    static final ObjectMapper OBJECT_MAPPER = Jackson2ObjectMapperBuilder.json()
            .featuresToDisable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .build();

    /**
     * Never reports an error, so error responses come back as ResponseEntity and the hook sees
     * them.
     */
    private static final ResponseErrorHandler NO_ERROR_HANDLER = new ResponseErrorHandler() {
        // Returning false means RestTemplate never calls handleError, so 4xx and 5xx responses
        // reach exchange instead of being thrown inside the template.
        @Override
        public boolean hasError(ClientHttpResponse response) {
            return false;
        }
    };

    @Getter
    private final RestTemplate restTemplate;

    /**
     * The supplier hands back the same request factory instance each time the template asks for
     * one.
     */
    public RestServiceClient(RestTemplateBuilder restTemplateBuilder, ClientHttpRequestFactory requestFactory) {
        this.restTemplate = restTemplateBuilder
                .requestFactory(() -> requestFactory)
                .errorHandler(NO_ERROR_HANDLER)
                .build();
    }

    public <T> T get(URI uri, Consumer<HttpHeaders> headers, ParameterizedTypeReference<T> type,
                     Predicate<ResponseEntity<String>> hook) {
        return exchange(HttpMethod.GET, null, uri, headers, type, hook);
    }

    public <T> T post(Command command, URI uri, Consumer<HttpHeaders> headers, ParameterizedTypeReference<T> type,
                      Predicate<ResponseEntity<String>> hook) {
        return exchange(HttpMethod.POST, command, uri, headers, type, hook);
    }

    public <T> T put(Command command, URI uri, Consumer<HttpHeaders> headers, ParameterizedTypeReference<T> type,
                     Predicate<ResponseEntity<String>> hook) {
        return exchange(HttpMethod.PUT, command, uri, headers, type, hook);
    }

    public <T> T patch(Command command, URI uri, Consumer<HttpHeaders> headers, ParameterizedTypeReference<T> type,
                       Predicate<ResponseEntity<String>> hook) {
        return exchange(HttpMethod.PATCH, command, uri, headers, type, hook);
    }

    public <T> T delete(Command command, URI uri, Consumer<HttpHeaders> headers, ParameterizedTypeReference<T> type,
                        Predicate<ResponseEntity<String>> hook) {
        return exchange(HttpMethod.DELETE, command, uri, headers, type, hook);
    }

    private <T> T exchange(HttpMethod method, Command command, URI uri, Consumer<HttpHeaders> headers,
                           ParameterizedTypeReference<T> type, Predicate<ResponseEntity<String>> hook) {
        // Content-Type is set before the caller's header consumer runs, so the consumer can
        // replace it or add headers on top.
        HttpHeaders httpHeaders = new HttpHeaders();
        if (command != null) {
            httpHeaders.setContentType(MediaType.APPLICATION_JSON);
        }
        if (headers != null) {
            headers.accept(httpHeaders);
        }
        // A null command sends no body. Otherwise the body is the command's JSON object, for
        // example {"name":"a"} after set("name", "a").
        HttpEntity<String> request = new HttpEntity<>(command == null ? null : command.toJson(), httpHeaders);
        // The command is logged through Command.toString, so secret values show as ****** in the
        // trace.
        log.trace("{} {} {}", method, uri, command);
        ResponseEntity<String> response = restTemplate.exchange(uri, method, request, String.class);
        // The hook runs on every response, 2xx included, so a Capture records successes too, but
        // its answer only matters when the status is not 2xx. For example, a hook that returns
        // true for 404 makes a missing entity come back as null instead of an
        // HttpClientErrorException.
        boolean hushed = hook != null && hook.test(response);
        if (!response.getStatusCode().is2xxSuccessful()) {
            if (hushed) {
                return null;
            }
            throw toException(method, uri, response);
        }
        try {
            // A 2xx with an empty or whitespace-only body, or a null type, yields null rather than
            // an error.
            return read(response.getBody(), type);
        } catch (IOException e) {
            throw new IllegalStateException("Unreadable response body from %s %s".formatted(method, uri), e);
        }
    }

    /**
     * Rebuilds the exception RestTemplate would normally throw. A 4xx goes to
     * HttpClientErrorException.create and a 5xx to HttpServerErrorException.create, which pick
     * status-specific subclasses such as NotFound for 404. Anything else, such as a 3xx, gets a
     * plain RestClientResponseException whose message names the method, URI and status.
     */
    private static RestClientResponseException toException(HttpMethod method, URI uri, ResponseEntity<String> response) {
        HttpStatusCode status = response.getStatusCode();
        // resolve gives null for a code Spring has no constant for, which leaves the status text
        // empty.
        HttpStatus known = HttpStatus.resolve(status.value());
        String statusText = known == null ? "" : known.getReasonPhrase();
        // The String body is turned back into UTF-8 bytes, so getResponseBodyAsString on the
        // exception returns the same text.
        byte[] body = response.getBody() == null ? null : response.getBody().getBytes(StandardCharsets.UTF_8);
        if (status.is4xxClientError()) {
            return HttpClientErrorException.create(status, statusText, response.getHeaders(), body, StandardCharsets.UTF_8);
        }
        if (status.is5xxServerError()) {
            return HttpServerErrorException.create(status, statusText, response.getHeaders(), body, StandardCharsets.UTF_8);
        }
        return new RestClientResponseException("%s %s answered %s".formatted(method, uri, status),
                status, statusText, response.getHeaders(), body, StandardCharsets.UTF_8);
    }

    /**
     * Blank covers null, empty and whitespace-only bodies, and all of them read as null. The
     * anonymous TypeReference overrides getType to hand Jackson the full generic type held by
     * Spring's ParameterizedTypeReference, so a type such as ApiListResponse<ZitiService> keeps
     * its element type.
     */
    static <T> T read(String body, ParameterizedTypeReference<T> type) throws IOException {
        if (type == null || StringUtils.isBlank(body)) {
            return null;
        }
        return OBJECT_MAPPER.readValue(body, new TypeReference<T>() {
            @Override
            public Type getType() {
                return type.getType();
            }
        });
    }

    /**
     * A request body: its properties are sent as one JSON object. Secrets are sent like any other
     * property but masked in toString, since commands end up in exceptions and logs.
     */
    public static class Command {

        /**
         * Insertion order is kept, so JSON keys appear in the order they were set. Setting an
         * existing name replaces its value but keeps its first position.
         */
        @Getter
        private final Map<String, Object> properties = new LinkedHashMap<>();

        /**
         * Only names are stored, so a name stays masked even after a later set call gives it a new
         * value.
         */
        private final Set<String> secrets = new HashSet<>();

        public static Command of() {
            return new Command();
        }

        /**
         * A Map is copied; any other object contributes its JSON properties, as its Jackson
         * annotations shape them.
         */
        public static Command of(Object source) {
            Command command = new Command();
            if (source instanceof Map<?, ?> map) {
                // Map keys pass through String.valueOf, so a null key becomes the text null, and
                // two keys with the same text leave only the later value.
                map.forEach((key, value) -> command.properties.put(String.valueOf(key), value));
            } else if (source != null) {
                // convertValue applies the object's Jackson annotations and the mapper's settings,
                // so the properties match what the object would serialize to.
                command.properties.putAll(OBJECT_MAPPER.convertValue(source, new TypeReference<Map<String, Object>>() {}));
            }
            return command;
        }

        public Command set(String name, Object value) {
            properties.put(name, value);
            return this;
        }

        public Command setSecret(String name, String value) {
            secrets.add(name);
            return set(name, value);
        }

        /**
         * The failure message embeds toString, so secrets stay masked in it.
         */
        String toJson() {
            try {
                return OBJECT_MAPPER.writeValueAsString(properties);
            } catch (JsonProcessingException e) {
                throw new IllegalArgumentException("Command can't be written as JSON: " + this, e);
            }
        }

        @Override
        public String toString() {
            // For example, set("name", "a").setSecret("password", "x") prints Command{name=a,
            // password=******}.
            return properties.entrySet().stream()
                    .map(e -> e.getKey() + "=" + (secrets.contains(e.getKey()) ? "******" : e.getValue()))
                    .collect(Collectors.joining(", ", "Command{", "}"));
        }
    }

    /**
     * Records the last response a hook saw, so callers can judge its status and read its body
     * after the call.
     */
    public static class Capture {

        @Getter
        private ResponseEntity<String> response;

        /**
         * The response is stored before hush is asked, so it is recorded even when exchange goes
         * on to throw. A Capture reused across calls keeps only the latest response.
         */
        public Predicate<ResponseEntity<String>> andHush(Predicate<ResponseEntity<String>> hush) {
            return r -> {
                this.response = r;
                return hush.test(r);
            };
        }

        /**
         * Records the response without hushing, so error statuses still throw, but the caller can
         * catch the exception and read the body from the Capture.
         */
        public Predicate<ResponseEntity<String>> noHush() {
            return andHush(r -> false);
        }

        /**
         * Reads whatever body was recorded, error bodies included, with the same rules as read:
         * null for no response, a blank body or a null type.
         */
        public <T> T getResponseAs(ParameterizedTypeReference<T> type) throws IOException {
            return read(response == null ? null : response.getBody(), type);
        }
    }
}

/*
 * Implements the cluster operations of ZitiApiClient as REST calls under baseUri: a GET for
 * list-members and POSTs for add-member, remove-member and transfer-leadership. Every request
 * takes its headers from the shared ZitiApiConnection when it runs, so the connection's session
 * must be set beforehand for an auth header to be added. Each call runs inside the circuit breaker
 * when one is given, otherwise directly; listing also retries through a RetryTemplate bean
 * resolved by name at construction. The response status is read from a Capture after the call,
 * non-2xx statuses become errors through ExceptionUtil, ZitiException passes through unchanged and
 * other exceptions are wrapped in IllegalStateException.
 */
package io.taltenor.ziti.client;

import io.github.resilience4j.circuitbreaker.CircuitBreaker;
import io.taltenor.common.util.RestServiceClient;
import io.taltenor.ziti.domain.cluster.ZitiMemberInfo;
import io.taltenor.ziti.util.BeanUtility;
import io.taltenor.ziti.util.ExceptionUtil;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.reflect.TypeUtils;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;
import org.springframework.retry.support.RetryTemplate;
import org.springframework.web.util.UriTemplate;

@Slf4j
public class ZitiClusterApiClient implements ZitiApiClient.ClusterApi {

    /**
     * Prefix for wrapped exception messages; the request URI is appended after it.
     */
    private static final String EXCEPTION_CALLING_ZITI = "Exception calling ziti api: ";

    @Getter private final RestServiceClient restServiceClient;

    @Getter private final CircuitBreaker circuitBreaker;

    @Getter final ZitiApiConnection connection;

    /**
     * Resolved once in the constructor by bean name and reused for every list-members call; the
     * POST operations do not retry.
     */
    private final RetryTemplate zitiFromCallRetryTemplate;
    private final String baseUri;

    public ZitiClusterApiClient(RestServiceClient restServiceClient,
                                CircuitBreaker circuitBreaker,
                                ZitiApiConnection connection,
                                String baseUri) {
        this.restServiceClient = restServiceClient;
        this.circuitBreaker = circuitBreaker;
        this.connection = connection;
        this.baseUri = baseUri;
        this.zitiFromCallRetryTemplate = BeanUtility.getBeanByName("zitiFromCallRetryTemplate", RetryTemplate.class);
    }

    @Override
    public List<ZitiMemberInfo> listMembers() {
        // Built as a Supplier so the same work can run under the circuit breaker or directly.
        Supplier<List<ZitiMemberInfo>> supplier =
                () -> {
                    // The template has no variables, so expand() only parses baseUri plus the
                    // fixed path.
                    URI uri = new UriTemplate(
                            baseUri + "/list-members")
                            .expand();
                    try {
                        RestServiceClient.Capture capture = new RestServiceClient.Capture();
                        // The retry template repeats the GET on failure; once attempts run out the
                        // recovery callback logs the count and throws an IllegalStateException
                        // wrapping the last failure.
                        ApiListValuesResponse<ZitiMemberInfo> response =
                                zitiFromCallRetryTemplate.execute(
                                        c ->
                                                getRestServiceClient()
                                                        .get(
                                                                uri,
                                                                connection.getHeaders(),
                                                                ParameterizedTypeReference.forType(
                                                                        TypeUtils.parameterize(
                                                                                ApiListValuesResponse.class,
                                                                                ZitiMemberInfo.class)),
                                                                capture.andHush(
                                                                        r ->
                                                                                !r.getStatusCode()
                                                                                        .is2xxSuccessful())),
                                        c -> {
                                            log.error(
                                                    "Unable to fetch ziti cluster list-members after {} attempts",
                                                    c.getRetryCount());
                                            throw new IllegalStateException(c.getLastThrowable());
                                        });

                        // The capture holds the last response seen, so a non-2xx status that did
                        // not throw during the call is turned into an error here.
                        if (!capture.getResponse().getStatusCode().is2xxSuccessful()) {
                            String message = "Unable to query cluster list-members.";
                            throw ExceptionUtil.throwOnError(
                                    message, null, HttpMethod.GET, uri, capture);
                        }
                        // A null response or one without data yields an empty list rather than
                        // null.
                        if (response != null && response.hasData()) {
                            return response.getData();
                        } else {
                            return List.of();
                        }
                    } catch (ZitiException e) {
                        // Errors raised inside the try, including the one built from a non-2xx
                        // status, also reach these handlers; a ZitiException is logged and
                        // rethrown unchanged.
                        log.warn(
                                "Exception finding list of ziti list-members: {}",
                                e.getMessage(),
                                e);
                        throw e;
                    } catch (Exception e) {
                        // Any other failure, including the IllegalStateException from the retry
                        // recovery, is wrapped once more with the request URI in the message.
                        log.warn(
                                "Exception finding list of ziti list-members: {}",
                                e.getMessage(),
                                e);
                        throw new IllegalStateException(
                                EXCEPTION_CALLING_ZITI + uri, e);
                    }
                };

        // With a breaker, failures are recorded by it and an open breaker rejects the call; with
        // none the supplier runs directly.
        return Optional.ofNullable(getCircuitBreaker())
                .map(
                        cb ->
                                cb.executeSupplier(supplier))
                .orElseGet(supplier);
    }

    @Override
    public void addMember(String address, boolean voter) {
        // Map.of throws NullPointerException on a null value, so a null address fails before any
        // request is sent.
        post(RestServiceClient.Command.of(Map.of("address", address, "isVoter", voter)),
                new UriTemplate(
                        baseUri + "/add-member")
                        .expand());
    }

    @Override
    public void removeMember(String id) {
        // A null id likewise fails in Map.of before the POST.
        post(RestServiceClient.Command.of(Map.of("id", id)),
                new UriTemplate(
                        baseUri + "/remove-member")
                        .expand());
    }

    @Override
    public void transferLeadership(String newLeaderId){
        post(RestServiceClient.Command.of(Map.of("newLeaderId", newLeaderId)),
                new UriTemplate(
                        baseUri + "/transfer-leadership")
                        .expand());
    }

    /**
     * Shared POST path for the mutating cluster calls; it returns Void only so the work fits a
     * Supplier, and the value on success is null.
     */
    protected Void post(RestServiceClient.Command command, URI uri) {
        Supplier<Void> supplier =
                () -> {
                    RestServiceClient.Capture capture = new RestServiceClient.Capture();
                    try {
                        // The body is read as a plain Object and discarded; only the captured
                        // status decides success.
                        getRestServiceClient()
                                .post(
                                        command,
                                        uri,
                                        connection.getHeaders(),
                                        new ParameterizedTypeReference<Object>() {},
                                        capture.andHush(
                                                r -> !r.getStatusCode().is2xxSuccessful()));

                    } catch (ZitiException exception) {
                        log.warn("Exception calling ziti: {}", exception.getMessage(), exception);
                        throw exception;
                    } catch (Exception exception) {
                        log.warn("Exception calling ziti: {}", exception.getMessage(), exception);
                        throw new IllegalStateException(EXCEPTION_CALLING_ZITI + uri, exception);
                    }
                    // Checked outside the try, so the error built below is not caught and
                    // rewrapped by the handlers above.
                    if (capture.getResponse().getStatusCode().is2xxSuccessful()) {
                        return null;
                    }

                    throw ExceptionUtil.throwOnError(
                            "Post failed.", command, HttpMethod.POST, uri, capture);
                };

        // The supplier's result is always null, so an Optional would run it a second time.
        return getCircuitBreaker() != null ? getCircuitBreaker().executeSupplier(supplier) : supplier.get();
    }
}

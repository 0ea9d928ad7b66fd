/*
 * Implements create, update, patch and delete over REST for one Ziti entity type. It builds on the
 * read client, which provides getById, getByName, the connection and the optional circuit breaker.
 * Each write runs in a supplier or runnable that the breaker executes when present, and a
 * successful write is followed by reading the entity back by id. When a request fails with an SSL
 * tag mismatch anywhere in its cause chain, it is not treated as failed. Instead a retry template
 * polls until the expected state appears: by name after create, by id after update or delete.
 * Other failures are rethrown as Ziti exceptions or wrapped with the request URI.
 */
package io.taltenor.ziti.client;

import io.github.resilience4j.circuitbreaker.CircuitBreaker;
import io.taltenor.common.util.RestServiceClient;
import io.taltenor.ziti.domain.Create;
import io.taltenor.ziti.domain.Patch;
import io.taltenor.ziti.domain.Update;
import io.taltenor.ziti.domain.ZitiEntity;
import io.taltenor.ziti.util.BeanUtility;
import io.taltenor.ziti.util.ExceptionUtil;

import java.lang.reflect.Type;
import java.net.URI;
import java.time.Duration;
import java.time.Instant;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.net.ssl.SSLException;

import lombok.extern.slf4j.Slf4j;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.retry.support.RetryTemplate;
import org.springframework.web.util.UriTemplate;

@Slf4j
public class StandardZitiEntityApiClient<E extends ZitiEntity> extends StandardZitiEntityReadApiClient<E> implements ZitiEntityApi<E> {


    /**
     * Built once and shared by every create POST; only the id inside the response data is used, to
     * fetch the full entity.
     */
    private static final ParameterizedTypeReference<ApiCreateResponse> CREATE_RESPONSE = new ParameterizedTypeReference<>() { };
    private static final String EXCEPTION_CALLING_ZITI = "Exception calling ziti api: ";
    /**
     * Appended to the service URI so that update, patch and delete each address a single entity by
     * its id.
     */
    private static final String ID_PARAM = "/{id}";

    /**
     * Retry templates looked up by bean name, used to wait for the expected entity state
     * after an SSL tag mismatch.
     */
    private final RetryTemplate createWaitRetryTemplate;
    private final RetryTemplate updateWaitRetryTemplate;
    private final RetryTemplate deleteWaitRetryTemplate;

    /**
     * createUri is the bare collection URI with no variables, while the three below are identical
     * id templates kept one per operation.
     */
    private final UriTemplate createUri;
    private final UriTemplate updateUri;
    private final UriTemplate patchUri;
    private final UriTemplate deleteUri;


    public StandardZitiEntityApiClient(Type type, ZitiServiceUriResolver zitiServiceUriResolver,
                                       String pathName, RestServiceClient restServiceClient,
                                       CircuitBreaker circuitBreaker, ZitiApiConnection connection,
                                       String... relationSourcePathNames) {
        super(type, zitiServiceUriResolver, pathName, restServiceClient, circuitBreaker, connection, relationSourcePathNames);

        // Resolved from getPathName() after super has run, so every URI here follows the path name
        // handed to the parent.
        String serviceUri = zitiServiceUriResolver.getServiceUri(getPathName());

        createUri = new UriTemplate(serviceUri);
        updateUri = new UriTemplate(serviceUri + ID_PARAM);
        patchUri = new UriTemplate(serviceUri + ID_PARAM);
        deleteUri = new UriTemplate(serviceUri + ID_PARAM);

        // Looked up by bean name at construction time. Their retry policies decide how often and
        // for how long the waits below poll.
        this.createWaitRetryTemplate = BeanUtility.getBeanByName("createWaitRetryTemplate", RetryTemplate.class);
        this.updateWaitRetryTemplate = BeanUtility.getBeanByName("updateWaitRetryTemplate", RetryTemplate.class);
        this.deleteWaitRetryTemplate = BeanUtility.getBeanByName("deleteWaitRetryTemplate", RetryTemplate.class);

    }


    @Override
    public E create(Create<E> create) {
        // createUri has no variables, so expand() takes none; the Create becomes the command body.
        return post(RestServiceClient.Command.of(create), createUri.expand());
    }


    /**
     * Posts the command and returns the created entity as read back by id. It returns null when a
     * 2xx answer lacks a body, data or id.
     */
    protected E post(RestServiceClient.Command command, URI uri) {
        // wrap the rest call in a Supplier, so we can wrap it with the circuit breaker then call it or not
        Supplier<E> supplier = () -> {

            ApiCreateResponse entity;
            RestServiceClient.Capture captureResponse = new RestServiceClient.Capture();
            try {
                entity = getRestServiceClient().post(command, uri, getConnection().getHeaders(), CREATE_RESPONSE,
                        captureResponse.andHush(r -> !r.getStatusCode().is2xxSuccessful()));
                if (captureResponse.getResponse().getStatusCode().is2xxSuccessful()) {
                    // A 2xx with no body, no data or no id yields null rather than an exception.
                    if (entity == null || entity.getData() == null || entity.getData().getId() ==null) {
                        return null;
                    }
                    else {
                        // The entity is fetched again by id so the caller gets the stored state,
                        // and a bare ZitiException is thrown if that read finds nothing.
                        return getById(entity.getData().getId()).orElseThrow(ZitiException::new);
                    }
                }

                // This throw sits inside the try, so it passes through the catch below and is
                // rethrown as is if it is a ZitiException, or wrapped otherwise.
                throw ExceptionUtil.throwOnError("Create %s failed.".formatted(getPathName()), command, HttpMethod.POST, uri, captureResponse);
            } catch(Exception e) {
                // on an SSL tag mismatch, wait for the entity to show up by name instead of failing
                if (isCausedBySslTagMismatch(e)) {
                    // The command's name property is the lookup key. The wait ends successfully
                    // once getByName returns any entity with that name.
                    Optional<E> wait = wait(WaitBy.Name, command.getProperties().get("name").toString(), Optional::isPresent,
                            createWaitRetryTemplate);

                    return wait.orElseThrow(() -> {
                        String preface = "Failed to get %s with name %s after requesting it be created.".formatted(getPathName(),
                                command.getProperties().get("name"));
                        throw ExceptionUtil.throwOnError(preface, command, HttpMethod.POST, uri, captureResponse);
                    });

                }
                // fall through to general exception handling...
                log.warn("Exception creating ziti {}: {}", getPathName(), e.getMessage(), e);
                if (e instanceof ZitiNotAuthenticatedException ) {
                    // set the connection to invalid since it's not authenticated
                    getConnection().invalidateZitiSession();
                    log.warn("Invalid session token during {}: {}", uri, e.getMessage(), e);
                }
                // Ziti exceptions, including one raised by throwOnError above, keep their type;
                // every other exception is wrapped with the URI.
                if (e instanceof ZitiException) {
                    throw e;
                }
                throw new IllegalStateException(EXCEPTION_CALLING_ZITI + uri, e);
            }
        };
        // if we have a circuit breaker, run the call with it, else just run it unadorned
        CircuitBreaker circuitBreaker = getCircuitBreaker();
        // executeSupplier can reject the call while the breaker is open, and it records any
        // exception from the supplier before rethrowing it.
        return circuitBreaker != null ? circuitBreaker.executeSupplier(supplier) : supplier.get();
    }

    @Override
    public E patch(String zitiId, Patch<E> patch) {
        // A null id is rejected before any request is sent, and the message names the URI
        // template.
        if (zitiId == null) {
            throw new IllegalStateException("null zitiId not permitted in call to " + patchUri);
        }
        // PATCH and PUT share the private update below, differing only in HTTP method and body
        // type.
        return update(RestServiceClient.Command.of(patch), HttpMethod.PATCH, patchUri.expand(zitiId), zitiId);
    }


    @Override
    public E update(String zitiId, Update<E> update) {
        if (zitiId == null) {
            throw new IllegalStateException("null zitiId not permitted in call to " + updateUri);
        }
        return update(RestServiceClient.Command.of(update), HttpMethod.PUT, updateUri.expand(zitiId), zitiId);
    }

    /**
     * Reads the entity's updatedAt, then sends PATCH or PUT. A 2xx returns the entity re-read by
     * id, and a non-2xx answer throws via throwOnError. An SSL tag mismatch starts a poll until
     * updatedAt moves past the earlier value.
     */
    private E update(RestServiceClient.Command command, HttpMethod patchOrPut, URI uri, String zitiId) {

        // Read outside the supplier and before the request, so it reflects the state before this
        // change. It is null when the entity is missing or has no updatedAt.
        Instant priorUpdatedAt = getById(zitiId)
                .map(ZitiEntity::getUpdatedAt)
                .orElse(null);

        // wrap the rest call in a Supplier, so we can wrap it with the circuit breaker then call it or not
        Supplier<E> supplier = () -> {

            RestServiceClient.Capture captureResponse = new RestServiceClient.Capture();
            try {
                if (patchOrPut == HttpMethod.PATCH) {
                    // The response type is null, so no body is read and the capture alone shows
                    // whether the request succeeded.
                    getRestServiceClient().patch(command, uri, getConnection().getHeaders(), null,
                            captureResponse.andHush(r -> !r.getStatusCode().is2xxSuccessful()));
                }
                else {
                    getRestServiceClient().put(command, uri, getConnection().getHeaders(), null,
                            captureResponse.andHush(r -> !r.getStatusCode().is2xxSuccessful()));
                }
            } catch (Exception e) {

                // on an SSL tag mismatch, wait for the entity to show an updatedAt later than before the request
                if (isCausedBySslTagMismatch(e)) {
                    Optional<E> wait = wait(
                            WaitBy.Id,
                            zitiId,
                            entity -> {
                                if (entity.isEmpty()) {
                                    return false;
                                }
                                if (priorUpdatedAt==null) {
                                    return true;
                                }
                                if (entity.get().getUpdatedAt() == null) {
                                    return false;
                                }
                                return entity.get().getUpdatedAt().isAfter(priorUpdatedAt);
                            },
                            updateWaitRetryTemplate
                    );

                    return wait.orElseThrow(() -> {
                        throw new IllegalStateException(
                                "Failed to get %s with zitiId %s after requesting it be updated."
                                        .formatted(getPathName(), zitiId));
                    });

                }

                log.warn("Exception updating ziti {}: {}", getPathName(), e.getMessage(), e);

                // Other exceptions are logged, then rethrown as is if they are Ziti exceptions, or
                // wrapped with the URI.
                if (e instanceof ZitiException) {
                    throw e;
                }
                throw new IllegalStateException(EXCEPTION_CALLING_ZITI + uri, e);
            }

            // Reached only when the request returned without an exception; on 2xx the entity is
            // read back by id, and an empty read throws ZitiException.
            if (captureResponse.getResponse().getStatusCode().is2xxSuccessful()) {
                return getById(zitiId).orElseThrow(ZitiException::new);
            }

            // This throw is outside the try, so its exception reaches the caller without the
            // wrapping above.
            throw ExceptionUtil.throwOnError("Update %s failed.".formatted(getPathName()), command, patchOrPut, uri, captureResponse);
        };
        // if we have a circuit breaker, run the call with it, else just run it unadorned
        return Optional.ofNullable(getCircuitBreaker())
                .map(cb -> cb.executeSupplier(supplier))
                .orElseGet(supplier);
    }

    @Override
    public void delete(String zitiId) {
        if (zitiId == null) {
            throw new IllegalStateException("null zitiId not permitted in call to " + deleteUri);
        }
        delete(deleteUri.expand(zitiId), zitiId);
    }


    /**
     * Sends DELETE and treats both a 2xx and a 404 as success, so deleting an entity that is
     * already gone does not fail.
     */
    protected void delete(URI uri, String zitiId) {

        // wrap the rest call in a Runnable so we can wrap it with the circuit breaker then call it or not
        Runnable runnable = () -> {
            RestServiceClient.Capture captureResponse = new RestServiceClient.Capture();
            try {
                getRestServiceClient().delete(null, uri, getConnection().getHeaders(), null,
                    captureResponse.andHush(r -> !r.getStatusCode().is2xxSuccessful()));

                if (!captureResponse.getResponse().getStatusCode().is2xxSuccessful()) {
                    if (!HttpStatus.NOT_FOUND.equals(captureResponse.getResponse().getStatusCode())) {
                        // This throw is inside the try, so the exception goes through the catch
                        // below and is rethrown or wrapped like any other.
                        throw ExceptionUtil.throwOnError("Delete %s failed.".formatted(getPathName()), null,
                                HttpMethod.DELETE, uri, captureResponse);
                    }
                }
            } catch (Exception e) {
                if (isCausedBySslTagMismatch(e)) {
                    // on an SSL tag mismatch, wait for the entity to be gone instead of failing
                    wait(WaitBy.Id, zitiId, Optional::isEmpty, deleteWaitRetryTemplate);
                } else {
                    log.warn("Exception deleting ziti {}: {}", getPathName(), e.getMessage(), e);
                    if (e instanceof ZitiException) {
                        throw e;
                    }
                    throw new IllegalStateException(EXCEPTION_CALLING_ZITI + uri, e);
                }

            }
        };
        // if we have a circuit breaker, run the call with it, else just run it unadorned
        Optional.ofNullable(getCircuitBreaker())
                .ifPresentOrElse(cb -> cb.executeRunnable(runnable), runnable);
    }



    /**
     * Walks the cause chain recursively and returns false once it reaches the end. It matches an
     * SSLException whose message contains "tag mismatch" in any letter case, so a wrapper whose
     * cause's cause is such an exception still counts.
     */
    private boolean isCausedBySslTagMismatch(final Throwable throwable) {
        if (throwable == null) return false;
        if ((throwable instanceof SSLException sslException) &&
                sslException.getMessage().toLowerCase().contains("tag mismatch")) {
            return true;
        }
        return isCausedBySslTagMismatch(throwable.getCause());
    }

    /**
     * Selects whether wait reads the entity with getById or with getByName.
     */
    private enum WaitBy {
        Id,
        Name
    }
    /**
     * Polls with the given retry template until the predicate accepts the read result, then
     * returns that result. When the template's attempts run out, the recovery callback throws an
     * IllegalStateException naming the key, so a non-matching result is never returned.
     */
    private Optional<E> wait(
            final WaitBy waitBy,
            final String key,
            final Predicate<Optional<E>> matching,
            final RetryTemplate retryTemplate) {

        // The start time only feeds the elapsed time shown in the debug logs.
        long start = System.currentTimeMillis();

        return retryTemplate.execute(c -> {

            // An exception from the read itself also reaches the retry template, which handles it
            // like a mismatch according to its own policy.
            Optional<E> entity = (waitBy == WaitBy.Id ? getById(key) : getByName(key));

            if (matching.test(entity)) {
                log.debug("""
                        'Waiting' to match ziti entity with {} {} has completed with a successful match after {}.
                        matched Optional<entity>: {}""",
                        waitBy,
                        key,
                        format(Duration.ofMillis(System.currentTimeMillis() - start)),
                        entity
                );
                return entity;
            } else {
                RuntimeException re = new RuntimeException("Current ziti entity %s %s does not match the condition expected by calling code."
                                .formatted(waitBy, key));
                log.debug("""
                        'Waiting' to match ziti entity with {} {} received a result, but it failed to match (after {}.)  WILL RETRY if there's remaining TTL in this wait methods retry template.  Will throw attached exception if this was the final attempt.
                        failed match Optional<entity>: {}""",
                        waitBy,
                        key,
                        format(Duration.ofMillis(System.currentTimeMillis() - start)),
                        entity,
                        re
                );
                // Throwing is what makes the template try again; returning here would end the wait
                // with a non-matching value.
                throw re;

            }
        },
           c -> {
                // Runs after the template's last failed attempt and replaces the final mismatch
                // exception with this IllegalStateException.
                throw new IllegalStateException(
                    "Exhausted TTL waiting to get ziti entity with %s %s"
                        .formatted(waitBy, key)
                );
           }
        );
    }

    // formats a duration such as PT1H2M3.5S as "1h 2m 3.5s"
    private static String format(Duration duration) {
        // Strips the leading "PT". For example, PT0.25S becomes "0.25S", where the only unit is at
        // the end, so the lookahead adds no space and the result is "0.25s".
        String hms = duration.toString().substring(2);
        return hms.replaceAll("(\\d[HMS])(?!$)", "$1 ").toLowerCase();
    }

}

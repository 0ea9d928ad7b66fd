/*
 * Reads one type of Ziti entity over REST. The constructor resolves the base service URI once and
 * builds fixed templates for find, get-by-id and each relation path. Each read then issues GETs
 * through its own named retry template, optionally wrapped in the circuit breaker. The REST client
 * records the response into a capture instead of failing on non-2xx statuses, so each method
 * checks the captured status itself and turns failures into exceptions. The paged reads keep
 * advancing the offset until the response metadata reports no next page, collecting each entity
 * after it passes through postProcess.
 */
package io.taltenor.ziti.client;

import io.github.resilience4j.circuitbreaker.CircuitBreaker;
import io.taltenor.common.util.RestServiceClient;
import io.taltenor.ziti.client.criteria.Filter;
import io.taltenor.ziti.client.criteria.Pagination;
import io.taltenor.ziti.client.criteria.Sort;
import io.taltenor.ziti.domain.ZitiEntity;
import io.taltenor.ziti.util.BeanUtility;
import io.taltenor.ziti.util.ExceptionUtil;

import java.lang.reflect.Type;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.reflect.TypeUtils;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.retry.support.RetryTemplate;
import org.springframework.web.util.UriTemplate;

@Slf4j
public class StandardZitiEntityReadApiClient<E extends ZitiEntity> implements ZitiEntityReadApi<E> {

    /**
     * Page size used when the caller gives none, and the ceiling applied to caller limits in
     * find(filter, pagination, sort). Relation reads in from() always use it as their limit.
     */
    private static final int DEFAULT_LIMIT = 500;
    private static final String EXCEPTION_CALLING_ZITI = "Exception calling ziti api: ";
    /**
     * The already-encoded space that separates the filter, sort and pagination clauses inside the
     * single filter query value. It is appended raw, so URI.create keeps it as an escape rather
     * than seeing a literal space.
     */
    private static final String SPACE = "%20";
    /**
     * Runtime type of E. asListOfType and asType combine it with the response wrapper classes so
     * the JSON body deserializes into the concrete entity type despite erasure.
     */
    private final Type type;
    @Getter
    private final RestServiceClient restServiceClient;
    @Getter
    private final CircuitBreaker circuitBreaker;
    @Getter
    final ZitiApiConnection connection;
    @Getter
    private final String pathName;
    /**
     * Base URI followed by "?". It is never expanded: buildFindUri only reads its string form and
     * appends "filter=..." directly after it.
     */
    private final UriTemplate findUri;
    private final UriTemplate getUri;
    /**
     * Maps a source path name to "<source
     * base>/{fromId}/<pathName>?limit={limit}&offset={offset}". The map is empty when no source
     * names are given, so from() then rejects every source.
     */
    private final Map<String, UriTemplate> relationUris;
    /**
     * Each kind of call has its own retry template, fetched by bean name once in the constructor
     * and shared by every call of that kind.
     */
    private final RetryTemplate zitiFindAllCallRetryTemplate;
    private final RetryTemplate zitiFindCallRetryTemplate;
    private final RetryTemplate zitiGetByIdCallRetryTemplate;
    private final RetryTemplate zitiFromCallRetryTemplate;

    /**
     * Example: if the resolver maps "identities" to ".../identities", getUri expands id "abc" to
     * ".../identities/abc". Duplicate relation source names make Collectors.toMap throw
     * IllegalStateException here.
     */
    public StandardZitiEntityReadApiClient(final Type type,
            final ZitiServiceUriResolver zitiServiceUriResolver, final String pathName,
            final RestServiceClient restServiceClient, final CircuitBreaker circuitBreaker,
            final ZitiApiConnection connection, final String... relationSourcePathNames) {
        this.type = type;
        this.restServiceClient = restServiceClient;
        this.circuitBreaker = circuitBreaker;
        this.pathName = pathName;
        this.connection = connection;

        final String base = zitiServiceUriResolver.getServiceUri(pathName);
        this.findUri = new UriTemplate(base + "?");
        this.getUri = new UriTemplate(base + "/{id}");

        if (relationSourcePathNames == null || relationSourcePathNames.length == 0) {
            this.relationUris = Collections.emptyMap();
        } else {
            this.relationUris = Arrays.stream(relationSourcePathNames)
                    .collect(Collectors.toMap(Function.identity(), sourcePathName -> {
                        final String uriTemplate = zitiServiceUriResolver.getServiceUri(sourcePathName) + "/{fromId}/"
                                + pathName
                                + "?limit={limit}&offset={offset}";
                        return new UriTemplate(uriTemplate);
                    }));
        }

        zitiFindAllCallRetryTemplate = BeanUtility.getBeanByName("zitiFindAllCallRetryTemplate", RetryTemplate.class);
        zitiFindCallRetryTemplate = BeanUtility.getBeanByName("zitiFindCallRetryTemplate", RetryTemplate.class);
        zitiGetByIdCallRetryTemplate = BeanUtility.getBeanByName("zitiGetByIdCallRetryTemplate", RetryTemplate.class);
        zitiFromCallRetryTemplate = BeanUtility.getBeanByName("zitiFromCallRetryTemplate", RetryTemplate.class);
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public boolean isSupported(ZitiFeature feature) {
        // True when the connection version is at or above introducedAt, and the feature either has
        // no removedAt (null) or the version is still below it. Example: a feature introduced at
        // 1.0 and removed at 2.0 is supported at 1.5 but not at 2.0.
        return connection.getVersion().isGreaterThanOrEqualTo(feature.getIntroducedAt()) &&
                (feature.getRemovedAt() == null || connection.getVersion().isLowerThan(feature.getRemovedAt()));
    }

    @Override
    public List<E> find() {
        // A null filter renders no filter clause, so this pages through every entity 500 at a
        // time.
        return find(null);
    }

    @Override
    public List<E> find(Filter filter) {
        // Goes through findAll, so every page is fetched, not only the first 500.
        return findAll(filter, Pagination.of(DEFAULT_LIMIT), null);
    }

    @Override
    public List<E> find(final Filter filter, final Sort sort) {
        return findAll(filter, Pagination.of(DEFAULT_LIMIT), sort);
    }

    @Override
    public List<E> find(final Filter filter, final Pagination pagination, final Sort sort) {
        // Example: a limit of 1000 becomes 500. A null pagination or a null limit becomes 500,
        // while the caller's offset is kept.
        final Integer limit = Optional.ofNullable(pagination)
                .map(Pagination::getLimit)
                .map(l -> Math.min(l, DEFAULT_LIMIT))
                .orElse(DEFAULT_LIMIT);

        // findAll keeps requesting pages while the server reports more. The result therefore holds
        // every entity from the given offset onward, fetched limit at a time.
        return findAll(filter,
                pagination != null ? Pagination.of(limit, pagination.getOffset()) : Pagination.of(limit), sort);
    }

    /**
     * The result list lives outside the runnable because CircuitBreaker.executeRunnable returns
     * nothing. If any page fails, the exception propagates and the caller never receives the
     * entities gathered so far.
     */
    private List<E> findAll(final Filter filter, final Pagination initPagination, final Sort sort) {
        final List<E> result = new ArrayList<>();
        final Runnable runnable = () -> {
            var pagination = initPagination;
            URI lastUri = null;
            try {
                // prime the pump for subsequent iterations
                ApiListResponse<E> response = null;
                // The null response forces the first request. After that, the loop runs again only
                // while the returned page metadata says there is a next page.
                while (response == null || response.getMeta().getPagination().hasNextPage()) {
                    final URI currentUri = buildFindUri(findUri, filter, pagination, sort);
                    // Kept outside the loop so the generic catch can name the URI that was being
                    // requested when the failure happened.
                    lastUri = currentUri;
                    // A fresh capture for each page, so the status check below reads this page's
                    // response and not an earlier one.
                    final RestServiceClient.Capture capture = new RestServiceClient.Capture();
                    // The second lambda is the recovery callback, run once retries are exhausted.
                    // It rethrows a ZitiException unchanged so the catches below can classify it,
                    // and wraps any other throwable.
                    response = zitiFindAllCallRetryTemplate.execute(
                            c -> restServiceClient.get(currentUri, connection.getHeaders(),
                                    asListOfType(), capture.andHush(r -> !r.getStatusCode().is2xxSuccessful())),
                            c -> {
                                log.error("Unable to fetch ziti {} after {} attempts", pathName, c.getRetryCount());
                                if (c.getLastThrowable() instanceof ZitiException zitiException) {
                                    throw zitiException;
                                } else {
                                    throw new IllegalStateException(c.getLastThrowable());
                                }
                            });
                    // The status is read from the capture because non-2xx responses are recorded
                    // there rather than failing the call. ExceptionUtil builds the error from the
                    // message, the URI and the captured response.
                    if (!capture.getResponse().getStatusCode().is2xxSuccessful()) {
                        final String message = String.format("Find %s by filter '%s' with pagination %s failed.",
                                pathName, filter, pagination);
                        throw ExceptionUtil.throwOnError(
                                message, null, HttpMethod.GET, currentUri, capture);
                    }

                    if (response != null && response.getData() != null && !response.getData().isEmpty()) {
                        result.addAll(response.getData().stream().map(this::postProcess).toList());
                        // The next offset is the server-reported offset plus the limit. Example:
                        // with limit 500, offset 0 leads to 500 and then 1000.
                        pagination = pagination.withOffset(
                                response.getMeta().getPagination().getOffset() + pagination.getLimit());
                    }
                }
            } catch (final ZitiNotAuthenticatedException e) {
                // On an authentication failure, the connection's Ziti session is invalidated
                // before the same exception is rethrown.
                getConnection().invalidateZitiSession();
                log.warn("Invalid session token during findAll: {}", e.getMessage(), e);
                throw e;
            } catch (final ZitiException e) {
                log.warn("Exception finding list of ziti {}: {}", pathName, e.getMessage(), e);
                throw e;
            } catch (Exception e) {
                log.warn("Exception finding list of ziti {}: {}", pathName, e.getMessage(), e);
                // lastUri is still null if the failure happened before the first URI was built.
                throw new IllegalStateException(EXCEPTION_CALLING_ZITI + lastUri, e);
            }
        };
        // Without a circuit breaker the runnable runs directly on the calling thread.
        Optional.ofNullable(getCircuitBreaker()).ifPresentOrElse(cb -> cb.executeRunnable(runnable), runnable);
        return result;
    }

    /**
     * Unlike the other overloads, this takes sort before pagination. It fetches exactly one page,
     * applies no cap to the limit, and defaults to a limit of 500 when pagination is null. A
     * successful response with no data yields an immutable empty list.
     */
    @Override
    public List<E> find(final Filter filter, final Sort sort, final Pagination pagination) {
        final Supplier<List<E>> supplier = () -> {
            final Pagination currentPagination = pagination != null ? pagination : Pagination.of(DEFAULT_LIMIT);
            final URI uri = buildFindUri(findUri, filter, currentPagination, sort);
            final RestServiceClient.Capture capture = new RestServiceClient.Capture();
            final ApiListResponse<E> response;
            try {
                response = zitiFindCallRetryTemplate.execute(
                        c -> restServiceClient.get(uri, connection.getHeaders(),
                                asListOfType(), capture.andHush(r -> !r.getStatusCode().is2xxSuccessful())),
                        c -> {
                            log.error("Unable to fetch ziti {} after {} attempts", pathName, c.getRetryCount());
                            if (c.getLastThrowable() instanceof ZitiException zitiException) {
                                throw zitiException;
                            }
                            throw new IllegalStateException(c.getLastThrowable());
                        });
                if (capture.getResponse().getStatusCode().is2xxSuccessful()) {
                    if (response == null || response.getData() == null || response.getData().isEmpty()) {
                        return List.of();
                    } else {
                        return response.getData().stream().map(this::postProcess).collect(Collectors.toList());
                    }
                } else {
                    final String message = String.format("Find %s by filter '%s' with pagination %s failed.",
                            pathName, filter, currentPagination);
                    throw ExceptionUtil.throwOnError(
                            message, null, HttpMethod.GET, uri, capture);
                }
            } catch (final ZitiNotAuthenticatedException e) {
                getConnection().invalidateZitiSession();
                log.warn("Invalid session token during find: {}", e.getMessage(), e);
                throw e;
            } catch (final ZitiException e) {
                log.warn("Exception finding list of ziti {}: {}", pathName, e.getMessage(), e);
                throw e;
            } catch (Exception e) {
                log.warn("Exception finding list of ziti {}: {}", pathName, e.getMessage(), e);
                throw new IllegalStateException(EXCEPTION_CALLING_ZITI + uri, e);
            }
        };
        return Optional.ofNullable(getCircuitBreaker())
                .map(cb -> cb.<List<E>>executeSupplier(supplier))
                .orElseGet(supplier);
    }

    /**
     * Appends clauses to the template's string form. Example: a filter rendering X, a sort
     * rendering Y and pagination rendering P give "base?filter=X%20Y%20P". With no filter, no sort
     * and empty pagination, the result is "base?filter=". Pagination must be non-null because
     * render is always called on it, and URI.create throws IllegalArgumentException if a rendered
     * clause holds characters that are illegal in a URI.
     */
    protected static URI buildFindUri(UriTemplate uri, Filter filter, Pagination pagination, Sort sort) {
        final StringBuilder uriBuilder = new StringBuilder(uri.toString());
        uriBuilder.append("filter=");
        if (filter != null) {
            uriBuilder.append(filter.render()).append(SPACE);
        }
        if (sort != null) {
            uriBuilder.append(sort.render()).append(SPACE);

        }
        uriBuilder.append(pagination.render());
        final String result = uriBuilder.toString();
        // If pagination renders nothing, the string ends with "%20", which is dropped so the query
        // has no trailing separator.
        if (result.endsWith(SPACE)) {
            return URI.create(result.substring(0, result.length() - SPACE.length()));
        } else {
            return URI.create(result);
        }
    }

    @Override
    public Optional<E> getById(final String zitiId) {
        // A null id is rejected before any request is made and outside the circuit breaker.
        if (zitiId == null) {
            throw new IllegalStateException("null zitiId not permitted in call to " + getUri);
        }
        // Expanding the template encodes the id as a path segment.
        final URI uri = getUri.expand(zitiId);
        // A single capture is shared by all retry attempts, so the status check reads whatever the
        // last attempt recorded.
        final RestServiceClient.Capture capture = new RestServiceClient.Capture();
        final Supplier<Optional<E>> supplier = () -> {
            ApiObjectResponse<E> response;
            try {
                response = zitiGetByIdCallRetryTemplate.execute(
                        c -> restServiceClient.get(uri, connection.getHeaders(),
                                asType(), capture.andHush(r -> !r.getStatusCode().is2xxSuccessful())),
                        c -> {
                            log.error("Unable to fetch ziti {} after {} attempts", pathName, c.getRetryCount());
                            if (c.getLastThrowable() instanceof ZitiException zitiException) {
                                throw zitiException;
                            }
                            throw new IllegalStateException(c.getLastThrowable());
                        });
                // A 404 means the entity does not exist and yields an empty Optional. A 2xx
                // response without data also yields an empty Optional, and every other status
                // raises an error.
                if (capture.getResponse().getStatusCode() == HttpStatus.NOT_FOUND) {
                    return Optional.empty();
                } else if (capture.getResponse().getStatusCode().is2xxSuccessful()) {
                    if (response == null || response.getData() == null) {
                        return Optional.empty();
                    } else {
                        return Optional.of(postProcess(response.getData()));
                    }
                } else {
                    throw ExceptionUtil.throwOnError(
                            String.format("Get %s by ziti id %s failed.", pathName, zitiId), null, HttpMethod.GET, uri, capture);
                }
            } catch (final ZitiNotAuthenticatedException e) {
                getConnection().invalidateZitiSession();
                log.warn("Invalid session token during getById: {}", e.getMessage(), e);
                throw e;
            } catch (final ZitiException e) {
                log.warn("Exception getting a ziti {}: {}", pathName, e.getMessage(), e);
                throw e;
            } catch (Exception e) {
                log.warn("Exception getting a ziti {}: {}", pathName, e.getMessage(), e);
                throw new IllegalStateException(EXCEPTION_CALLING_ZITI + uri, e);
            }
        };
        return Optional.ofNullable(getCircuitBreaker())
                .map(cb -> cb.<Optional<E>>executeSupplier(supplier))
                .orElseGet(supplier);
    }

    @Override
    public Optional<E> getByName(String name) {
        // Uses the paging find, so all matching pages are read before uniqueness is checked. Zero
        // matches give an empty Optional, and two or more throw IllegalStateException.
        final List<E> results = find(Filter.where(Filter.equal("name", name)));
        if (results == null || results.isEmpty()) {
            return Optional.empty();
        }
        if (results.size() > 1) {
            throw new IllegalStateException(
                    "Find by supposedly unique ziti name returned more than one result. Name: " + name);
        }
        return Optional.of(results.get(0));
    }

    @Override
    public List<E> from(final String sourcePathName, final String sourceZitiId) {
        // Both checks run before the circuit breaker. For an unknown source, this message shows
        // "null" where the template would be.
        if (sourceZitiId == null) {
            throw new IllegalStateException("null fromId not permitted in call to " + relationUris.get(sourcePathName));
        }
        if (relationUris.get(sourcePathName) == null) {
            throw new IllegalStateException(
                    String.format("No such relation from %s to %s", sourcePathName, pathName));
        }
        final Supplier<List<E>> supplier = () -> {
            var offset = 0;
            final List<E> result = new ArrayList<>();
            URI lastUri = null;
            try {
                ApiListResponse<E> response = null;
                do {
                    // The check sits at the top of the loop, so a page without a next page ends it
                    // with everything accumulated so far.
                    if (response != null && !response.getMeta().getPagination().hasNextPage()) {
                        return result;
                    }
                    // Arguments follow the template's variable order: fromId, then limit (always
                    // 500), then offset.
                    final URI currentUri = relationUris.get(sourcePathName).expand(sourceZitiId, DEFAULT_LIMIT, offset);
                    lastUri = currentUri;
                    final RestServiceClient.Capture capture = new RestServiceClient.Capture();
                    response = zitiFromCallRetryTemplate.execute(
                            c -> restServiceClient.get(currentUri, connection.getHeaders(),
                                    asListOfType(), capture.andHush(r -> !r.getStatusCode().is2xxSuccessful())),
                            c -> {
                                log.error("Unable to fetch ziti {} after {} attempts", pathName, c.getRetryCount());
                                if (c.getLastThrowable() instanceof ZitiException zitiException) {
                                    throw zitiException;
                                }
                                throw new IllegalStateException(c.getLastThrowable());
                            });
                    if (!capture.getResponse().getStatusCode().is2xxSuccessful()) {
                        throw ExceptionUtil.throwOnError(
                                String.format("Failed to get %s via relations.", sourcePathName),
                                null, HttpMethod.GET, currentUri, capture);
                    }

                    // A page with null or empty data ends the loop by returning List.of().
                    if (response == null || response.getData() == null || response.getData().isEmpty()) {
                        return List.of();
                    } else {
                        result.addAll(response.getData().stream().map(this::postProcess).toList());
                        // The next offset is the server-reported offset plus 500. Example: 0 leads
                        // to 500, then 1000.
                        offset = response.getMeta().getPagination().getOffset() + DEFAULT_LIMIT;
                    }
                } while (true);
            } catch (final ZitiNotAuthenticatedException e) {
                getConnection().invalidateZitiSession();
                log.warn("Invalid session token during from: {}", e.getMessage(), e);
                throw e;
            } catch (final ZitiException e) {
                log.warn("Exception finding related list of ziti {}: {}", pathName, e.getMessage(), e);
                throw e;
            } catch (Exception e) {
                log.warn("Exception finding related list of ziti {}: {}", pathName, e.getMessage(), e);
                throw new IllegalStateException(EXCEPTION_CALLING_ZITI + lastUri, e);
            }
        };
        return Optional.ofNullable(getCircuitBreaker())
                .map(cb -> cb.<List<E>>executeSupplier(supplier))
                .orElseGet(supplier);
    }

    /**
     * Identity hook applied to every entity returned by find, findAll, getById and from. It is
     * package-private, so only subclasses in this package can override it.
     */
    E postProcess(final E entity) {
        return entity;
    }

    /**
     * Builds ApiListResponse<type> at runtime with TypeUtils.parameterize so the REST client can
     * deserialize the generic body. A new reference is built on every call.
     */
    protected ParameterizedTypeReference<ApiListResponse<E>> asListOfType() {
        return ParameterizedTypeReference
                .<ApiListResponse<E>>forType(TypeUtils.parameterize(ApiListResponse.class, type));
    }

    /**
     * Same as asListOfType but for a single-object response, used by getById.
     */
    protected ParameterizedTypeReference<ApiObjectResponse<E>> asType() {
        return ParameterizedTypeReference
                .<ApiObjectResponse<E>>forType(TypeUtils.parameterize(ApiObjectResponse.class, type));
    }
}

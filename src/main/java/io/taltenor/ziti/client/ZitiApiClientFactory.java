/*
 * Builds ZitiApiClient instances for a controller at a base address, backed by one request factory
 * that wraps a pooled Apache HttpClient. The factory is made once in the constructor from timeouts
 * in seconds, or it is passed in. getClient either reuses a ZitiApiConnection cached per
 * base-address string or builds a fresh one that carries an external session token cache. It then
 * wraps the connection through createClient, which attaches a circuit breaker named after the base
 * address when a registry exists, and refreshes the session token before returning.
 */
package io.taltenor.ziti.client;

import com.github.benmanes.caffeine.cache.Cache;
import com.vdurmont.semver4j.Semver;

import io.github.resilience4j.circuitbreaker.CircuitBreakerRegistry;

import java.net.URI;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Optional;
import java.util.function.Supplier;

import javax.annotation.Nullable;
import javax.net.ssl.SSLContext;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.hc.client5.http.config.ConnectionConfig;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.DefaultRedirectStrategy;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.client5.http.protocol.RedirectStrategy;
import org.apache.hc.client5.http.socket.ConnectionSocketFactory;
import org.apache.hc.client5.http.socket.PlainConnectionSocketFactory;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactory;
import org.apache.hc.core5.http.URIScheme;
import org.apache.hc.core5.http.config.Registry;
import org.apache.hc.core5.http.config.RegistryBuilder;
import org.apache.hc.core5.http.io.SocketConfig;
import org.apache.hc.core5.ssl.SSLContexts;
import org.apache.hc.core5.util.Timeout;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;

@Slf4j
public class ZitiApiClientFactory {

    private final RestTemplateBuilder restTemplateBuilder;

    /**
     * Keyed by baseAddress.toString(), so textually different URIs for the same host are separate
     * entries. Caffeine's get only runs the mapping function when the key is absent, so later
     * calls with the same address reuse the first connection even if they pass a different
     * version, token key or authentication provider.
     */
    private final Cache<String, ZitiApiConnection> connectionCache;

    /**
     * May be null; createClient then gives the client no circuit breaker instead of failing.
     */
    private final CircuitBreakerRegistry circuitBreakerRegistry;

    /**
     * Seconds to wait to lease a connection from the pool, since every timeout here goes through
     * Timeout.ofSeconds.
     */
    private final long connectionRequestTimeout;

    /**
     * Seconds allowed for establishing the TCP/TLS connection.
     */
    private final long connectTimeout;

    /**
     * Used twice, as the response timeout and as the socket read timeout.
     */
    private final long readTimeoutSeconds;

    /**
     * Shared by every client this factory builds, so all of them draw from one connection pool.
     */
    private final ClientHttpRequestFactory requestFactory;

    /**
     * ofDefaults creates a new registry per factory, so breakers are not shared with other factory
     * instances.
     */
    public ZitiApiClientFactory(RestTemplateBuilder restTemplateBuilder,
                                Cache<String, ZitiApiConnection> connectionCache,
                                long connectionRequestTimeout,
                                long connectTimeout,
                                long readTimeoutSeconds) {
        this(restTemplateBuilder,
                connectionCache,
                CircuitBreakerRegistry.ofDefaults(),
                connectionRequestTimeout,
                connectTimeout,
                readTimeoutSeconds);
    }

    /**
     * SneakyThrows lets the checked key and algorithm exceptions from building the request factory
     * escape this constructor unchecked.
     */
    @SneakyThrows
    public ZitiApiClientFactory(RestTemplateBuilder restTemplateBuilder,
                                Cache<String, ZitiApiConnection> connectionCache,
                                CircuitBreakerRegistry circuitBreakerRegistry,
                                long connectionRequestTimeout,
                                long connectTimeout,
                                long readTimeoutSeconds) {
        this.restTemplateBuilder = restTemplateBuilder;
        this.connectionCache = connectionCache;
        this.circuitBreakerRegistry = circuitBreakerRegistry;
        this.connectionRequestTimeout = connectionRequestTimeout;
        this.connectTimeout = connectTimeout;
        this.readTimeoutSeconds = readTimeoutSeconds;
        // Uses the default redirect strategy; this is the only place the shared factory is built
        // from the timeout fields.
        this.requestFactory = createAcceptingRequestFactory(connectionRequestTimeout, connectTimeout, readTimeoutSeconds);
    }

    /**
     * The timeout fields set below (5, 5 and 15 seconds) do not describe the injected factory.
     * They are read only by the instance createAcceptingRequestFactory when a caller builds a
     * further factory.
     */
    public ZitiApiClientFactory(RestTemplateBuilder restTemplateBuilder,
                                Cache<String, ZitiApiConnection> connectionCache,
                                CircuitBreakerRegistry circuitBreakerRegistry,
                                ClientHttpRequestFactory requestFactory) {
        this.restTemplateBuilder = restTemplateBuilder;
        this.connectionCache = connectionCache;
        this.circuitBreakerRegistry = circuitBreakerRegistry;
        this.requestFactory = requestFactory;
        this.connectionRequestTimeout = 5;
        this.connectTimeout = 5;
        this.readTimeoutSeconds = 15;
    }

    public ZitiApiClient getClient(Semver zitiVersion,
                                   URI baseAddress,
                                   String tokenKey,
                                   ZitiAuthenticationProvider zitiAuthenticationProvider) {
        log.trace("Creating client with internal session management (no external caching)");
        // Passes null as the session token cache, so sessions are handled inside the connection
        // itself.
        ZitiApiConnection connection = connectionCache.get(baseAddress.toString(),
                s -> createConnection(zitiVersion, baseAddress, tokenKey, zitiAuthenticationProvider, null));
        ZitiApiClient client = createClient(connection);
        // Runs on every call, including cache hits, so each returned client has just refreshed its
        // session token.
        client.refreshSessionToken();
        return client;
    }

    public ZitiApiClient getClient(Semver zitiVersion,
                                   URI baseAddress,
                                   String tokenKey,
                                   ZitiAuthenticationProvider zitiAuthenticationProvider,
                                   ZitiSessionTokenCache zitiSessionTokenCache) {
        log.trace("Creating client with session management (external caching)");
        // Not cached: each call builds a new connection, so the external token cache is the only
        // state shared between calls.
        ZitiApiConnection connection = createConnection(zitiVersion, baseAddress, tokenKey, zitiAuthenticationProvider, zitiSessionTokenCache);
        ZitiApiClient client = createClient(connection);
        client.refreshSessionToken();
        return client;
    }

    /**
     * Returns a new client each time; registry.circuitBreaker returns the existing breaker for a
     * name or creates it, so all clients for one base address trip and recover together.
     */
    public ZitiApiClient createClient(ZitiApiConnection connection) {
        ZitiApiClientImpl zitiApiClientImpl = new ZitiApiClientImpl();
        zitiApiClientImpl.init(
                restTemplateBuilder,
                requestFactory,
                connection,
                Optional.ofNullable(circuitBreakerRegistry)
                        .map(reg -> reg.circuitBreaker(connection.getBaseAddress().toString()))
                        .orElse(null));
        return zitiApiClientImpl;
    }

    /**
     * Both getClient paths build connections only through this method, so overriding it changes
     * construction for cached and uncached clients alike.
     */
    protected ZitiApiConnection createConnection(Semver zitiVersion,
                                                 URI baseAddress,
                                                 String tokenKey,
                                                 ZitiAuthenticationProvider zitiAuthenticationProvider,
                                                 ZitiSessionTokenCache zitiSessionTokenCache) {
        return new ZitiApiConnection(zitiVersion, baseAddress, tokenKey, zitiAuthenticationProvider, zitiSessionTokenCache);
    }

    /**
     * Builds a new factory with its own pool on each call, not the shared requestFactory, using
     * this instance's timeout fields.
     */
    public ClientHttpRequestFactory createAcceptingRequestFactory(@Nullable Supplier<RedirectStrategy> redirectStrategy)
            throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        return createAcceptingRequestFactory(connectionRequestTimeout,
                connectTimeout,
                readTimeoutSeconds,
                redirectStrategy);
    }

    /**
     * Null redirect supplier means DefaultRedirectStrategy in the full overload.
     */
    public static ClientHttpRequestFactory createAcceptingRequestFactory(long connectionRequestTimeout,
                                                                         long connectTimeout,
                                                                         long readTimeoutSeconds)
            throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        return createAcceptingRequestFactory(connectionRequestTimeout,
                connectTimeout,
                readTimeoutSeconds,
                null);
    }

    public static ClientHttpRequestFactory createAcceptingRequestFactory(long connectionRequestTimeout,
                                                                         long connectTimeout,
                                                                         long readTimeoutSeconds,
                                                                         @Nullable Supplier<RedirectStrategy> redirectStrategy)
            throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        // Create an SSL context backed by the platform's default trust material
        SSLContext sslContext = SSLContexts.createDefault();

        // Create SSL socket factory with the SSL context and the default host name verification
        SSLConnectionSocketFactory sslSF = new SSLConnectionSocketFactory(sslContext);

        // Build socket factory registry
        Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory>create()
                .register(URIScheme.HTTPS.getId(), sslSF)
                .register(URIScheme.HTTP.getId(), new PlainConnectionSocketFactory())
                .build();

        // Response timeout bounds the wait for a reply on a connection; connection request timeout
        // bounds the wait for a free pooled connection. With the defaults of the fourth
        // constructor that is 15 and 5 seconds.
        RequestConfig requestConfig = RequestConfig.copy(RequestConfig.DEFAULT)
                .setResponseTimeout(Timeout.ofSeconds(readTimeoutSeconds))
                .setConnectionRequestTimeout(Timeout.ofSeconds(connectionRequestTimeout))
                .build();

        // Create connection pooling manager
        PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager(socketFactoryRegistry);
        // The same read value also becomes SO_TIMEOUT, the limit on each blocking socket read.
        connectionManager.setDefaultSocketConfig(
                SocketConfig.copy(SocketConfig.DEFAULT)
                        .setSoTimeout(Timeout.ofSeconds(readTimeoutSeconds))
                        .build()
        );
        // The connect timeout lives on the connection config of the pool manager, not on the
        // request config.
        connectionManager.setDefaultConnectionConfig(
                ConnectionConfig.copy(ConnectionConfig.DEFAULT)
                        .setConnectTimeout(Timeout.ofSeconds(connectTimeout))
                        .build()
        );

        // Build the HttpClient
        CloseableHttpClient httpClient = HttpClients.custom()
                .setDefaultRequestConfig(requestConfig)
                .setConnectionManager(connectionManager)
                .setRedirectStrategy(redirectStrategy == null ? new DefaultRedirectStrategy() : redirectStrategy.get())
                .build();

        // The redirect supplier has already been called exactly once, so one strategy instance
        // serves every request through this factory.
        return new HttpComponentsClientHttpRequestFactory(httpClient);
    }

}

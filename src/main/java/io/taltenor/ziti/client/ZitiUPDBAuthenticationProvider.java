/*
 * Obtains a controller session credential from a username and password, either by posting them to
 * the edge password endpoint or by running an OIDC authorization-code flow with PKCE against the
 * controller host. authenticate reads the secrets and token type from suppliers, validates them,
 * picks a flow and runs it through the circuit breaker when one is given. The session flow posts
 * through the client's RestServiceClient under a retry template looked up by bean name; the OIDC
 * flow builds a RestClient whose Apache factory follows only non-local redirects, and routes the
 * OAuth SDK's requests through ApacheHttpSender. Both flows return a ZitiSessionToken with an
 * expiry date and surface failures as ZitiException or IllegalStateException.
 */
package io.taltenor.ziti.client;

import com.nimbusds.oauth2.sdk.AccessTokenResponse;
import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.oauth2.sdk.AuthorizationCodeGrant;
import com.nimbusds.oauth2.sdk.AuthorizationRequest;
import com.nimbusds.oauth2.sdk.ResponseType;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.TokenRequest;
import com.nimbusds.oauth2.sdk.TokenResponse;
import com.nimbusds.oauth2.sdk.auth.ClientSecretBasic;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.http.HTTPRequestSender;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.nimbusds.oauth2.sdk.http.ReadOnlyHTTPRequest;
import com.nimbusds.oauth2.sdk.http.ReadOnlyHTTPResponse;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.State;
import com.nimbusds.oauth2.sdk.pkce.CodeChallengeMethod;
import com.nimbusds.oauth2.sdk.pkce.CodeVerifier;
import com.nimbusds.oauth2.sdk.util.URLUtils;
import com.nimbusds.openid.connect.sdk.token.OIDCTokens;

import io.github.resilience4j.circuitbreaker.CircuitBreaker;
import io.taltenor.common.util.RestServiceClient;
import io.taltenor.ziti.client.ZitiSessionToken.ZitiTokenType;
import io.taltenor.ziti.util.BeanUtility;
import io.taltenor.ziti.util.ExceptionUtil;

import java.io.IOException;
import java.net.URI;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;
import lombok.Value;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.impl.DefaultRedirectStrategy;
import org.apache.hc.core5.http.HttpRequest;
import org.apache.hc.core5.http.HttpResponse;
import org.apache.hc.core5.http.protocol.HttpContext;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.retry.support.RetryTemplate;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestClient;
import org.springframework.web.util.UriTemplate;

/**
 * Default authentication provider supporting username/password credentials.
 *
 */

@Slf4j
@Builder
public class ZitiUPDBAuthenticationProvider implements ZitiAuthenticationProvider {

    /**
     * URL to submit password authorization to
     */
    protected static final UriTemplate UPDB_AUTHORIZATION_URL = new UriTemplate("{host}/authenticate?method=password");
    /**
     * The OIDC templates pin https on port 443 and take only the host part of the edge address,
     * while the password template is expanded with the whole edge address URI.
     */
    protected static final UriTemplate OIDC_AUTHORIZE_URI = new UriTemplate("https://{host}:443/oidc/authorize");
    protected static final UriTemplate OIDC_LOGIN_URI = new UriTemplate("https://{host}:443/oidc/login/username?authRequestID={authRequestID}");
    protected static final UriTemplate OIDC_TOKEN_URI = new UriTemplate("https://{host}:443/oidc/oauth/token");
    /**
     * Client ID sent in the authorize request and in the token request's basic client
     * authentication.
     */
    private static final String OPENZITI = "openziti";
    /**
     * Scope requested both when authorizing and when exchanging the code.
     */
    private static final String OPENID = "openid";

    /**
     * URI offering authentication service for the Edge API. This is used as the basis for authentication calls.
     */
    @Getter
    @NonNull private final URI edgeAddress;

    /**
     * Supplier that supplies a populated ZitiSecret object
     */
    @NonNull private final Supplier<ZitiSecret> secretsSupplier;

    /**
     * Supplier that supplies the Ziti token type requested
     */
    @NonNull private final Supplier<ZitiTokenType> zitiTokenTypeSupplier;

    /**
     * Authenticate using username and password.
     *
     * @return {@link ZitiSessionToken} representing an authenticated caller.
     * @param zitiApiClient client used to reach the controller
     * @param circuitBreaker optional circuit breaker wrapping the call
     */
    @Override
    public ZitiSessionToken authenticate(ZitiApiClient zitiApiClient, CircuitBreaker circuitBreaker) {
        // The expanded URL here is only logged; zitiSessionToken expands the template again for
        // the actual call.
        log.debug("about to initialize access at: {}", UPDB_AUTHORIZATION_URL.expand(this.getEdgeAddress()));
        // The secrets are fetched once per call, and the checks below throw
        // IllegalArgumentException before any network traffic when they are null or the username
        // or password is blank.
        ZitiSecret secrets = this.secretsSupplier.get();
        Assert.notNull(secrets, "Secrets are required, got null");
        Assert.isTrue(StringUtils.isNotBlank(secrets.getUsername()), "Username is required");
        Assert.isTrue(StringUtils.isNotBlank(secrets.getPassword()), "Password is required");

        // The flows are wrapped as lazy suppliers so that their network calls run inside the
        // circuit breaker; a null token type makes this switch throw NullPointerException.
        Supplier<ZitiSessionToken> tokenSupplier = switch (this.zitiTokenTypeSupplier.get()) {
            case SESSION -> () -> zitiSessionToken(zitiApiClient, secrets);
            case OIDC -> () -> oidcTokenSupplier(zitiApiClient, secrets);
        };
        // With no circuit breaker, the supplier runs directly.
        return Optional.ofNullable(circuitBreaker)
                .map(cb -> cb.executeSupplier(tokenSupplier))
                .orElseGet(tokenSupplier);
    }

    /**
     * Password login through the retry template, returning a SESSION token or throwing.
     */
    private ZitiSessionToken zitiSessionToken(ZitiApiClient zitiApiClient, ZitiSecret secrets) throws RuntimeException {
        RestServiceClient restServiceClient = zitiApiClient.getRestServiceClient();
        // The retry template is looked up by bean name on every call, so that bean must be
        // registered.
        RetryTemplate zitiRetryTemplate = BeanUtility.getBeanByName("zitiLoginCallRetryTemplate", RetryTemplate.class);
        RestServiceClient.Command loginCommand = RestServiceClient.Command.of()
                .setSecret("username", secrets.getUsername())
                .setSecret("password", secrets.getPassword());
        // The capture keeps the HTTP response of the post so its status can be checked after the
        // retry template returns.
        final RestServiceClient.Capture capture = new RestServiceClient.Capture();
        AuthResponse response;
        try {
            // The first lambda is the retried post; the second is the recovery callback, run once
            // retries are exhausted, which rethrows a final ZitiException unchanged and wraps any
            // other last failure.
            response = zitiRetryTemplate.execute(c ->
                            restServiceClient.<AuthResponse>post(
                                    loginCommand,
                                    UPDB_AUTHORIZATION_URL.expand(this.getEdgeAddress()),
                                    httpHeaders -> {},
                                    new ParameterizedTypeReference<>() {},
                                    capture.andHush((r) -> !r.getStatusCode().is2xxSuccessful())),
                    c -> {
                        log.warn("Unable to connect to network ziti controller after {} attempts", c.getRetryCount());
                        Throwable lastThrowable = c.getLastThrowable();
                        if (lastThrowable instanceof ZitiException zitiException) {
                            throw zitiException;
                        } else {
                            throw new IllegalStateException(c.getLastThrowable());
                        }
                    });
        } catch (ZitiException ze) {
            // ZitiExceptions are fine to propagate
            log.warn("Exception calling authenticate: {}", ze.getMessage(), ze);
            // ZitiException is rethrown as-is; any other exception below is wrapped in
            // IllegalStateException.
            throw ze;
        } catch (Exception e) {
            log.warn("Exception calling authenticate: {}", e.getMessage(), e);
            throw new IllegalStateException(e);
        }
        // Only a 2xx captured status yields a token, with expiresAt converted to a Date; any other
        // status goes to ExceptionUtil with the capture.
        if (capture.getResponse().getStatusCode().is2xxSuccessful()) {
            log.debug("Authentication to {} successful for a SESSION token", this.getEdgeAddress().getHost());
            return new ZitiSessionToken(response.getData().getToken(), Date.from(response.getData().getExpiresAt()), ZitiTokenType.SESSION);
        }
        throw ExceptionUtil.throwOnError("Unable to authenticate: ", null, HttpMethod.POST, this.getEdgeAddress(),
                capture);
    }

    /**
     * OIDC flow in three steps: authorize to get a request ID, log in with that ID to get a code,
     * then exchange the code for an access token.
     */
    private ZitiSessionToken oidcTokenSupplier(ZitiApiClient zitiApiClient, ZitiSecret secrets) throws RuntimeException {
        String controllerHost = this.getEdgeAddress().getHost();
        RestTemplateBuilder restTemplateBuilder = zitiApiClient.getRestTemplateBuilder();
        try {
            // The request factory carries NonLocalRedirectStrategy, which is what keeps the final
            // redirect to the callback URI visible to this code instead of being followed.
            ClientHttpRequestFactory clientFactory = this.getClientFactoryWithRedirectStrategy();
            RestClient zitiRestClient = RestClient.create(
                    restTemplateBuilder
                            .requestFactory(() -> clientFactory)
                            .build());
            // Lets the OAuth SDK's HTTPRequest.send use the same RestClient and redirect handling
            // as the login post.
            ApacheHttpSender apacheHttpSender = new ApacheHttpSender(zitiRestClient);
            ClientID clientID = new ClientID(OPENZITI);
            // Callback URI; it must match in the authorize and token requests, and the redirect
            // strategy never follows redirects to it.
            URI redirectURI = URI.create("http://localhost:9999/auth/callback");
            // A fresh verifier per call; its S256 challenge goes in the authorize request and the
            // verifier itself in the token request, so both must use this instance.
            CodeVerifier codeVerifier = new CodeVerifier();

            AuthorizationRequest authRequest = new AuthorizationRequest.Builder(ResponseType.CODE, clientID)
                    .redirectionURI(redirectURI)
                    .scope(new Scope(OPENID))
                    .state(new State())
                    .codeChallenge(codeVerifier, CodeChallengeMethod.S256)
                    .endpointURI(OIDC_AUTHORIZE_URI.expand(controllerHost))
                    .build();
            log.debug("Authorization URL: {}", authRequest.toURI());
            HTTPRequest request = authRequest.toHTTPRequest();

            // The controller's reply, after any followed redirects, carries the request ID in the
            // Auth-Request-Id header; a missing response or a status other than 200 leaves the ID
            // null.
            HTTPResponse response = request.send(apacheHttpSender);
            String authorizationCode = Optional.ofNullable(response)
                    .filter(r -> r.getStatusCode() == 200)
                    .map(r -> r.getHeaderValue("Auth-Request-Id"))
                    .orElse(null);

            MultiValueMap<String, String> loginParameters = new LinkedMultiValueMap<>();
            loginParameters.add("id", authorizationCode);
            loginParameters.add("username", secrets.getUsername());
            loginParameters.add("password", secrets.getPassword());

            // Posts the form-encoded login; success is a 302 FOUND whose Location points at the
            // callback URI with the authorization code in its query.
            ResponseEntity<String> responseEntity = zitiRestClient.post()
                    .uri(OIDC_LOGIN_URI.expand(controllerHost, authorizationCode))
                    .accept(MediaType.APPLICATION_JSON)
                    .contentType(MediaType.APPLICATION_FORM_URLENCODED)
                    .body(loginParameters)
                    .retrieve()
                    .toEntity(String.class);
            assert responseEntity.getStatusCode().isSameCodeAs(HttpStatus.FOUND);
            // Extracts the code from the Location query, for example a query of code=abc&state=xyz
            // yields abc; a non-302 status, missing Location or missing code gives null.
            String loginAuthorizationCode = Optional.of(responseEntity)
                    .filter(r -> r.getStatusCode() == HttpStatus.FOUND)
                    .map(r -> r.getHeaders().getLocation())
                    .map(uri -> URLUtils.parseParameters(uri.getRawQuery()))
                    .map(m -> m.get("code"))
                    .map(List::getFirst)
                    .orElse(null);
            assert loginAuthorizationCode != null;

            // The grant carries the code with the same callback URI and verifier used in the
            // authorize request.
            TokenRequest tokenRequest = new TokenRequest.Builder(
                    OIDC_TOKEN_URI.expand(controllerHost),
                    new ClientSecretBasic(clientID, new Secret("")),
                    new AuthorizationCodeGrant(new AuthorizationCode(loginAuthorizationCode), redirectURI, codeVerifier))
                    .scope(new Scope(OPENID))
                    .build();

            HTTPRequest tokenHTTPRequest = tokenRequest.toHTTPRequest();
            // TokenResponse.parse returns an AccessTokenResponse on success and an error response
            // otherwise, which falls to the else branch.
            TokenResponse tokenResponse = TokenResponse.parse(tokenHTTPRequest.send(apacheHttpSender));
            if (tokenResponse instanceof AccessTokenResponse accessTokenResponse) {
                OIDCTokens tokens = OIDCTokens.parse(accessTokenResponse.toJSONObject());
                log.debug("Successfully retrieved an OIDC token for {}", controllerHost);
                // Expiry is computed locally from the token lifetime in seconds, for example a
                // lifetime of 3600 gives now plus 3,600,000 ms.
                return new ZitiSessionToken(tokens.getAccessToken().getValue(), new Date(System.currentTimeMillis() + (tokens.getAccessToken().getLifetime() * 1000L)), ZitiTokenType.OIDC);
            } else {
                throw new ZitiException("No token returned");
            }
        } catch (Exception e) {
            // Any exception in the flow is logged, then ZitiException is rethrown unchanged and
            // anything else wrapped in IllegalStateException.
            log.warn("Exception calling authenticate: {}", e.getMessage(), e);
            if (e instanceof ZitiException zitiException) {
                throw zitiException;
            } else {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Prefers the request factory built by the named factory bean, falling back to the static
     * factory method with fixed values when the bean lookup or creation throws.
     */
    private ClientHttpRequestFactory getClientFactoryWithRedirectStrategy() throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        try {
            ZitiApiClientFactory factory = BeanUtility.getBeanByName("traditionalHttpExternalClientFactory", ZitiApiClientFactory.class);
            // The strategy is passed as a constructor reference, so the factory creates its own
            // instance.
            return factory.createAcceptingRequestFactory(NonLocalRedirectStrategy::new);
        } catch (Exception exception) {
            log.info("Unable to get bean for the ZitiApiClientFactory. Using default values", exception);
        }
        return ZitiApiClientFactory.createAcceptingRequestFactory(
                5L, 5L, 15L, NonLocalRedirectStrategy::new);
    }

    /**
     * Redirect strategy that follows 3xx responses with a Location header unless the target
     * mentions a local host.
     */
    private static class NonLocalRedirectStrategy extends DefaultRedirectStrategy {
        @Override
        public boolean isRedirected(HttpRequest httpRequest, HttpResponse httpResponse, HttpContext httpContext) {
            // Responses that are not 3xx, or that lack a Location header, are handed back to the
            // caller unchanged.
            if (!HttpStatus.resolve(httpResponse.getCode()).is3xxRedirection()) {
                return false;
            } else if (!httpResponse.containsHeader("Location")) {
                return false;
            }
            // The check is a substring test on the whole Location value, so the host names match
            // anywhere in it, including in the query.
            String location = httpResponse.getFirstHeader("Location").getValue();
            // anything that redirects locally should be ignored
            return (!location.contains("localhost") && !location.contains("127.0.0.1"));
        }
    }

    /**
     * Adapts the OAuth SDK's request sender interface onto Spring's RestClient, so SDK requests go
     * through the configured Apache factory.
     */
    private record ApacheHttpSender(RestClient restClient) implements HTTPRequestSender {
        @Override
        public ReadOnlyHTTPResponse send(ReadOnlyHTTPRequest httpRequest) throws IOException {
            final RestClient.RequestBodyUriSpec spec;
            // GET and DELETE go through method() because RestClient has no body-capable shortcut
            // for them; methods other than GET, POST, PUT and DELETE raise IOException.
            switch (httpRequest.getMethod()) {
                case GET ->
                    spec = this.restClient.method(HttpMethod.GET);
                case POST ->
                    spec = this.restClient.post();
                case PUT ->
                    spec = this.restClient.put();
                case DELETE ->
                    spec = this.restClient.method(HttpMethod.DELETE);
                default -> throw new IOException("Unsupported HTTP method: " + httpRequest.getMethod());
            }
            RestClient.RequestBodySpec requestBodySpec = spec.uri(httpRequest.getURI())
                    .headers(h -> {
                        // Copies every value of every SDK header, skipping names whose value list
                        // is null or empty.
                        for (Map.Entry<String, List<String>> en : httpRequest.getHeaderMap().entrySet()) {
                            String headerName = en.getKey();
                            List<String> headerValues = en.getValue();
                            if (CollectionUtils.isEmpty(headerValues)) {
                                continue;
                            }
                            for (String headerValue : headerValues) {
                                h.add(headerName, headerValue);
                            }
                        }
                    });
            // A body is attached only when the SDK request has one, as with the form-encoded token
            // request.
            if (httpRequest.getBody() != null) {
                requestBodySpec = requestBodySpec.body(httpRequest.getBody());
            }
            // With RestClient's default status handling, retrieve() throws for 4xx and 5xx
            // responses, so only other statuses reach the conversion below.
            ResponseEntity<String> responseEntity = requestBodySpec.retrieve().toEntity(String.class);
            // Rebuilds an SDK HTTPResponse with the status, every header value and the body as a
            // string, which the SDK then parses.
            HTTPResponse httpResponse = new HTTPResponse(responseEntity.getStatusCode().value());
            responseEntity.getHeaders().forEach((name, value) -> httpResponse.setHeader(name, value.toArray(new String[0])));
            httpResponse.setBody(responseEntity.getBody());
            return httpResponse;
        }
    }

    /**
     * Bean for username and password credentials
     */
    @Value
    @Builder
    public static class ZitiSecret {
        /**
         * Both fields must be non-blank; authenticate rejects the secret otherwise.
         */
        String username;
        String password;
    }
}

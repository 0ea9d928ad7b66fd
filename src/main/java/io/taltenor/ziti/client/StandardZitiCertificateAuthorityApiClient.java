/*
 * Certificate authority client that adds verification and JWT retrieval to the generic entity
 * operations. Both calls use the RestTemplate directly against the "cas" service address, with
 * text/plain content type. Each runs inside the circuit breaker when one is set. Verification
 * posts the certificate PEM, feeds the body into a Capture so it can be parsed as an ApiResponse,
 * then reloads the CA by id on success. postProcess attaches the CA's JWT to an entity before it
 * is returned. throwOnError maps known Ziti error codes and 4xx replies to
 * IllegalArgumentException with readable messages.
 */
package io.taltenor.ziti.client;

import io.github.resilience4j.circuitbreaker.CircuitBreaker;
import io.taltenor.common.util.RestServiceClient;
import io.taltenor.ziti.domain.ca.ZitiCertificateAuthority;
import io.taltenor.ziti.util.ExceptionUtil;

import java.io.IOException;
import java.net.URI;
import java.util.Optional;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.util.UriTemplate;

@Slf4j
public class StandardZitiCertificateAuthorityApiClient extends StandardZitiEntityApiClient<ZitiCertificateAuthority>
        implements ZitiApiClient.ZitiCertificateAuthorityApi {

    /**
     * Expanded positionally: casAddress fills host and the CA id fills id.
     */
    private static final UriTemplate CA_URL_VERIFY_TEMPLATE = new UriTemplate("{host}/{id}/verify");
    private static final String LIKELY_BAD_DATA = "Likely bad data from client resulted in Ziti API rejection.";
    private final String casAddress;


    /**
     * Creates a client for the Ziti certificate authorities ("cas") API.
     *
     * @param restServiceClient     {@link RestServiceClient}
     * @param zitiApiConnection     {@link ZitiApiConnection}
     * @param circuitBreaker        {@link CircuitBreaker}
     * @param serviceUriResolver    {@link ZitiServiceUriResolver}
     */
    public StandardZitiCertificateAuthorityApiClient(RestServiceClient restServiceClient, ZitiApiConnection zitiApiConnection,
                                                     CircuitBreaker circuitBreaker, ZitiServiceUriResolver serviceUriResolver) {
        super(ZitiCertificateAuthority.class, serviceUriResolver, "cas", restServiceClient,
                circuitBreaker, zitiApiConnection);
        this.casAddress = serviceUriResolver.getServiceUri("cas");
    }

    @Override
    public Optional<ZitiCertificateAuthority> verify(String zitiId, String certificate) {
        // For id "abc" this yields casAddress followed by "/abc/verify".
        var uri = CA_URL_VERIFY_TEMPLATE.expand(casAddress, zitiId);
        var capture = new RestServiceClient.Capture();
        var headers = getConnection().getDefaultHeaders();
        // The certificate is sent as raw text rather than JSON.
        headers.setContentType(MediaType.TEXT_PLAIN);
        final HttpEntity<String> request = new HttpEntity<>(certificate, headers);
        Supplier<Optional<ZitiCertificateAuthority>> supplier = () -> {
            try {
                // postForEntity raises HttpClientErrorException on a 4xx, which the catch below
                // handles.
                var response = getRestServiceClient().getRestTemplate().postForEntity(uri, request, String.class);
                // The body is rewrapped with status OK so the capture stores it, and the error
                // code can then be read from the parsed ApiResponse.
                capture.noHush().test(new ResponseEntity<>(
                        response.getBody(),
                        response.getHeaders(),
                        HttpStatus.OK
                ));
                var apiResponse = capture.getResponseAs(new ParameterizedTypeReference<ApiResponse>() {});
                // An already verified CA counts as success and is fetched like a fresh
                // verification; any other error code becomes an exception.
                if(apiResponse.hasError() && "CA_ALREADY_VERIFIED".equals(apiResponse.getError().getCode())) {
                    return getById(zitiId);
                } else if(apiResponse.hasError()) {
                    throw throwOnError("Failed CA verification for ziti id " + zitiId, null, HttpMethod.POST, uri, capture);
                }
                return getById(zitiId);
            } catch(IOException | HttpClientErrorException e) {
                throw throwOnError("Failed CA verification for ziti id " + zitiId, null, HttpMethod.POST, uri, capture);
            }
        };
        // Runs inside the circuit breaker when present, otherwise calls the supplier directly.
        return Optional.ofNullable(getCircuitBreaker())
                .map(cb -> cb.<Optional<ZitiCertificateAuthority>>executeSupplier(supplier))
                .orElseGet(supplier);
    }

    @Override
    public ZitiCertificateAuthority postProcess(ZitiCertificateAuthority ca) {
        var headers = getConnection().getDefaultHeaders();
        headers.setContentType(MediaType.TEXT_PLAIN);
        final HttpEntity<String> requestEntity = new HttpEntity<>(headers);
        // Fetches the JWT from casAddress plus "/{id}/jwt" for this CA.
        var uri = new UriTemplate("{host}/{id}/jwt").expand(casAddress, ca.getId());
        Supplier<ZitiCertificateAuthority> supplier = () -> {
            var jwtEntity = getRestServiceClient().getRestTemplate().exchange(uri, HttpMethod.GET, requestEntity, String.class);
            // Mutates and returns the same instance passed in, so callers holding the CA see the
            // JWT.
            ca.setJwt(jwtEntity.getBody());
            return ca;
        };
        return Optional.ofNullable(getCircuitBreaker())
                .map(cb -> cb.<ZitiCertificateAuthority>executeSupplier(supplier))
                .orElseGet(supplier);
    }

    /**
     * Returns rather than throws, so callers write "throw throwOnError(...)". It falls back to the
     * generic exception whenever the captured body has no error or cannot be parsed.
     */
    protected RuntimeException throwOnError(String preface, Object command, HttpMethod method, URI serviceUri,
                                            RestServiceClient.Capture capture) {
        // Built first so it can be logged as context or returned unchanged on any path below.
        var exception = ExceptionUtil.throwOnError(preface, command, method, serviceUri, capture);
        try {
            var apiResponse = capture.getResponseAs(new ParameterizedTypeReference<ApiResponse>() {});
            // No parsed error means there is nothing to refine.
            if(apiResponse == null || !apiResponse.hasError()) {
                return exception;
            } else if("COULD_NOT_VALIDATE".equals(apiResponse.getError().getCode())) {
                log.debug(LIKELY_BAD_DATA, exception);
                return new IllegalArgumentException("Could not validate the supplied certificate pem");
            } else if("INVALID_COMMON_NAME".equals(apiResponse.getError().getCode())) {
                log.debug(LIKELY_BAD_DATA, exception);
                return new IllegalArgumentException("Unable to verify CA - Invalid common name");
            } else if(capture.getResponse().getStatusCode().is4xxClientError()) {
                log.debug(LIKELY_BAD_DATA, exception);
                return new IllegalArgumentException("Failure verifying the ziti CA");
            }
        } catch(Exception e) {
            log.trace("Exception occurred when checking errors from ziti call", e);
        }
        return exception;
    }
}

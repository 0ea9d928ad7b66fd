package io.taltenor.ziti.util;

import io.taltenor.common.util.RestServiceClient;
import io.taltenor.ziti.client.ApiResponse;
import io.taltenor.ziti.client.ZitiNotAuthenticatedException;
import io.taltenor.ziti.client.ZitiNotAuthorizedException;
import io.taltenor.ziti.client.ZitiRequestException;

import java.net.URI;

import lombok.experimental.UtilityClass;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;

@UtilityClass
public final class ExceptionUtil {
    public static RuntimeException throwOnError(String preface, Object command, HttpMethod method, URI serviceUri, RestServiceClient.Capture capture) {
        ApiResponse apiResponse = null;
        try {
            apiResponse = capture.getResponseAs(new ParameterizedTypeReference<ApiResponse>() {});
        } catch (Exception e) {
            // leave apiResponse null when the body cannot be parsed
        }

        final ZitiRequestException e;
        switch (capture.getResponse().getStatusCode().value()) {
            case 401:
                e = new ZitiNotAuthenticatedException(
                        preface, command, method, serviceUri, capture.getResponse().getStatusCode(), capture.getResponse().getBody(), apiResponse);
                break;
            case 403:
                e = new ZitiNotAuthorizedException(
                        preface, command, method, serviceUri, capture.getResponse().getStatusCode(), capture.getResponse().getBody(), apiResponse);
                break;
            default:
                e = new ZitiRequestException(
                        preface, command, method, serviceUri, capture.getResponse().getStatusCode(), capture.getResponse().getBody(), apiResponse);
        }
        return e;
    }
}

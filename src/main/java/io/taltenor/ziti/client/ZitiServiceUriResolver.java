/*
 * Maps a service name to a URI string chosen by implementations.
 */
package io.taltenor.ziti.client;

public interface ZitiServiceUriResolver {

    String getServiceUri(String serviceName);

}

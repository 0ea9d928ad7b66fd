package io.taltenor.ziti.client;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import io.taltenor.ziti.client.ZitiSessionToken.ZitiTokenType;
import io.taltenor.ziti.standin.StandInController;

import java.net.URI;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Date;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.http.HttpHeaders;

/**
 * The OIDC login always goes to https://host:443, so the stand-in serves it there with a
 * certificate for localhost made now and trusted through javax.net.ssl.trustStore.
 */
class OidcLoginTest extends StandInSupport {

    private static StandInController secured;

    @BeforeAll
    static void startOnPort443(@TempDir Path dir) throws Exception {
        // All key material lives in the JUnit temp directory and is removed after the class.
        String server = dir.resolve("server.p12").toString();
        String certificate = dir.resolve("server.cer").toString();
        String trust = dir.resolve("trust.p12").toString();
        keytool("-genkeypair", "-alias", "localhost", "-keyalg", "EC", "-dname", "CN=localhost", "-validity", "2",
                "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-keystore", server, "-storepass", "changeit", "-storetype", "PKCS12");
        keytool("-exportcert", "-alias", "localhost", "-keystore", server, "-storepass", "changeit", "-file", certificate);
        // The trust store holds only this certificate.
        keytool("-importcert", "-noprompt", "-alias", "localhost", "-file", certificate,
                "-keystore", trust, "-storepass", "changeit", "-storetype", "PKCS12");
        System.setProperty("javax.net.ssl.trustStore", trust);
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        // Serves over TLS on 443 with the server keystore made above.
        secured = new StandInController(ADMIN, PASSWORD, "v1.2.3", Duration.ofMinutes(30), 443, Path.of(server), "changeit").start(0);
    }

    @AfterAll
    static void stopSecured() {
        secured.stop();
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
        System.clearProperty("javax.net.ssl.trustStoreType");
    }

    private static ZitiUPDBAuthenticationProvider oidcLogin(String password) {
        // The edge address is plain http on the controller's port, and ZitiTokenType.OIDC selects
        // the OIDC login path.
        return passwordLogin(URI.create("http://localhost:" + secured.getPort() + "/edge/management/v1"), ADMIN, password, ZitiTokenType.OIDC);
    }

    @Test
    void passwordLoginWithAnOidcTokenIsSentAsBearer() {
        // No key and no token cache are given.
        var client = (ZitiApiClientImpl) factory().getClient(VERSION, secured.getAddress(), null, oidcLogin(PASSWORD), null);
        ZitiSessionToken token = client.getZitiApiConnection().getZitiSession();
        assertThat(token.getTokenType()).isEqualTo(ZitiTokenType.OIDC);
        assertThat(token.getExpiresAt()).isAfter(new Date());
        // An OIDC token is sent as a Bearer Authorization header instead of zt-session.
        assertThat(client.getZitiApiConnection().getDefaultHeaders().getFirst(HttpHeaders.AUTHORIZATION))
                .isEqualTo("Bearer " + token.getSessionToken());
        assertThat(client.edge().identityTypes().find()).hasSize(5);
    }

    @Test
    void aWrongPasswordFailsTheOidcLogin() {
        // Unlike the session login, a refused OIDC login surfaces as IllegalStateException
        // mentioning 401.
        assertThatThrownBy(() -> factory().getClient(VERSION, secured.getAddress(), null, oidcLogin("wrong"), null))
                .isInstanceOf(IllegalStateException.class).hasMessageContaining("401");
    }
}

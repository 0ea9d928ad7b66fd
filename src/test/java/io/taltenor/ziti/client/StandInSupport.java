/*
 * Provides the shared setup for tests that use the library as an application would: Spring Boot
 * auto-configuration supplies a RestTemplateBuilder, and clients are built through
 * ZitiApiClientFactory with a password provider. A StandInController is started before each test
 * class and stopped after it; it is held in a static field that adminClient reads, so clients work
 * only between those two hooks. Static helpers also make unsigned JWTs, run keytool for test
 * certificates and offer a map-backed token cache.
 */
package io.taltenor.ziti.client;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.vdurmont.semver4j.Semver;

import io.github.resilience4j.circuitbreaker.CircuitBreakerRegistry;
import io.taltenor.ziti.client.ZitiSessionToken.ZitiTokenType;
import io.taltenor.ziti.client.ZitiUPDBAuthenticationProvider.ZitiSecret;
import io.taltenor.ziti.standin.StandInController;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.annotation.Configuration;

/**
 * Joins the library as an application does (auto-configuration, the factory, a provider) against a
 * stand-in controller started for each test class.
 */
@SpringBootTest(classes = StandInSupport.Application.class)
abstract class StandInSupport {

    /**
     * Empty on purpose; auto-configuration alone supplies the beans the tests autowire.
     */
    @Configuration
    @EnableAutoConfiguration
    static class Application {
    }

    static final String ADMIN = "admin";
    static final String PASSWORD = "admin-secret";
    /**
     * Matches the "v1.2.3" the controller is started with, so clients built for VERSION pass every
     * version gate the tests expect to pass.
     */
    static final Semver VERSION = new Semver("1.2.3");

    static StandInController controller;

    @Autowired
    RestTemplateBuilder restTemplateBuilder;

    @BeforeAll
    static void startController() throws Exception {
        controller = new StandInController(ADMIN, PASSWORD, "v1.2.3", Duration.ofMinutes(30)).start(0);
    }

    @AfterAll
    static void stopController() {
        controller.stop();
    }

    static URI edgeAddress(StandInController standIn) {
        // The password provider logs in at the edge management path below the controller's
        // address.
        return URI.create(standIn.getAddress() + "/edge/management/v1");
    }

    /**
     * The suppliers return the fixed credentials and token type each time the provider asks for
     * them.
     */
    static ZitiUPDBAuthenticationProvider passwordLogin(URI edgeAddress, String username, String password, ZitiTokenType type) {
        return ZitiUPDBAuthenticationProvider.builder()
                .edgeAddress(edgeAddress)
                .secretsSupplier(() -> ZitiSecret.builder().username(username).password(password).build())
                .zitiTokenTypeSupplier(() -> type)
                .build();
    }

    ZitiApiClientFactory factory() {
        // Each factory gets a new Caffeine cache, so clients from different factories share no
        // cached state.
        return new ZitiApiClientFactory(restTemplateBuilder, Caffeine.newBuilder().build(), 5, 5, 15);
    }

    ZitiApiClientFactory factory(RestTemplateBuilder builder, CircuitBreakerRegistry registry) throws Exception {
        // Lets a test supply its own builder and circuit breaker registry; the request factory
        // comes from createAcceptingRequestFactory with the same three numbers.
        return new ZitiApiClientFactory(builder, Caffeine.newBuilder().build(), registry,
                ZitiApiClientFactory.createAcceptingRequestFactory(5, 5, 15));
    }

    ZitiApiClient adminClient(Semver version) {
        return factory().getClient(version, controller.getAddress(), ADMIN,
                passwordLogin(edgeAddress(controller), ADMIN, PASSWORD, ZitiTokenType.SESSION));
    }

    /** An unsigned JWT whose payload is the given claims; the stand-in reads only its issuer. */
    static String jwt(String claimsJson) {
        // JWT segments use URL-safe base64 without padding; the empty third segment leaves the
        // token ending in ".", for example "header.payload.".
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        return base64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + base64.encodeToString(claimsJson.getBytes(StandardCharsets.UTF_8)) + ".";
    }

    /** Runs the JDK's keytool, which makes the test certificates (no key material is committed). */
    static String keytool(String... args) throws Exception {
        // Uses keytool from the running JDK's java.home, so the test does not depend on PATH.
        var command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
        command.addAll(List.of(args));
        // Merging stderr into stdout lets one read capture error text; the output is read in full
        // before waitFor, so a full pipe cannot stall the process.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // A non-zero exit fails the test with keytool's own output in the message.
        if (process.waitFor() != 0) throw new IllegalStateException("keytool failed: " + output);
        return output;
    }

    /** What an application hands in to keep tokens between clients. */
    static class MapTokenCache implements ZitiSessionTokenCache {
        /**
         * ConcurrentHashMap rejects null keys and values, and getToken returns null for an unknown
         * id.
         */
        final Map<String, ZitiSessionToken> tokens = new ConcurrentHashMap<>();

        @Override
        public ZitiSessionToken getToken(String tokenId) {
            return tokens.get(tokenId);
        }

        @Override
        public ZitiSessionToken putToken(String tokenId, ZitiSessionToken token) {
            tokens.put(tokenId, token);
            // Returns the token it was given, which is also the value now stored.
            return token;
        }

        @Override
        public void removeToken(String tokenId) {
            tokens.remove(tokenId);
        }
    }
}

/*
 * Checks retries, back-off and the circuit breaker. FaultyTransport is added to the RestTemplate
 * as an interceptor and makes chosen requests throw SSLException, either before they are sent or
 * after the controller has acted on them. RetryConfiguration is loaded in an
 * ApplicationContextRunner to check the back-off and attempt limits that properties choose, and
 * which exceptions are retried. A last test checks that calls pass through the circuit breaker
 * keyed by the controller address.
 */
package io.taltenor.ziti.client;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import io.github.resilience4j.circuitbreaker.CallNotPermittedException;
import io.github.resilience4j.circuitbreaker.CircuitBreaker;
import io.github.resilience4j.circuitbreaker.CircuitBreakerRegistry;
import io.taltenor.ziti.client.ZitiSessionToken.ZitiTokenType;
import io.taltenor.ziti.config.RetryConfiguration;
import io.taltenor.ziti.domain.service.CreateZitiService;
import io.taltenor.ziti.domain.service.PatchZitiService;
import io.taltenor.ziti.domain.service.ZitiService;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLException;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.convert.ApplicationConversionService;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.retry.backoff.ExponentialRandomBackOffPolicy;
import org.springframework.retry.backoff.FixedBackOffPolicy;
import org.springframework.retry.support.RetryTemplate;

class ResilienceTest extends StandInSupport {

    /** Fails chosen requests as a broken TLS record would: before sending, or after the controller acted. */
    static class FaultyTransport implements ClientHttpRequestInterceptor {
        /**
         * Every request with the chosen method decrements it, and getAndDecrement keeps going
         * below zero once the failures are spent.
         */
        final AtomicInteger failuresLeft = new AtomicInteger();
        /**
         * volatile so that a change made by the test is seen by whichever thread runs the request.
         */
        volatile HttpMethod method;
        volatile boolean afterSending;

        void fail(HttpMethod method, int times, boolean afterSending) {
            this.method = method;
            this.afterSending = afterSending;
            failuresLeft.set(times);
        }

        @Override
        public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution) throws IOException {
            // Requests with other methods, and matching ones once the count is spent, go through
            // untouched.
            if (!request.getMethod().equals(method) || failuresLeft.getAndDecrement() <= 0) {
                return execution.execute(request, body);
            }
            // The controller receives and acts on the request, and the response is then closed and
            // dropped, as if the reply were lost.
            if (afterSending) execution.execute(request, body).close();
            throw new SSLException("Tag mismatch!");
        }
    }

    private ZitiApiClient client(FaultyTransport transport, CircuitBreakerRegistry registry) throws Exception {
        // RestTemplateBuilder returns a new builder here, leaving the inherited one unchanged. A
        // null registry is passed by the tests that don't check the breaker.
        return factory(restTemplateBuilder.additionalInterceptors(transport), registry).getClient(VERSION, controller.getAddress(), null,
                passwordLogin(edgeAddress(controller), ADMIN, PASSWORD, ZitiTokenType.SESSION));
    }

    @Test
    void loginsAndReadsAreRetriedUpToTheAttemptLimit() throws Exception {
        var transport = new FaultyTransport();
        // The login is a POST, so the one failure lands on it.
        transport.fail(HttpMethod.POST, 1, false);
        var client = client(transport, null);
        // Negative means a second POST followed the failed one, so the login was retried.
        assertThat(transport.failuresLeft.get()).isNegative();

        transport.fail(HttpMethod.GET, 2, false);
        // Two failed GETs are absorbed, and the third attempt succeeds.
        assertThat(client.edge().identityTypes().find()).hasSize(5);
        transport.fail(HttpMethod.GET, 3, false);
        // Three failures exhaust the attempts, and the SSLException surfaces wrapped in an
        // IllegalStateException.
        assertThatThrownBy(() -> client.edge().identityTypes().find())
                .isInstanceOf(IllegalStateException.class).hasRootCauseInstanceOf(SSLException.class);
        // Exactly zero: the three failures used up three attempts and no fourth GET was sent, so
        // the limit is three.
        assertThat(transport.failuresLeft.get()).isZero();
    }

    @Test
    void propertiesChooseTheBackoffAndTheLimits() {
        // Boot's conversion service, as a running application has it, reads the Duration property
        var runner = new ApplicationContextRunner()
                .withInitializer(context -> context.getBeanFactory().setConversionService(ApplicationConversionService.getSharedInstance()))
                .withConfiguration(AutoConfigurations.of(RetryConfiguration.class));
        // Without properties the read back-off is ExponentialRandomBackOffPolicy.
        runner.run(context -> assertThat(context.getBean("zitiReadBackOffPolicy")).isInstanceOf(ExponentialRandomBackOffPolicy.class));
        runner.withPropertyValues("io.taltenor.ziti.read.backoff.type=fixed", "io.taltenor.ziti.read.backoff.fixed-period=PT0.05S",
                        "io.taltenor.ziti.read.retry.max-attempts-count=2")
                .run(context -> {
                    // PT0.05S converts to a 50 ms period.
                    assertThat(context.getBean("zitiReadBackOffPolicy", FixedBackOffPolicy.class).getBackOffPeriod()).isEqualTo(50);
                    var calls = new AtomicInteger();
                    assertThatThrownBy(() -> context.getBean("zitiFindCallRetryTemplate", RetryTemplate.class).execute(c -> {
                        calls.incrementAndGet();
                        throw new SSLException("Tag mismatch");
                    })).isInstanceOf(SSLException.class);
                    // max-attempts-count=2 stops the find template after two calls, and it
                    // rethrows the last SSLException.
                    assertThat(calls).hasValue(2);
                });
        // The login template is shaped by the same read.* properties.
        runner.withPropertyValues("io.taltenor.ziti.read.retry.max-attempts-time=300", "io.taltenor.ziti.read.backoff.initial-interval=600")
                .run(context -> {
                    var calls = new AtomicInteger();
                    assertThatThrownBy(() -> context.getBean("zitiLoginCallRetryTemplate", RetryTemplate.class).execute(c -> {
                        calls.incrementAndGet();
                        throw new SSLException("Tag mismatch");
                    })).isInstanceOf(SSLException.class);
                    // the first back-off outlasts the time limit, so no second attempt starts
                    assertThat(calls).hasValue(1);
                });
    }

    @Test
    void authenticationAndStateErrorsAreNotRetriedUnlessAnSslErrorLiesBeneath() {
        // An initial interval of 1 keeps the retries in this test quick.
        new ApplicationContextRunner().withConfiguration(AutoConfigurations.of(RetryConfiguration.class))
                .withPropertyValues("io.taltenor.ziti.read.backoff.initial-interval=1")
                .run(context -> {
                    var template = context.getBean("zitiGetByIdCallRetryTemplate", RetryTemplate.class);
                    var calls = new AtomicInteger();
                    // An authentication error, a plain state error, and a state error wrapping an
                    // SSLException.
                    for (RuntimeException failure : new RuntimeException[]{
                            new ZitiNotAuthenticatedException("", null, HttpMethod.GET, null, HttpStatus.UNAUTHORIZED, "", null),
                            new IllegalStateException("no such state"),
                            new IllegalStateException(new SSLException("Tag mismatch"))}) {
                        calls.set(0);
                        assertThatThrownBy(() -> template.execute(c -> {
                            calls.incrementAndGet();
                            throw failure;
                        })).isSameAs(failure);
                        // Only the state error with an SSLException cause is retried, reaching
                        // three attempts, while the other two stop after one.
                        assertThat(calls).hasValue(failure.getCause() instanceof SSLException ? 3 : 1);
                    }
                });
    }

    @Test
    void callsPassThroughTheBreakerOfTheirAddress() throws Exception {
        var registry = CircuitBreakerRegistry.ofDefaults();
        var client = client(new FaultyTransport(), registry);
        // The breaker is named by the controller address string, so it is the one the client's
        // calls go through.
        CircuitBreaker breaker = registry.circuitBreaker(controller.getAddress().toString());
        client.edge().services().find();
        // At least two successes: the login and the find.
        assertThat(breaker.getMetrics().getNumberOfSuccessfulCalls()).isGreaterThanOrEqualTo(2);

        breaker.transitionToOpenState();
        // Once forced open, the breaker refuses the next call with CallNotPermittedException.
        assertThatThrownBy(() -> client.edge().services().find()).isInstanceOf(CallNotPermittedException.class);
    }

    @Test
    void afterATagMismatchTheClientWaitsUntilTheChangeShows() throws Exception {
        var transport = new FaultyTransport();
        var services = client(transport, null).edge().services();
        var create = new CreateZitiService();
        create.setName("mismatch-" + UUID.randomUUID());

        transport.fail(HttpMethod.POST, 1, true);
        // The controller has created the service but the reply is lost. create must still return
        // it with the requested name.
        ZitiService created = services.create(create);
        assertThat(created.getName()).isEqualTo(create.getName());

        transport.fail(HttpMethod.PATCH, 1, true);
        ZitiService patched = services.patch(created.getId(), new PatchZitiService(create.getName() + "-2", null, null, null, null));
        // The same holds for a patch whose reply is lost: the returned service shows the new name.
        assertThat(patched.getName()).isEqualTo(create.getName() + "-2");

        transport.fail(HttpMethod.DELETE, 1, true);
        services.delete(created.getId());
        // The lost delete still took effect, and the service is gone.
        assertThat(services.getById(created.getId())).isEmpty();
        // Zero, not negative: after each lost reply no second request of that method was sent.
        assertThat(transport.failuresLeft.get()).isZero();
    }
}

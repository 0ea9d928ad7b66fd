/*
 * Assembles a Spring Retry template for read calls from a back-off policy picked by a property and
 * a retry policy that allows a retry only when both the attempt limits and the exception rules
 * allow it. Each bean is guarded by @ConditionalOnMissingBean on its name, so an application can
 * replace any single piece while the rest still wire together through the @Qualifier names. Eight
 * per-call template beans at the end all return the one read template instance.
 */
package io.taltenor.ziti.config;

import io.taltenor.ziti.client.ZitiNotAuthenticatedException;
import io.taltenor.ziti.client.ZitiNotAuthorizedException;

import java.time.Duration;

import javax.net.ssl.SSLException;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.classify.BinaryExceptionClassifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.retry.RetryPolicy;
import org.springframework.retry.annotation.EnableRetry;
import org.springframework.retry.backoff.BackOffPolicy;
import org.springframework.retry.backoff.ExponentialRandomBackOffPolicy;
import org.springframework.retry.backoff.FixedBackOffPolicy;
import org.springframework.retry.policy.BinaryExceptionClassifierRetryPolicy;
import org.springframework.retry.policy.CompositeRetryPolicy;
import org.springframework.retry.policy.MaxAttemptsRetryPolicy;
import org.springframework.retry.policy.TimeoutRetryPolicy;
import org.springframework.retry.support.RetryTemplate;

@Configuration
@EnableRetry
public class RetryConfiguration {

    /**
     * Active when the type property is absent or equals "exponential-random". With the defaults,
     * delays start near 100 ms, grow by up to a factor of 1.5 with random jitter, and are capped
     * at 5000 ms.
     */
    @Bean("zitiReadBackOffPolicy")
    @ConditionalOnProperty(
            name = "io.taltenor.ziti.read.backoff.type",
            havingValue = "exponential-random",
            matchIfMissing = true)
    @ConditionalOnMissingBean(name = "zitiReadBackOffPolicy")
    public BackOffPolicy exponentialRandomReadBackOffPolicy(
            @Value("${io.taltenor.ziti.read.backoff.initial-interval:100}") long initialInterval,
            @Value("${io.taltenor.ziti.read.backoff.max-interval:5000}") long maxInterval,
            @Value("${io.taltenor.ziti.read.backoff.multiplier:1.5}") double multiplier
    ) {
        var backoffPolicy = new ExponentialRandomBackOffPolicy() ;
        backoffPolicy.setInitialInterval(initialInterval);
        backoffPolicy.setMaxInterval(maxInterval);
        backoffPolicy.setMultiplier(multiplier);
        return backoffPolicy;
    }

    /**
     * Active only when the type property is "fixed". Both back-off beans share one name, so at
     * most one of them is registered.
     */
    @Bean("zitiReadBackOffPolicy")
    @ConditionalOnProperty(
            name = "io.taltenor.ziti.read.backoff.type",
            havingValue = "fixed")
    @ConditionalOnMissingBean(name = "zitiReadBackOffPolicy")
    public BackOffPolicy fixedReadBackOffPolicy(
            @Value("${io.taltenor.ziti.read.backoff.fixed-period:PT5S}") Duration retryFixedDelay
    ) {
        var backoffPolicy = new FixedBackOffPolicy();
        // The default "PT5S" is an ISO-8601 duration, giving a 5000 ms pause between attempts.
        backoffPolicy.setBackOffPeriod(retryFixedDelay.toMillis());
        return backoffPolicy;
    }

    @Bean
    @ConditionalOnMissingBean(name = "zitiReadTimeoutRetryPolicy")
    public RetryPolicy zitiReadTimeoutRetryPolicy(
            @Value("${io.taltenor.ziti.read.retry.max-attempts-time:15000}") long maxAttemptTimeMs
    ) {
        // Retries stop once 15000 ms have passed since the retry context started, counting the
        // time spent in back-off as well.
        var retryPolicy = new TimeoutRetryPolicy();
        retryPolicy.setTimeout(maxAttemptTimeMs);
        return retryPolicy;
    }

    @Bean
    @ConditionalOnMissingBean(name = "zitiReadMaxAttemptsRetryPolicy")
    public RetryPolicy zitiReadMaxAttemptsRetryPolicy(
            @Value("${io.taltenor.ziti.read.retry.max-attempts-count:3}") int maxAttemptCount
    ) {
        // The count includes the first call, so the default of 3 means one call plus at most two
        // retries.
        return new MaxAttemptsRetryPolicy(maxAttemptCount);
    }

    @Bean
    @ConditionalOnMissingBean(name = "zitiReadBasicLimitsRetryPolicy")
    public RetryPolicy zitiReadBasicLimitsRetryPolicy(
            @Qualifier("zitiReadMaxAttemptsRetryPolicy") RetryPolicy zitiReadMaxAttemptsRetryPolicy,
            @Qualifier("zitiReadTimeoutRetryPolicy") RetryPolicy zitiReadTimeoutRetryPolicy
    ) {
        var compositeRetryPolicy = new CompositeRetryPolicy();
        // Pessimistic, so a retry needs both policies to agree, and whichever limit is reached
        // first ends the loop.
        compositeRetryPolicy.setOptimistic(false);
        compositeRetryPolicy.setPolicies(
                new RetryPolicy[]{zitiReadMaxAttemptsRetryPolicy, zitiReadTimeoutRetryPolicy});
        return compositeRetryPolicy;
    }

    @Bean
    @ConditionalOnMissingBean(name = "zitiReadExceptionRetryPolicy")
    public RetryPolicy zitiReadExceptionRetryPolicy() {

        // Traversing causes means an auth exception wrapped inside another exception still stops
        // retries. Since only notRetryOn is used, any other exception is classified as retryable.
        var zitiAuthExceptions = new BinaryExceptionClassifierRetryPolicy(
                BinaryExceptionClassifier.builder()
                        .traversingCauses()
                        .notRetryOn(ZitiNotAuthorizedException.class)
                        .notRetryOn(ZitiNotAuthenticatedException.class)
                        .build()
        );

        // Without cause traversal, only the thrown exception itself and its superclasses are
        // checked. A NumberFormatException is therefore not retried, while an
        // IllegalArgumentException wrapped in a RuntimeException is.
        var doNotRetryIseOrIae = new BinaryExceptionClassifierRetryPolicy(
                BinaryExceptionClassifier.builder()
                        .notRetryOn(IllegalStateException.class)
                        .notRetryOn(IllegalArgumentException.class)
                        .build()
        );

        // Only retryOn is used, so this policy returns false unless an SSLException appears
        // somewhere in the cause chain.
        var retrySSLExceptionAnywhere = new BinaryExceptionClassifierRetryPolicy(
                BinaryExceptionClassifier.builder()
                        .traversingCauses()
                        .retryOn(SSLException.class)
                        .build()
        );

        // Pessimistic: an exception is retryable here only when neither exclusion names it.
        var notExcluded = new CompositeRetryPolicy();
        notExcluded.setOptimistic(false);
        notExcluded.setPolicies(new RetryPolicy[]{doNotRetryIseOrIae, zitiAuthExceptions});

        var compositeRetryPolicy = new CompositeRetryPolicy();
        // Optimistic: a retry is allowed when an SSLException lies in the cause chain, or when
        // no exclusion names the exception.
        compositeRetryPolicy.setOptimistic(true);
        // Example: an IllegalStateException caused by an SSLException is retried because the first
        // policy allows it. A ZitiNotAuthorizedException with no SSL cause is rejected by both
        // policies, so it is not retried.
        compositeRetryPolicy.setPolicies(new RetryPolicy[]{
                retrySSLExceptionAnywhere,
                notExcluded
        });

        return compositeRetryPolicy;
    }

    @Bean
    @ConditionalOnMissingBean(name = "zitiReadRetryPolicy")
    public RetryPolicy zitiReadRetryPolicy(
            @Qualifier("zitiReadBasicLimitsRetryPolicy") RetryPolicy zitiReadBasicLimitsRetryPolicy,
            @Qualifier("zitiReadExceptionRetryPolicy") RetryPolicy zitiReadExceptionRetryPolicy
    ) {
        var compositeRetryPolicy = new CompositeRetryPolicy();
        // Pessimistic: an exception the rules allow is still not retried after 3 attempts or 15
        // seconds.
        compositeRetryPolicy.setOptimistic(false);
        compositeRetryPolicy.setPolicies(
                new RetryPolicy[]{zitiReadBasicLimitsRetryPolicy, zitiReadExceptionRetryPolicy});
        return compositeRetryPolicy;
    }

    @Bean
    @ConditionalOnMissingBean(name = "zitiReadRetryTemplate")
    public RetryTemplate zitiReadRetryTemplate(
            @Qualifier("zitiReadBackOffPolicy") BackOffPolicy zitiReadBackOffPolicy,
            @Qualifier("zitiReadRetryPolicy") RetryPolicy zitiReadRetryPolicy
    ) {
        var retryTemplate = new RetryTemplate();
        // The back-off policy only controls the pause between attempts, while the retry policy
        // decides whether another attempt happens at all.
        retryTemplate.setBackOffPolicy(zitiReadBackOffPolicy);
        retryTemplate.setRetryPolicy(zitiReadRetryPolicy);
        return retryTemplate;
    }

    @Bean
    @ConditionalOnMissingBean(name = "zitiFindAllCallRetryTemplate")
    public RetryTemplate zitiFindAllCallRetryTemplate(
            @Qualifier("zitiReadRetryTemplate") RetryTemplate readRetryTemplate) {
        // Returns the shared read template rather than a copy. Defining a bean with this name
        // replaces it for this kind of call only, and the other call beans keep the read template.
        return readRetryTemplate;
    }

    @Bean
    @ConditionalOnMissingBean(name = "zitiFindCallRetryTemplate")
    public RetryTemplate zitiFindCallRetryTemplate(
            @Qualifier("zitiReadRetryTemplate") RetryTemplate readRetryTemplate) {
        return readRetryTemplate;
    }

    @Bean
    @ConditionalOnMissingBean(name = "zitiGetByIdCallRetryTemplate")
    public RetryTemplate zitiGetByIdCallRetryTemplate(
            @Qualifier("zitiReadRetryTemplate") RetryTemplate readRetryTemplate) {
        return readRetryTemplate;
    }

    @Bean
    @ConditionalOnMissingBean(name = "zitiFromCallRetryTemplate")
    public RetryTemplate zitiFromCallRetryTemplate(
            @Qualifier("zitiReadRetryTemplate") RetryTemplate readRetryTemplate) {
        return readRetryTemplate;
    }

    @Bean
    @ConditionalOnMissingBean(name = "zitiLoginCallRetryTemplate")
    public RetryTemplate zitiLoginCallRetryTemplate(
            @Qualifier("zitiReadRetryTemplate") RetryTemplate readRetryTemplate) {
        return readRetryTemplate;
    }

    @Bean
    @ConditionalOnMissingBean(name = "createWaitRetryTemplate")
    public RetryTemplate createWaitRetryTemplate(
            @Qualifier("zitiReadRetryTemplate") RetryTemplate readRetryTemplate) {
        // The create, update and delete wait templates below also reuse the read template, so they
        // inherit the same attempt, time and exception limits unless overridden.
        return readRetryTemplate;
    }

    @Bean
    @ConditionalOnMissingBean(name = "updateWaitRetryTemplate")
    public RetryTemplate updateWaitRetryTemplate(
            @Qualifier("zitiReadRetryTemplate") RetryTemplate readRetryTemplate) {
        return readRetryTemplate;
    }

    @Bean
    @ConditionalOnMissingBean(name = "deleteWaitRetryTemplate")
    public RetryTemplate deleteWaitRetryTemplate(
            @Qualifier("zitiReadRetryTemplate") RetryTemplate readRetryTemplate) {
        return readRetryTemplate;
    }

}

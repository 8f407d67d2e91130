/*
 * Hands the broker an authenticator for each connecting client: every request is counted in a
 * metrics counter, then the pipeline registry selects a pipeline for that connection input and the
 * pipeline creates the authenticator using the shared topic permission resolver.
 */
package com.hivemq.extensions.security;

import config.TopicPermissionResolver;
import pipeline.PipelineRegistry;

import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extension.sdk.api.auth.Authenticator;
import com.hivemq.extension.sdk.api.auth.parameter.AuthenticatorProviderInput;
import com.hivemq.extension.sdk.api.services.auth.provider.AuthenticatorProvider;

import javax.inject.Inject;

public class SecurityAuthenticatorProvider implements AuthenticatorProvider {

    private final @NotNull PipelineRegistry pipelineRegistry;
    private final @NotNull TopicPermissionResolver topicPermissionResolver;
    private final @NotNull Counter connectCounter;

    @Inject
    public SecurityAuthenticatorProvider(final @NotNull PipelineRegistry pipelineRegistry,
                                         final @NotNull MetricRegistry metricRegistry,
                                         final @NotNull TopicPermissionResolver topicPermissionResolver) {
        this.pipelineRegistry = pipelineRegistry;
        this.topicPermissionResolver = topicPermissionResolver;
        // MetricRegistry.counter returns the counter already registered under this name or creates
        // it, so several provider instances would share one count.
        this.connectCounter = metricRegistry.counter("com.hivemq.extensions.ese.connect");
    }

    /**
     * Declared nullable; whatever the selected pipeline's createAuthenticator returns is passed
     * straight to the broker.
     */
    @Override
    public @Nullable Authenticator getAuthenticator(@NotNull final AuthenticatorProviderInput authenticatorProviderInput) {

        // Counted for every request.
        connectCounter.inc();

        // The pipeline is picked per connection input; it builds its authenticator with the topic
        // permission resolver.
        return pipelineRegistry.getPipeline(authenticatorProviderInput).createAuthenticator(topicPermissionResolver);
    }
}

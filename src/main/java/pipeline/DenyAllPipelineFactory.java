/*
 * Supplies DenyAllPipeline objects through the Dagger factory interface. get takes an access log
 * manager from the provider and builds a new pipeline with it. The static newInstance builds one
 * from a manager that is already resolved.
 */
package pipeline;

import dagger.internal.Factory;

import javax.inject.Provider;

import security.accesslog.AccessLogManager;

public final class DenyAllPipelineFactory implements Factory<DenyAllPipeline> {

    private final Provider<AccessLogManager> auditorProvider;

    public DenyAllPipelineFactory(final Provider<AccessLogManager> auditorProvider) {
        this.auditorProvider = auditorProvider;
    }

    public DenyAllPipeline createInstance() {
        return newInstance(auditorProvider.get());
    }

    public static DenyAllPipelineFactory create(final Provider<AccessLogManager> auditorProvider) {
        return new DenyAllPipelineFactory(auditorProvider);
    }

    public static DenyAllPipeline newInstance(final AccessLogManager auditor) {
        return new DenyAllPipeline(auditor);
    }

    @Override
    public DenyAllPipeline get() {
        return createInstance();
    }
}

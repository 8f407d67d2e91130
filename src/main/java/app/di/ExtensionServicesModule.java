/*
 * Exposes broker services and extension folders as Dagger bindings. The constructor reads both
 * home folders from the start input once. The provide methods then either return those fields or
 * fetch services from the static Services, EnterpriseServices and Builders accessors.
 */
package app.di;

import com.codahale.metrics.MetricRegistry;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.parameter.ExtensionStartInput;
import com.hivemq.extension.sdk.api.services.EnterpriseServices;
import com.hivemq.extension.sdk.api.services.Services;
import com.hivemq.extension.sdk.api.services.builder.Builders;
import com.hivemq.extension.sdk.api.services.builder.TopicPermissionBuilder;
import com.hivemq.extension.sdk.api.services.controlcenter.ControlCenterService;
import com.hivemq.extension.sdk.api.services.session.ClientService;

import app.security.startup.ControlCenterPipelineConfigurer;

import dagger.Module;
import dagger.Provides;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

import javax.inject.Named;
import javax.inject.Singleton;

@Module
public class ExtensionServicesModule {
    private final @NotNull File hivemqHome;
    private final @NotNull File extensionHome;

    public ExtensionServicesModule(final @NotNull ExtensionStartInput input){
        // Resolved through ControlCenterPipelineConfigurer, while the extension folder below comes
        // straight from the start input's extension information.
        this.hivemqHome = ControlCenterPipelineConfigurer.resolveHomeFolder(input);
        this.extensionHome = input.getExtensionInformation().getExtensionHomeFolder();
    }

    @Provides
    @Singleton
    @NotNull MetricRegistry metricRegistry() {
        return Services.metricRegistry();
    }

    @Provides
    @Singleton
    @NotNull ExecutorService extensionExecutorService() {
        return Services.extensionExecutorService();
    }

    /**
     * Uses the same accessor as the ExecutorService binding, so both injected types are served by
     * the extension executor service.
     */
    @Provides
    @Singleton
    @NotNull ScheduledExecutorService scheduledExecutorService() {
        return Services.extensionExecutorService();
    }

    @Provides
    @Singleton
    @NotNull ControlCenterService controlCenterService() {
        return EnterpriseServices.controlCenterService();
    }

    @Provides
    @Singleton
    @NotNull ClientService clientService() {
        return Services.clientService();
    }

    /**
     * Has no singleton scope, so each injection asks Builders again instead of sharing one
     * instance.
     */
    @Provides
    @NotNull TopicPermissionBuilder topicPermissionBuilder() {
        return Builders.topicPermission();
    }

    @Provides
    @Singleton
    @Named("extension-home")
    @NotNull File provideExtensionHome() {
        return extensionHome;
    }

    @Provides
    @Singleton
    @Named("isolated-extension-classloader")
    @NotNull ClassLoader isolatedClassLoader() {
        // Captures the context class loader of the thread that first requests this binding, and
        // the singleton scope keeps that loader afterwards.
        return Thread.currentThread().getContextClassLoader();
    }

    @Provides
    @Singleton
    @Named("hivemq-home")
    @NotNull File provideHivemqHome() {
        return hivemqHome;
    }

}

/*
 * Declares the four objects the extension obtains from its dependency graph and the modules that
 * supply their bindings; DaggerSecurityComponent implements it.
 */
package app.security.wiring;

import app.security.startup.ControlCenterPipelineConfigurer;
import app.security.startup.SecurityExtensionBootstrap;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extensions.security.runtime.expiry.AuthenticationExpirer;

import dagger.Component;

import javax.inject.Singleton;

import app.di.EmptyModule;
import app.di.ExtensionServicesModule;
import app.di.JacksonModule;
import app.di.PlaceholderModule;
import app.di.SecurityConfigModule;

@Component(
    modules = {
        SecurityConfigModule.class,
        ExtensionServicesModule.class,
        PlaceholderModule.class,
        JacksonModule.class,
        EmptyModule.class
    })
@Singleton
public interface SecurityComponent {
    @NotNull
    com.hivemq.extensions.security.SecurityAuthenticatorProvider authenticatorProvider();

    @NotNull
    SecurityExtensionBootstrap bootstrap();

    @NotNull
    ControlCenterPipelineConfigurer controlCenterPipelineConfigurer();

    @NotNull
    AuthenticationExpirer authenticationExpirer();
}

/*
 * Provides the ObjectMapper binding from a static module method that needs no module instance.
 */
package app.di;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.module.afterburner.AfterburnerModule;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

@Module
public interface JacksonModule {

    @Provides
    @Singleton
    static @NotNull ObjectMapper provideObjectMapper() {
        // Registers Afterburner and ignores unknown JSON properties instead of failing
        // deserialization on them.
        return new ObjectMapper()
                .registerModule(new AfterburnerModule())
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

}

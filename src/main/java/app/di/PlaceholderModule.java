/*
 * Declares a Dagger module that contributes no bindings at all.
 */
package app.di;

import dagger.Module;

@Module
public interface PlaceholderModule {
}

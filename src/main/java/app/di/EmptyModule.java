/*
 * Declares a Dagger module that contributes no bindings.
 */
package app.di;

import dagger.Module;

@Module
public interface EmptyModule {
}

/*
 * Constructs PreprocessorChain instances for Dagger from two providers, one for the
 * ExecutorService and one for the JwtParser. get resolves both and forwards them to the static
 * newPreprocessorChain, which calls the constructor directly. create only wraps the providers.
 */
package app.preprocess;

import app.jwt2.JwtParser;

import dagger.internal.Factory;

import java.util.concurrent.ExecutorService;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class PreprocessorChainFactory implements Factory<PreprocessorChain> {
  private final Provider<ExecutorService> executorProvider;

  private final Provider<JwtParser> jwtParserProvider;

  public PreprocessorChainFactory(Provider<ExecutorService> executorProvider,
      Provider<JwtParser> jwtParserProvider) {
    this.executorProvider = executorProvider;
    this.jwtParserProvider = jwtParserProvider;
  }

  @Override
  public PreprocessorChain get() {
    // Both providers are asked on every call, so the executor and parser come from whatever scope
    // those providers apply.
    return newPreprocessorChain(executorProvider.get(), jwtParserProvider.get());
  }

  public static PreprocessorChainFactory create(Provider<ExecutorService> executorProvider,
      Provider<JwtParser> jwtParserProvider) {
    return new PreprocessorChainFactory(executorProvider, jwtParserProvider);
  }

  // Can be called without providers when both dependencies are already at hand, and it adds no
  // checks of its own.
  public static PreprocessorChain newPreprocessorChain(ExecutorService executor,
      JwtParser jwtParser) {
    return new PreprocessorChain(executor, jwtParser);
  }
}

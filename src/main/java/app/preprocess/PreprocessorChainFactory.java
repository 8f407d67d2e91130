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

  private final Provider<JwtParser> storeProvider;

  public PreprocessorChainFactory(Provider<ExecutorService> executorProvider,
      Provider<JwtParser> storeProvider) {
    this.executorProvider = executorProvider;
    this.storeProvider = storeProvider;
  }

  @Override
  public PreprocessorChain get() {
    // Both providers are asked on every call, so the executor and store come from whatever scope
    // those providers apply.
    return newPreprocessorChain(executorProvider.get(), storeProvider.get());
  }

  public static PreprocessorChainFactory create(Provider<ExecutorService> executorProvider,
      Provider<JwtParser> storeProvider) {
    return new PreprocessorChainFactory(executorProvider, storeProvider);
  }

  public static PreprocessorChain newPreprocessorChain(ExecutorService executor,
      JwtParser variableStore) {
    return new PreprocessorChain(executor, variableStore);
  }
}

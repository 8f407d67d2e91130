/*
 * Supplies an ObjectMapper from the static JacksonModule method, so it holds no module and needs
 * no constructor arguments.
 */
package app.di;

import com.fasterxml.jackson.databind.ObjectMapper;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class ObjectMapperFactory implements Factory<ObjectMapper> {
  @Override
  public ObjectMapper get() {
    return provideObjectMapper();
  }

  public static ObjectMapperFactory getInstance() {
    return ObjectMapperFactory.InstanceHolder.INSTANCE;
  }

  // Nothing is cached here, so each call runs the module method and builds a new mapper.
  public static ObjectMapper provideObjectMapper() {
    return Preconditions.checkNotNull(JacksonModule.provideObjectMapper(), "Cannot return null from a non-@Nullable @Provides method");
  }

  // Holder idiom: the single factory instance is created on the first getInstance call.
  private static final class InstanceHolder {
    private static final ObjectMapperFactory INSTANCE = new ObjectMapperFactory();
  }
}

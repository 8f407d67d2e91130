/*
 * Stateless factory exposed as a lazily created singleton through the holder class. get and
 * createParser each build a new ConfigurationParser, so every call creates a new JAXB context.
 */
package config.loader;

import dagger.internal.Factory;

public final class ConfigurationParserFactory implements Factory<ConfigurationParser> {
  @Override
  public ConfigurationParser get() {
    return createParser();
  }

  public static ConfigurationParserFactory getInstance() {
    return Holder.INSTANCE;
  }

  public static ConfigurationParser createParser() {
    return new ConfigurationParser();
  }

  private static final class Holder {
    private static final ConfigurationParserFactory INSTANCE = new ConfigurationParserFactory();
  }
}

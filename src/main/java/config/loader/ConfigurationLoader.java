/*
 * Finds the configuration file under the extension home, parses it with an optional XSD and
 * returns the validated result. A file at the legacy location, directly in the home directory, is
 * preferred whenever it exists. Otherwise the file under conf is required, and a missing one
 * throws ConfigurationException. A missing schema only logs a warning, and parsing goes ahead
 * without schema validation.
 */
package config.loader;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extensions.security.config.entity.SecurityExtensionConfiguration;

import app.validation.ConfigurationValidator;

import java.io.File;
import java.nio.file.Path;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class ConfigurationLoader {

    @NotNull
    private static final Logger logger = LoggerFactory.getLogger(ConfigurationLoader.class);

    @Inject
    ConfigurationLoader(final @NotNull ConfigurationParser parser, final @Named("extension-home") @NotNull File extensionHome, final @NotNull ConfigurationValidator validator) {
        this.parser = parser;
        this.extensionHome = extensionHome;
        this.validator = validator;
    }

    @NotNull
    private final ConfigurationParser parser;

    @NotNull
    private final File extensionHome;

    @NotNull
    private final ConfigurationValidator validator;

    public @NotNull SecurityExtensionConfiguration load() {

        // Both candidate files have the same name and differ only by the conf directory:
        // home/enterprise-security-extension.xml versus
        // home/conf/enterprise-security-extension.xml.
        final Path legacyConfigPath = Path.of(extensionHome.getAbsolutePath(), "enterprise-security-extension.xml");
        final Path configPath = Path.of(extensionHome.getAbsolutePath(), "conf", "enterprise-security-extension.xml");
        final File xmlFile;

        final File legacyFile = legacyConfigPath.toFile();
        // If both files exist, the legacy one is used and the file under conf is ignored.
        if (legacyFile.exists()) {
            logger.warn("Using Enterprise Security Extension configuration file at the legacy location ({}). This is deprecated and will be removed in a future " +
                    "release. Please change the new location ({}).", legacyConfigPath, configPath);
            xmlFile = legacyFile;
        } else {
            xmlFile = configPath.toFile();
            if (!xmlFile.exists()) {
                logger.debug("The Enterprise Security Extension configuration file could not be located ({}).", configPath);
                throw new ConfigurationException("The Enterprise Security Extension configuration file was not found (" + configPath + ")");
            }
        }

        final Path schemaPath = Path.of(extensionHome.getAbsolutePath(), "conf", "enterprise-security-extension.xsd");
        File xsdFile = schemaPath.toFile();
        if (!xsdFile.exists()) {
            logger.warn("The Enterprise Security Extension schema file could not be located ({}). The configuration can not be verified.", schemaPath);
            // Null tells the parser to skip schema validation.
            xsdFile = null;
        }

        // Parse failures are thrown by the parser as ConfigurationException, so validation runs
        // only on a configuration that parsed.
        final SecurityExtensionConfiguration configuration = parser.parse(xmlFile, xsdFile);
        logger.debug("Reading ESE configuration file {}", configPath);

        // validate the file
        return validator.validate(configuration);
    }
}

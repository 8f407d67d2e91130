/*
 * Reads the configuration XML into a SecurityExtensionConfiguration with JAXB, optionally checked
 * against an XSD. The JAXB context and schema factory are built once in the constructor and
 * reused. Each parse makes its own unmarshaller, schema and SAX reader. The reader is set to
 * ignore external entities and external DTDs, and every caught failure is logged and rethrown as
 * ConfigurationException.
 */
package config.loader;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extensions.security.config.entity.SecurityExtensionConfiguration;

import java.io.File;

import javax.inject.Inject;
import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class ConfigurationParser {

    @NotNull
    private static final Logger logger = LoggerFactory.getLogger(ConfigurationParser.class);

    /**
     * Only a JAXB failure is caught here; it is logged and turned into ConfigurationException.
     */
    @Inject
    public ConfigurationParser() {
        try {
            jaxbContext = JAXBContext.newInstance(SecurityExtensionConfiguration.class);
            schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
        } catch (final JAXBException exception) {
            logger.error("The Enterprise Security Extension could not initialize XML parser.", exception);
            throw new ConfigurationException("Could not initialize XML parser.");
        }
    }

    @NotNull
    private final JAXBContext jaxbContext;
    @NotNull
    private final SchemaFactory schemaFactory;

    public @NotNull SecurityExtensionConfiguration parse(final @NotNull File xmlFile, final @Nullable File xsdFile) {

        try {
            // A fresh unmarshaller is made on each call, so the schema set on it belongs to this
            // parse only.
            final Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();

            if (xsdFile != null) {
                // The schema is compiled on every call. A broken XSD throws SAXException, which is
                // handled below like any parse error.
                final Schema schema = schemaFactory.newSchema(xsdFile);
                unmarshaller.setSchema(schema);
            }

            // read the file without resolving external entities or DTDs
            final SAXParserFactory parserFactory = SAXParserFactory.newInstance();
            // Namespace awareness lets JAXB match elements by the namespaces its mappings expect.
            parserFactory.setNamespaceAware(true);
            parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // An unsupported feature makes setFeature throw a SAXException or
            // ParserConfigurationException, which also ends in ConfigurationException.
            parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            final XMLReader xmlReader = parserFactory.newSAXParser().getXMLReader();

            // The file URI serves as the system id, so the reader opens the file itself.
            return (SecurityExtensionConfiguration) unmarshaller.unmarshal(
                    new SAXSource(xmlReader, new InputSource(xmlFile.toURI().toString())));
        } catch (final JAXBException | SAXException | ParserConfigurationException exception) {

            // Prefers the wrapped cause, which usually carries the underlying parser or schema
            // message.
            final Throwable cause = exception.getCause() == null ? exception : exception.getCause();

            // With no message, the cause is passed as the last argument, which SLF4J logs as a
            // stack trace; otherwise only the message text is logged.
            if (cause.getMessage() == null) {
                logger.error("The Enterprise Security Extension could not parse the configuration file {}.",
                    xmlFile.getAbsolutePath(), cause);
            } else {
                logger.error("The Enterprise Security Extension could not parse the configuration file {}. Reason: {}.",
                    xmlFile.getAbsolutePath(), cause.getMessage());
            }

            // The original exception is not attached, so the log above is the only record of the
            // reason.
            throw new ConfigurationException("Could not parse the configuration file");
        }
    }
}

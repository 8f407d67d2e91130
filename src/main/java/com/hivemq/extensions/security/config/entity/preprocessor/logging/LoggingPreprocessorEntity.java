/*
 * Holds the settings of a logging preprocessor as read from its XML element, and maps the chosen
 * level onto an SLF4J logger. The getters give the logger name, the message template, the level
 * and the codec that byte variables are rendered with. The nested Level enum has two matching
 * switches. One tells whether that level is enabled on a given logger, so a caller can skip
 * building a message that would be dropped. The other writes the text at that level.
 */
package com.hivemq.extensions.security.config.entity.preprocessor.logging;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extensions.security.config.entity.preprocessor.PreprocessorEntity;
import com.hivemq.extensions.security.crypto.Codec;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.slf4j.Logger;

/**
 * Binds to a <logging-preprocessor> element: the logger <name>, the <message> template, the
 * <level> and the <encoding> that byte variables are rendered with.
 */
@XmlRootElement(name = "logging-preprocessor")
public class LoggingPreprocessorEntity extends PreprocessorEntity {

    @XmlElement(name = "name", required = true)
    private @Nullable String name;

    @XmlElement(name = "message", required = true)
    private @Nullable String message;

    /**
     * The initializer keeps DEBUG when the document has no level element.
     */
    @XmlElement(name = "level", defaultValue = "debug")
    private @NotNull Level level = Level.DEBUG;

    /**
     * UTF8 is kept when no encoding element is given; the connect test below picks Hex instead,
     * which turns the password bytes into hex digits.
     */
    @XmlElement(name = "encoding", defaultValue = "UTF8")
    private @NotNull Codec codec = Codec.UTF8;

    /**
     * Null until bound, since the field has no initializer.
     */
    public @Nullable String getName() {
        return name;
    }

    public @Nullable String getMessage() {
        return message;
    }

    public @NotNull Level getLevel() {
        return level;
    }

    public @NotNull Codec getCodec() {
        return codec;
    }

    @XmlType(name = "logging-level")
    @XmlEnum
    public enum Level {
        @XmlEnumValue("trace") TRACE,
        @XmlEnumValue("debug") DEBUG,
        @XmlEnumValue("info") INFO,
        @XmlEnumValue("warn") WARN,
        @XmlEnumValue("error") ERROR;

        /**
         * ERROR falls to the default branch, so each of the five levels reaches its matching SLF4J
         * check.
         */
        public static boolean isLevelEnabled(final @NotNull Level level, final @NotNull Logger logger) {
            switch (level) {
                case TRACE:
                    return logger.isTraceEnabled();
                case DEBUG:
                    return logger.isDebugEnabled();
                case INFO:
                    return logger.isInfoEnabled();
                case WARN:
                    return logger.isWarnEnabled();
                default:
                    return logger.isErrorEnabled();
            }
        }

        /**
         * Follows the same case order as isLevelEnabled; ERROR, through the default branch, writes
         * with logger.error.
         */
        public static void logWithLevel(final @NotNull Level level, final @NotNull String text, final @NotNull Logger logger) {
            switch (level) {
                case TRACE:
                    logger.trace(text);
                    break;
                case DEBUG:
                    logger.debug(text);
                    break;
                case INFO:
                    logger.info(text);
                    break;
                case WARN:
                    logger.warn(text);
                    break;
                default:
                    logger.error(text);
            }
        }
    }
}

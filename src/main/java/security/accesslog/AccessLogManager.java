/*
 * Writes an access log of client and Control Center authentication and authorization events, and
 * keeps Dropwizard counters for client outcomes. Each on* method formats one line through
 * logDebug; for MQTT clients it also raises the matching counters. Control Center lines go only to
 * the class logger. The three client access loggers sit in volatile fields that applyConfiguration
 * replaces with one of three kinds: loggers writing to a rolling file appender, loggers writing
 * through to the broker log, or no-op loggers. Each run of applyConfiguration first detaches the
 * appender an earlier run attached.
 */
package security.accesslog;

import app.auth.AuthenticationResult;
import app.security.model.ControlCenterPermission;
import app.security.model.MqttPermission;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;

import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.auth.parameter.SimpleAuthInput;
import com.hivemq.extension.sdk.api.client.parameter.ConnectionInformation;
import com.hivemq.extension.sdk.api.client.parameter.ProxyInformation;
import com.hivemq.extension.sdk.api.services.controlcenter.parameter.ControlCenterAuthInput;
import com.hivemq.extensions.security.config.entity.SecurityExtensionConfiguration;
import com.hivemq.extensions.security.config.entity.accesslog.AccessLogEntity;

import java.io.File;
import java.net.InetAddress;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.helpers.NOPLogger;

/**
 * Component responsible for writing the authentication/authorization log.
 */
@Singleton
public class AccessLogManager {

    /**
     * Logger for this class; it also carries the Control Center access lines, so
     * applyConfiguration does not affect them and they follow whatever level the broker sets for
     * this class.
     */
    @NotNull
    private static final Logger LOG = LoggerFactory.getLogger(AccessLogManager.class);

    /**
     * authenticationFailures counts every client failure, and countAuthenticationFailure raises
     * exactly one of the six per-reason counters alongside it, so the reason counters sum to the
     * total.
     */
    @NotNull
    private final Counter unknownKeyFailures;
    @NotNull
    private final Counter wrongSecretFailures;
    @NotNull
    private final Counter validationFailures;
    @NotNull
    private final Counter authTimeoutFailures;
    @NotNull
    private final Counter authorizationTimeoutFailures;
    @NotNull
    private final Counter otherFailures;
    @NotNull
    private final Counter authenticationFailures;
    /**
     * Success counters cover clients only; Control Center successes are logged but not counted.
     */
    @NotNull
    private final Counter authenticationSuccesses;
    @NotNull
    private final Counter authorizationSuccesses;

    /**
     * Volatile because applyConfiguration swaps these loggers while the on* methods read them.
     * Before any configuration they are the plain loggers looked up in the constructor.
     */
    @NotNull
    private volatile Logger authenticationFailedLogger;
    @NotNull
    private volatile Logger authenticationSucceededLogger;
    @NotNull
    private volatile Logger authorizationSucceededLogger;

    /**
     * Broker home directory; access log files are placed below its log folder.
     */
    @NotNull
    private final File hivemqHome;

    @Inject
    public AccessLogManager(
            @NotNull final MetricRegistry metricRegistry,
            @NotNull @Named("hivemq-home") final File hivemqHome) {

        this.hivemqHome = hivemqHome;

        // The three totals reuse the access logger names, and each failure reason adds a suffix,
        // for example authentication-failed.wrong-secret.
        authenticationFailures = metricRegistry.counter("com.hivemq.extensions.ese.access.authentication-failed");
        unknownKeyFailures = metricRegistry.counter("com.hivemq.extensions.ese.access.authentication-failed.unknown-key");
        wrongSecretFailures = metricRegistry.counter("com.hivemq.extensions.ese.access.authentication-failed.wrong-secret");
        validationFailures = metricRegistry.counter("com.hivemq.extensions.ese.access.authentication-failed.validation");
        authTimeoutFailures = metricRegistry.counter("com.hivemq.extensions.ese.access.authentication-failed.authentication-timeout");
        authorizationTimeoutFailures = metricRegistry.counter("com.hivemq.extensions.ese.access.authentication-failed.authorization-timeout");
        otherFailures = metricRegistry.counter("com.hivemq.extensions.ese.access.authentication-failed.other");
        authenticationSuccesses = metricRegistry.counter("com.hivemq.extensions.ese.access.authentication-succeeded");
        authorizationSuccesses = metricRegistry.counter("com.hivemq.extensions.ese.access.authorization-succeeded");

        // No appender or level is set on these here, so until applyConfiguration runs, the lines
        // appear only if the broker's logging setup lets them through.
        authenticationFailedLogger = LoggerFactory.getLogger("com.hivemq.extensions.ese.access.authentication-failed");
        authenticationSucceededLogger = LoggerFactory.getLogger("com.hivemq.extensions.ese.access.authentication-succeeded");
        authorizationSucceededLogger = LoggerFactory.getLogger("com.hivemq.extensions.ese.access.authorization-succeeded");
    }

    /**
     * Logs the client ID, resolved address and reason text, then counts the failure; counters rise
     * even when the logger is the no-op one.
     */
    public void onClientAuthenticationFailed(
            @NotNull final SimpleAuthInput input,
            @NotNull final AuthenticationResult.AuthFailureReason failureReason) {
        logDebug(authenticationFailedLogger,
                "Client failed authentication: ID {}, IP {}, reason \"{}\".",
                input.getConnectPacket().getClientId(),
                resolveClientAddress(input.getConnectionInformation()),
                describeFailureReason(failureReason));
        countAuthenticationFailure(failureReason);
    }

    /**
     * Goes through LOG only and raises no counter.
     */
    public void onControlCenterAuthenticationFailed(
            @NotNull final ControlCenterAuthInput input,
            @NotNull final AuthenticationResult.AuthFailureReason failureReason) {
        logDebug(LOG,
                "Control Center user failed authentication: username {}, reason \"{}\".",
                input.getUsername(),
                describeFailureReason(failureReason));
    }

    public void onClientAuthenticationSucceeded(
            @NotNull final SimpleAuthInput input) {
        logDebug(authenticationSucceededLogger,
                "Client succeeded authentication: ID {}, IP {}.",
                input.getConnectPacket().getClientId(),
                resolveClientAddress(input.getConnectionInformation()));
        authenticationSuccesses.inc();
    }

    public void onControlCenterAuthenticationSucceeded(
            @NotNull final ControlCenterAuthInput input) {
        logDebug(LOG,
                "Control Center user succeeded authentication: username {}.",
                input.getUsername());
    }

    /**
     * Each permission is rendered by PermissionFormatter and the results are joined into one
     * bracketed list, so two permissions give "[Permission{...}, Permission{...}]" and an empty
     * list gives "[]".
     */
    public void onClientAuthorizationSucceeded(
            @NotNull final SimpleAuthInput input,
            @NotNull final List<MqttPermission> permissions) {
        logDebug(authorizationSucceededLogger,
                "Client succeeded authorization: ID {}, IP {}, permissions {}.",
                input.getConnectPacket().getClientId(),
                resolveClientAddress(input.getConnectionInformation()),
                permissions.stream().map(PermissionFormatter::format).collect(Collectors.joining(", ", "[", "]")));
        authorizationSuccesses.inc();
    }

    /**
     * Same list format as for clients, but through LOG and without a counter.
     */
    public void onControlCenterAuthorizationSucceeded(
            @NotNull final ControlCenterAuthInput input,
            @NotNull final List<ControlCenterPermission> permissions) {
        logDebug(LOG,
                "Control Center user succeeded authorization: username {}, permissions {}.",
                input.getUsername(),
                permissions.stream().map(PermissionFormatter::format).collect(Collectors.joining(", ", "[", "]")));
    }

    /**
     * Every access event is logged at debug level; resetWriteThroughLogger sets DEBUG on the access
     * loggers so these lines are written.
     */
    private void logDebug(@NotNull final Logger logger, @NotNull final String format, @NotNull final Object... args) {
        logger.debug(format, args);
    }

    /**
     * Prefers the source address carried in the proxy information, so a proxied client is logged
     * with the address the proxy reported. Without proxy information it falls back to the
     * connection's own address.
     */
    @NotNull
    private String resolveClientAddress(@NotNull final ConnectionInformation connectionInformation) {
        if (connectionInformation.getProxyInformation().isPresent()) {
            final ProxyInformation proxyInformation = connectionInformation.getProxyInformation().get();
            return proxyInformation.getSourceAddress().getHostAddress();
        } else {
            return hostAddressOrUnknown(connectionInformation.getInetAddress());
        }
    }

    /**
     * Returns the literal UNKNOWN when the connection has no address, so the log line keeps its
     * shape.
     */
    @NotNull
    private String hostAddressOrUnknown(@NotNull final Optional<InetAddress> inetAddress) {
        if (inetAddress.isPresent()) {
            return inetAddress.get().getHostAddress();
        } else {
            return "UNKNOWN";
        }
    }

    /**
     * Raises the total first, then one reason counter. Each listed case returns, so otherFailures
     * is reached only by reasons not listed; for WRONG_SECRET, the total and wrong-secret counters
     * each rise by one.
     */
    private void countAuthenticationFailure(@NotNull final AuthenticationResult.AuthFailureReason failureReason) {
        authenticationFailures.inc();
        switch (failureReason) {
            case UNKNOWN_KEY:
                unknownKeyFailures.inc();
                return;
            case WRONG_SECRET:
                wrongSecretFailures.inc();
                return;
            case VALIDATION_FAILED:
                validationFailures.inc();
                return;
            case AUTHENTICATION_TIMED_OUT:
                authTimeoutFailures.inc();
                return;
            case AUTHORIZATION_TIMED_OUT:
                authorizationTimeoutFailures.inc();
                return;
        }
        otherFailures.inc();
    }

    /**
     * UNKNOWN_KEY and WRONG_SECRET share one text, so the log line does not tell them apart even
     * though the counters do. Any reason not listed reads "other".
     */
    @NotNull
    public static String describeFailureReason(@NotNull final AuthenticationResult.AuthFailureReason failureReason) {
        switch (failureReason) {
            case UNKNOWN_KEY:
            case WRONG_SECRET:
                return "unknown authentication key or wrong authentication secret";
            case VALIDATION_FAILED:
                return "validation failed";
            case AUTHENTICATION_TIMED_OUT:
                return "authentication timed out";
            case AUTHORIZATION_TIMED_OUT:
                return "authorization timed out";
        }
        return "other";
    }

    /**
     * Builds one rolling file appender shared by all three access loggers. The file is
     * subFolder/fileName.log, and the policy rolls it daily to fileName.yyyy-MM-dd.log.gz in the
     * same folder. The encoder writes UTC ISO8601 time and, through %logger{0}, only the last
     * segment of the logger name, so a line reads "<time> UTC - authentication-failed - Client
     * failed authentication: ...".
     */
    private void configureAccessLogFile(
            @NotNull final File subFolder,
            @NotNull final String fileName,
            final boolean writeThrough) {

        final LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        final PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setPattern("%date{ISO8601, UTC} UTC - %logger{0} - %msg%n");
        encoder.setContext(loggerContext);

        final RollingFileAppender<ILoggingEvent> appender = new RollingFileAppender<>();
        appender.setFile(new File(subFolder, fileName + ".log").getAbsolutePath());
        // The appender is named after this class; resetWriteThroughLogger finds and removes an
        // earlier appender by this name.
        appender.setName(getClass().getName());
        appender.setEncoder(encoder);
        appender.setContext(loggerContext);

        final TimeBasedRollingPolicy rollingPolicy = new TimeBasedRollingPolicy<>();
        rollingPolicy.setFileNamePattern(subFolder.getAbsolutePath() + File.separator + fileName + ".%d{yyyy-MM-dd}.log.gz");
        rollingPolicy.setContext(loggerContext);
        rollingPolicy.setParent(appender);

        appender.setRollingPolicy(rollingPolicy);

        // Each logger is reset before the shared appender is attached, so a second configuration
        // replaces the earlier appender rather than adding another.
        authenticationFailedLogger = createLogger(
                appender, "com.hivemq.extensions.ese.access.authentication-failed", writeThrough);
        authenticationSucceededLogger = createLogger(
                appender, "com.hivemq.extensions.ese.access.authentication-succeeded", writeThrough);
        authorizationSucceededLogger = createLogger(
                appender, "com.hivemq.extensions.ese.access.authorization-succeeded", writeThrough);

        // Started after wiring, with the encoder and policy before the appender that uses them;
        // until appender.start returns, events reaching these loggers are not written to the file.
        encoder.start();
        rollingPolicy.start();
        appender.start();
    }

    /**
     * Additivity follows writeThrough. When it is true, each event also reaches the appenders of
     * ancestor loggers such as the broker's log; when it is false, the event goes only to the
     * access file.
     */
    @NotNull
    private Logger createLogger(@NotNull final RollingFileAppender<ILoggingEvent> appender, @NotNull final String name, final boolean writeThrough) {
        final ch.qos.logback.classic.Logger writeThroughLogger = resetWriteThroughLogger(name);
        writeThroughLogger.addAppender(appender);
        writeThroughLogger.setAdditive(writeThrough);
        return writeThroughLogger;
    }

    /**
     * Looks up this class's appender on the named logger by name, then stops it, which closes its
     * file, and detaches it. A logger without that appender keeps its other appenders untouched.
     */
    @NotNull
    private ch.qos.logback.classic.Logger resetWriteThroughLogger(@NotNull final String name) {
        final ch.qos.logback.classic.Logger writeThroughLogger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(name);
        final Appender<ILoggingEvent> oldAppender = writeThroughLogger.getAppender(getClass().getName());
        if (oldAppender != null) {
            oldAppender.stop();
            writeThroughLogger.detachAppender(oldAppender);
        }
        // After a reset, events reach only the inherited appenders, at the debug level that the
        // access events are logged at, whatever the broker's log level.
        writeThroughLogger.setAdditive(true);
        writeThroughLogger.setLevel(Level.DEBUG);
        return writeThroughLogger;
    }

    /**
     * Does all its work before returning an already completed future. Enabled takes precedence
     * over write-through: with both set, the file is used and writeThrough only decides
     * additivity.
     */
    @NotNull
    public CompletableFuture<Void> applyConfiguration(@NotNull final SecurityExtensionConfiguration config) {
        final AccessLogEntity access = config.getAccessLogEntity();
        if (access.isEnabled()) {
            // With subFolder access and fileName access, the file is
            // <hivemqHome>/log/access/access.log.
            final File accessLogSubFolder = new File(new File(hivemqHome, "log"), access.getSubFolder());
            LOG.info("Access log is written to {}.", new File(accessLogSubFolder, access.getFileName() + ".log").getAbsolutePath());
            configureAccessLogFile(accessLogSubFolder, access.getFileName(), access.isWriteThrough());
        } else if (access.isWriteThrough()) {
            LOG.info("Access log is written to hivemq.log.");
            // Write-through without a file removes this class's appender and keeps DEBUG on these
            // loggers, so the access events reach the broker's log.
            authenticationFailedLogger = resetWriteThroughLogger("com.hivemq.extensions.ese.access.authentication-failed");
            authenticationSucceededLogger = resetWriteThroughLogger("com.hivemq.extensions.ese.access.authentication-succeeded");
            authorizationSucceededLogger = resetWriteThroughLogger("com.hivemq.extensions.ese.access.authorization-succeeded");
        } else {
            LOG.warn("Access log was explicitly disabled in the Enterprise Security Extension configuration.");
            // A file appender set up before is stopped and detached, which closes its file.
            resetWriteThroughLogger("com.hivemq.extensions.ese.access.authentication-failed");
            resetWriteThroughLogger("com.hivemq.extensions.ese.access.authentication-succeeded");
            resetWriteThroughLogger("com.hivemq.extensions.ese.access.authorization-succeeded");
            // No-op loggers drop the lines, while the on* methods still raise their counters.
            authenticationFailedLogger = NOPLogger.NOP_LOGGER;
            authenticationSucceededLogger = NOPLogger.NOP_LOGGER;
            authorizationSucceededLogger = NOPLogger.NOP_LOGGER;
        }
        return CompletableFuture.completedFuture(null);
    }

}

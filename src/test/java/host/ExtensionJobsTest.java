/*
 * Runs the extension end to end inside Host. Each test writes an XML configuration into a
 * temporary extension home and drives connects through host.execute. The tests then assert on the
 * strings it returns and on captured log events. start returns null on success or the text of the
 * start error. The after-each hook stops the last host, and tests that start more than once stop
 * in between. The helpers build pipelines, a logging preprocessor whose messages go to a captured
 * test.log logger, and small jar files.
 */
package host;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import com.hivemq.extension.sdk.api.services.Services;
import com.hivemq.extensions.security.config.entity.runtime.RuntimeEntity;
import delay.AdaptiveDelayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;
import security.accesslog.AccessLogManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;

import static org.junit.jupiter.api.Assertions.*;

/** The jobs that need no outside server, each run through the host stand-in's start. */
class ExtensionJobsTest {

    /**
     * This pair of managers accepts every client; ALL_PERMITTED is the permission text the host
     * prints for such a connect.
     */
    static final String ALLOW_ALL = "<allow-all-authentication-manager/><allow-all-authorization-manager/>";
    static final String ALL_PERMITTED = "[# ALLOW activity=ALL qos=ALL retain=ALL shared=ALL group=#]";

    @TempDir
    Path home;
    /**
     * Host prints into this buffer through an autoflushing PrintStream.
     */
    final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    Host host;

    /** Writes the configuration (the content of the root element) into an extension home and starts the host on it. */
    String start(final String version, final String configuration) throws IOException {
        // createDirectories also makes the parent folders and accepts ones that exist, so repeated
        // starts in one test reuse the same home.
        final Path conf = Files.createDirectories(home.resolve("extension/conf"));
        // A null configuration writes no file, which leaves the missing-file case for the start to
        // report; a file written by an earlier start in the same test stays in place.
        if (configuration != null) {
            Files.writeString(conf.resolve("enterprise-security-extension.xml"),
                    "<enterprise-security-extension version=\"1\">" + configuration + "</enterprise-security-extension>");
        }
        // A fresh Host for each start, so a stopped one is not reused.
        host = new Host(new PrintStream(printed, true));
        // The extension and broker folders both sit under the temporary home; the access log test
        // later looks for its file below the broker folder.
        return host.start(home.resolve("extension").toFile(), home.resolve("broker").toFile(), version);
    }

    /** An SQL realm whose database is not there: it finishes its start not running. */
    static final String SQL_REALM_NOWHERE = "<sql-realm><name>db</name><enabled>true</enabled><configuration>"
            + "<db-type>POSTGRES</db-type><db-name>none</db-name><db-host>127.0.0.1</db-host><db-port>1</db-port>"
            + "<db-username>u</db-username><db-password>p</db-password></configuration></sql-realm>";
    /** A JWT realm runs without reaching its key endpoint; a password that is no token fails with an unknown key. */
    static final String JWT_REALM = "<jwt-realm><name>jwt</name><enabled>true</enabled><configuration>"
            + "<jwks-endpoint>http://127.0.0.1:1/jwks</jwks-endpoint></configuration></jwt-realm>";
    /**
     * Checks tokens from the realm named jwt with default validation settings, then authorizes
     * everything.
     */
    static final String JWT_MANAGER = "<jwt-authentication-manager><realm>jwt</realm><jwt-validation/></jwt-authentication-manager>"
            + "<allow-all-authorization-manager/>";

    /**
     * The empty realms element means these configurations run with no realm at all.
     */
    static String pipelines(final String... pipelines) {
        return "<realms/><pipelines>" + String.join("", pipelines) + "</pipelines>";
    }

    static String pipeline(final String listener, final String content) {
        return "<listener-pipeline listener=\"" + listener + "\">" + content + "</listener-pipeline>";
    }

    /**
     * The message is a plain literal here, so each logged event names the pipeline that ran.
     */
    static String logging(final String message) {
        return "<authentication-preprocessors><logging-preprocessor><name>test.log</name><message>" + message
                + "</message><level>error</level></logging-preprocessor></authentication-preprocessors>";
    }

    /**
     * Casts to the Logback Logger to attach an in-memory appender, which must be started to record
     * events; it stays attached once added.
     */
    static ListAppender<ILoggingEvent> capture(final String logger) {
        final ListAppender<ILoggingEvent> appender = new ListAppender<>();
        appender.start();
        ((Logger) LoggerFactory.getLogger(logger)).addAppender(appender);
        return appender;
    }

    static List<String> messages(final ListAppender<ILoggingEvent> appender) {
        return appender.list.stream().map(ILoggingEvent::getFormattedMessage).collect(Collectors.toList());
    }

    /**
     * Runs even when an assertion fails, so the host started last in each test is stopped.
     */
    @AfterEach
    void stop() {
        if (host != null) {
            host.stop();
        }
    }

    @Test
    void startsAllowsEverythingAndStops() throws Exception {
        // null from start means the start raised no error.
        assertNull(start("4.2.0", pipelines(pipeline("ALL", ALLOW_ALL))));
        assertEquals("connect c1: SUCCESS " + ALL_PERMITTED, host.execute("connect tcp c1 user pass"));
        assertEquals("disconnected c1", host.execute("disconnect c1"));
    }

    @Test
    void configurationErrorsPreventTheStart() throws Exception {
        // With no configuration file, the start reports the missing file.
        assertTrue(start("4.2.0", null).contains("configuration file was not found"));
        host.stop();
        // An unclosed pipelines element cannot be parsed.
        assertEquals("Could not parse the configuration file", start("4.2.0", "<pipelines>"));
        host.stop();
        // The only realm is an SQL database that cannot be reached, so it does not run, and with
        // no realm running the start fails.
        assertEquals("No realm could be started", start("4.2.0", "<realms>" + SQL_REALM_NOWHERE + "</realms><pipelines/>"));
    }

    @Test
    void theListenersPipelineElseAllElseDenyAll() throws Exception {
        final ListAppender<ILoggingEvent> log = capture("test.log");
        final String sqlOnRealmNotRunning = "<sql-authentication-manager><realm>db</realm></sql-authentication-manager>"
                + "<allow-all-authorization-manager/>";
        final String disabledJwtRealm = "<jwt-realm><name>off</name><enabled>false</enabled><configuration>"
                + "<jwks-endpoint>http://127.0.0.1:1/jwks</jwks-endpoint></configuration></jwt-realm>";
        final String jwtOnDisabledRealm = "<jwt-authentication-manager><realm>off</realm><jwt-validation/></jwt-authentication-manager>"
                + "<allow-all-authorization-manager/>";
        // tcp logs "tcp" and allows all; ssl uses an SQL manager on the realm that is not running;
        // ws uses a JWT manager on the disabled realm; ALL logs "all" and allows all.
        assertNull(start("4.2.0", "<realms>" + JWT_REALM + SQL_REALM_NOWHERE + disabledJwtRealm + "</realms>" + "<pipelines>"
                + pipeline("tcp", logging("tcp") + ALLOW_ALL) + pipeline("ssl", sqlOnRealmNotRunning)
                + pipeline("ws", jwtOnDisabledRealm) + pipeline("ALL", logging("all") + ALLOW_ALL) + "</pipelines>"));
        host.execute("connect tcp c1");
        host.execute("connect ws c2");
        // c1 takes the tcp pipeline. c2 and c3 fall back to ALL because their own pipelines point
        // at realms that are not running. So the log holds tcp, all, all, and c3 succeeds.
        assertTrue(host.execute("connect ssl c3").contains("SUCCESS"));
        assertEquals(List.of("tcp", "all", "all"), messages(log));
        host.stop();

        // With only a tcp pipeline and no ALL pipeline, a ws client gets the deny-all answer,
        // counted under the failure reason other.
        start("4.2.0", pipelines(pipeline("tcp", ALLOW_ALL)));
        assertEquals("connect c3: NOT_AUTHORIZED other", host.execute("connect ws c3"));
        assertEquals(1, Services.metricRegistry().counter("com.hivemq.extensions.ese.access.authentication-failed.other").getCount());
    }

    @Test
    void failedConnectsAreAnsweredNoSoonerThanTheMeanLatency() throws Exception {
        // The slow deny starts at one second and applies to connects that fail.
        start("4.2.0", "<runtime><slow-deny-initial-duration>PT1S</slow-deny-initial-duration></runtime><realms>" + JWT_REALM
                + "</realms><pipelines>" + pipeline("ALL", JWT_MANAGER) + "</pipelines>");
        // The clock starts before the connect, so the elapsed time covers the whole delayed
        // answer.
        final long started = System.nanoTime();
        assertEquals("connect c1: NOT_AUTHORIZED unknown authentication key or wrong authentication secret",
                host.execute("connect tcp c1 user not-a-token"));
        // The delay is kept in buckets of 256 ms.
        assertTrue(System.nanoTime() - started >= 740_000_000L);
        // A password that is not a token counts as unknown-key, and the other counter stays at
        // zero.
        assertEquals(1, Services.metricRegistry().counter("com.hivemq.extensions.ese.access.authentication-failed.unknown-key").getCount());
        assertEquals(0, Services.metricRegistry().counter("com.hivemq.extensions.ese.access.authentication-failed.other").getCount());
    }

    @Test
    void aFailingDelayedAnswerStopsNoLaterOne() throws Exception {
        // Tests AdaptiveDelayer directly, with no Host, on its own single-thread scheduler and a
        // 100 ms initial duration.
        final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        final RuntimeEntity runtime = new RuntimeEntity();
        runtime.setSlowDenyInitialDuration(Duration.ofMillis(100));
        final AdaptiveDelayer delayer = new AdaptiveDelayer(scheduler, runtime);
        final CountDownLatch failed = new CountDownLatch(1);
        // The first answer counts down and then throws. A second delay on the same delayer must
        // still run, which the awaits with a two-second limit check.
        delayer.delay(failed, latch -> {
            latch.countDown();
            throw new IllegalStateException("answer failed");
        }, 0);
        assertTrue(failed.await(2, TimeUnit.SECONDS));
        final CountDownLatch answered = new CountDownLatch(1);
        delayer.delay(answered, CountDownLatch::countDown, 0);
        assertTrue(answered.await(2, TimeUnit.SECONDS));
        // shutdownNow is needed because the scheduler belongs to this test.
        scheduler.shutdownNow();
    }

    @Test
    void preprocessorsFillTheVariablesInTurn() throws Exception {
        final ListAppender<ILoggingEvent> log = capture("test.log");
        // The plain preprocessor copies the username to string-1, and the password as Base64 to
        // string-2 and as Hex to string-6. The regex then keeps the part of string-1 before the @.
        // The split puts the client id parts into string-3 and string-4. The concatenation wraps
        // string-4, then string-3, in brackets into string-5.
        final String preprocessors = "<authentication-preprocessors>"
                + "<plain-preprocessor><transformations>"
                + "<transformation><from>mqtt-username</from><to>string-1</to></transformation>"
                + "<transformation encoding=\"Base64\"><from>mqtt-password</from><to>string-2</to></transformation>"
                + "<transformation encoding=\"Hex\"><from>mqtt-password</from><to>string-6</to></transformation>"
                + "</transformations></plain-preprocessor>"
                + "<regex-preprocessor><pattern>^(\\w+)@</pattern><group>1</group><variable>string-1</variable></regex-preprocessor>"
                + "<split-preprocessor><from>mqtt-clientid</from><to>string-3</to><to>string-4</to></split-preprocessor>"
                + "<concatenation-preprocessor prefix=\"[\" postfix=\"]\"><from>string-4</from><from>string-3</from><to>string-5</to></concatenation-preprocessor>"
                + "<logging-preprocessor><name>test.log</name><message>${string-1} ${string-2} ${string-6} ${string-5} ${mqtt-password}</message>"
                + "<level>error</level><encoding>Hex</encoding></logging-preprocessor>"
                + "</authentication-preprocessors>";
        start("4.2.0", pipelines(pipeline("ALL", preprocessors + ALLOW_ALL)));
        // The username alice@example becomes alice after the regex step.
        assertEquals("connect {{a}}{{b}}: SUCCESS " + ALL_PERMITTED, host.execute("connect tcp {{a}}{{b}} alice@example pw"));
        host.execute("connect tcp {{a}}{{}} alice@example pw");
        // The password pw is the bytes 0x70 0x77, so Base64 gives cHc= and Hex gives 7077. The
        // byte variable ${mqtt-password} is rendered with the logger's Hex encoding, giving 7077
        // again. Client {{a}}{{b}} gives [b][a]; {{a}}{{}} leaves string-4 empty, giving [][a].
        assertEquals(List.of("alice cHc= 7077 [b][a] 7077", "alice cHc= 7077 [][a] 7077"), messages(log));
    }

    @Test
    void accessLogEnabledDisabledAndWriteThrough() throws Exception {
        // The root logger is captured to see which access events are written through.
        final ListAppender<ILoggingEvent> root = capture(org.slf4j.Logger.ROOT_LOGGER_NAME);
        // The access log file sits in the broker's log folder, under the configured sub-folder and
        // file name.
        final File file = home.resolve("broker/log/audit/connects.log").toFile();
        final String accessLog = "<access-log><file-name>connects</file-name><sub-folder>audit</sub-folder>"
                + "<write-through>%s</write-through><enabled>%s</enabled></access-log>";
        // Enabled without write-through: entries go only to the file, and the root logger sees
        // none for c1; c2 on ws has no pipeline and fails with reason other.
        start("4.2.0", String.format(accessLog, false, true) + pipelines(pipeline("tcp", ALLOW_ALL)));
        host.execute("connect tcp c1");
        host.execute("connect ws c2");
        final String written = Files.readString(file.toPath());
        assertTrue(written.contains("authentication-succeeded - Client succeeded authentication: ID c1"), written);
        assertTrue(written.contains("authorization-succeeded - Client succeeded authorization: ID c1"), written);
        assertTrue(written.contains("authentication-failed - Client failed authentication: ID c2, IP 127.0.0.1, reason \"other\""), written);
        assertTrue(messages(root).stream().noneMatch(m -> m.contains("ID c1")));
        host.stop();

        // With write-through the root logger also receives the entries, and the file still gets
        // them.
        start("4.2.0", String.format(accessLog, true, true) + pipelines(pipeline("tcp", ALLOW_ALL)));
        host.execute("connect tcp c3");
        assertTrue(messages(root).stream().anyMatch(m -> m.contains("ID c3")));
        assertTrue(Files.readString(file.toPath()).contains("ID c3"));
        host.stop();

        // Disabled without write-through: nothing reaches the file, and no file appender named
        // after AccessLogManager is attached to the failure logger.
        start("4.2.0", String.format(accessLog, false, false) + pipelines(pipeline("tcp", ALLOW_ALL)));
        host.execute("connect tcp c4");
        assertFalse(Files.readString(file.toPath()).contains("ID c4"));
        assertNull(((Logger) LoggerFactory.getLogger("com.hivemq.extensions.ese.access.authentication-failed"))
                .getAppender(AccessLogManager.class.getName()));
        assertTrue(messages(root).stream().noneMatch(m -> m.contains("ID c4")));
        host.stop();

        // Write-through without the file, on access loggers that no file has set up, as on a fresh broker.
        for (final String name : List.of("authentication-succeeded", "authentication-failed")) {
            ((Logger) LoggerFactory.getLogger("com.hivemq.extensions.ese.access." + name)).setLevel(null);
        }
        // Write-through alone, with the file disabled, still brings both the success of c5 and the
        // failure of c6 to the root logger.
        start("4.2.0", String.format(accessLog, true, false) + pipelines(pipeline("tcp", ALLOW_ALL)));
        host.execute("connect tcp c5");
        host.execute("connect ws c6");
        assertTrue(messages(root).stream().anyMatch(m -> m.contains("succeeded authentication: ID c5")));
        assertTrue(messages(root).stream().anyMatch(m -> m.contains("failed authentication: ID c6")));
    }

    @Test
    void driverJarsAreLoadedAndUnknownLibJarsAreNot() throws Exception {
        // A jar under drivers/ldap should be on the extension's class path, while an unknown jar
        // in lib should not; a marker resource in each tells which.
        jar(home.resolve("extension/drivers/ldap/driver.jar"), "driver-marker.txt");
        jar(home.resolve("extension/lib/unknown.jar"), "lib-marker.txt");
        start("4.2.0", pipelines(pipeline("ALL", ALLOW_ALL)));
        // After start, the context class loader of the test thread is read as the extension's
        // loader.
        final ClassLoader extensionLoader = Thread.currentThread().getContextClassLoader();
        assertNotNull(extensionLoader.getResource("driver-marker.txt"));
        assertNull(extensionLoader.getResource("lib-marker.txt"));
    }

    /**
     * Writes a jar holding one single-byte entry, creating the parent folders first.
     */
    static void jar(final Path path, final String entry) throws IOException {
        Files.createDirectories(path.getParent());
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(path))) {
            jar.putNextEntry(new ZipEntry(entry));
            jar.write(1);
        }
    }
}

/*
 * Runs the JWT authentication manager and the JWT preprocessor through a full host start, against
 * a mock OAuth 2.0 server started once on loopback for the whole class. Each test hands its
 * temporary home to the shared ExtensionJobsTest helper and starts the host with a JWT realm that
 * points at the server's JWKS and introspection endpoints. It then sends connect commands through
 * jobs.host.execute and checks the returned strings and the lines captured from a logging
 * preprocessor. Tokens come from the same server, so only the issuer they are minted for decides
 * whether their signature matches the realm's keys.
 */
package host;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import no.nav.security.mock.oauth2.MockOAuth2Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.InetAddress;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static host.ExtensionJobsTest.*;
import static org.junit.jupiter.api.Assertions.*;

/** Job 8 (JWT authentication) and the JWT preprocessor through the start, against a mock OAuth 2.0 server on 127.0.0.1. */
class JwtThroughStartTest {

    static final MockOAuth2Server server = new MockOAuth2Server();
    /**
     * Authorization preprocessors that log the authorization key and role key at error level to
     * logger test.log, followed by an allow-all manager, so tests can read back the username and
     * roles that the JWT manager set.
     */
    static final String KEYS = "<authorization-preprocessors><logging-preprocessor><name>test.log</name>"
            + "<message>${authorization-key} ${authorization-role-key}</message><level>error</level></logging-preprocessor>"
            + "</authorization-preprocessors><allow-all-authorization-manager/>";

    @TempDir
    Path home;
    final ExtensionJobsTest jobs = new ExtensionJobsTest();

    @BeforeAll
    static void startServer() throws Exception {
        // Port 0 lets the system pick a free port; the endpoint URLs are read from the server
        // afterwards, so nothing depends on a fixed port.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    @AfterAll
    static void stopServer() {
        server.shutdown();
    }

    @AfterEach
    void stop() {
        // Stops the host after every test, so the next start on a fresh temporary home does not
        // meet a running one.
        jobs.stop();
    }

    /** Starts the host with a JWT realm on the server's default issuer (JWKS, introspection with basic auth). */
    String start(final String runtime, final String... pipelines) throws Exception {
        // The @TempDir home is new for each test, so it is handed to the shared helper before
        // every start.
        jobs.home = home;
        // The realm is named jwt, which must match the realm element that manager() writes; both
        // endpoints belong to the default issuer. Tests pass the returned value to assertNull,
        // treating null as a successful start.
        return jobs.start("4.2.0", runtime + "<realms><jwt-realm><name>jwt</name><enabled>true</enabled><configuration>"
                + "<jwks-endpoint>" + server.jwksUrl("default") + "</jwks-endpoint>"
                + "<introspection-endpoint>" + server.url("default/introspect") + "</introspection-endpoint>"
                + "<simple-auth><user-name>ese</user-name><password>secret</password></simple-auth>"
                + "</configuration></jwt-realm></realms><pipelines>" + String.join("", pipelines) + "</pipelines>");
    }

    static String manager(final String validation) {
        return "<jwt-authentication-manager><realm>jwt</realm><jwt-validation>" + validation + "</jwt-validation></jwt-authentication-manager>";
    }

    /** A token of subject alice with scopes mqtt and admin, living the given seconds (negative: expired that long ago). */
    static String token(final String issuer, final String tenant, final long lifetime) {
        // The issuer path picks the signing key: a token for other carries the realm's key id but
        // another key's signature, as the forged case below relies on. A negative lifetime gives a
        // token that is already expired.
        return server.issueToken(issuer, "alice", "default", Map.of("scope", List.of("mqtt", "admin"), "tenant", tenant), lifetime).serialize();
    }

    @Test
    void tokensAreCheckedAndSetUsernameAndRoles() throws Exception {
        // Captured before the start, so messages logged during the first connect are recorded.
        final ListAppender<ILoggingEvent> log = capture("test.log");
        // The tenant claim must equal the connecting client id, which is resolved from
        // ${mqtt-clientid} on each connect.
        final String tenant = "<custom-claims><claim><name>tenant</name><value>${mqtt-clientid}</value></claim></custom-claims>";
        // Two pipelines share the same validation, and only introspected adds introspection; a
        // zero slow-deny duration is configured for the refusals below.
        assertNull(start("<runtime><slow-deny-initial-duration>PT0S</slow-deny-initial-duration></runtime>", pipeline("tcp", manager(tenant) + KEYS),
                pipeline("introspected", manager("<enable-introspection>true</enable-introspection>" + tenant) + KEYS)));
        // Expired 120 s ago, which is inside the 300 s grace that the -400 case below exceeds.
        final String expiredInGrace = token("default", "c1", -120);
        final String valid = token("default", "c1", 60);
        final String foreign = token("other", "c1", 60);
        // A compact JWS is header.payload.signature, so cutting at the last dot keeps the valid
        // header and payload and appends the foreign token's signature.
        final String forged = valid.substring(0, valid.lastIndexOf('.')) + foreign.substring(foreign.lastIndexOf('.'));

        assertEquals("connect c1: SUCCESS " + ALL_PERMITTED, jobs.host.execute("connect introspected c1 u " + valid));
        // The subject alice became the authorization key, and each scope became a role rendered as
        // {{…}}.
        assertEquals(List.of("alice {{mqtt}}{{admin}}"), messages(log));
        // The tcp pipeline does not introspect, so a token expired within the grace period is
        // accepted there.
        assertEquals("connect c1: SUCCESS " + ALL_PERMITTED, jobs.host.execute("connect tcp c1 u " + expiredInGrace));
        for (final String refused : List.of(
                "connect introspected c1 u " + expiredInGrace, // the server answers active=false
                "connect tcp c1 u " + token("default", "c1", -400), // expired beyond the grace of 300 s
                "connect tcp c1 u " + forged, // the realm's key id, but the signature of another key
                "connect tcp c2 u " + valid)) { // tenant is not the client id
            // Only the NOT_AUTHORIZED outcome is compared, because the reason text differs per
            // case; the command is the failure message.
            assertTrue(jobs.host.execute(refused).contains(": NOT_AUTHORIZED"), refused);
        }
    }

    @Test
    void disconnectedOnceTheTokenExpires() throws Exception {
        // The expiry check runs every 0.1 s with no grace, and disconnect-after-expiry is set, so
        // the session ends shortly after the 3 s token lapses.
        start("<runtime><expiry-check-interval>PT0.1S</expiry-check-interval><expiry-grace-period>PT0S</expiry-grace-period></runtime>",
                pipeline("tcp", manager("<exp-grace disconnect-after-expiry=\"true\">0</exp-grace>") + KEYS));
        assertEquals("connect c1: SUCCESS " + ALL_PERMITTED, jobs.host.execute("connect tcp c1 u " + token("default", "c1", 3)));
        // Right after the connect the token is still valid, so no disconnect may have been printed
        // yet.
        assertFalse(jobs.printed.toString().contains("disconnected c1"));
        // Polls for at most 100 × 100 ms = 10 s and stops early once the disconnect line appears.
        for (int i = 0; i < 100 && !jobs.printed.toString().contains("disconnected c1"); i++) {
            Thread.sleep(100);
        }
        assertTrue(jobs.printed.toString().contains("disconnected c1"));
    }

    @Test
    void jwtPreprocessorWritesClaimsIntoVariables() throws Exception {
        final ListAppender<ILoggingEvent> log = capture("test.log");
        // The JWT preprocessor reads the MQTT password as the token, copies the tenant claim into
        // string-1 and the scope claim into string-2, and the logging preprocessor prints both.
        assertNull(start("", pipeline("ALL", "<authentication-preprocessors><jwt-preprocessor><source>mqtt-password</source><jwt-extractions>"
                + "<jwt-extraction><jwt-claim>tenant</jwt-claim><ese-variable>string-1</ese-variable></jwt-extraction>"
                + "<jwt-extraction><jwt-claim>scope</jwt-claim><ese-variable>string-2</ese-variable></jwt-extraction>"
                + "</jwt-extractions></jwt-preprocessor><logging-preprocessor><name>test.log</name><message>${string-1} ${string-2}</message>"
                + "<level>error</level></logging-preprocessor></authentication-preprocessors>" + ALLOW_ALL)));
        // The connect result is not checked; only the logged variables matter here.
        jobs.host.execute("connect tcp c1 u " + token("default", "acme", 60));
        // The scope list lands in a string variable in the same {{…}} form used for roles.
        assertEquals(List.of("acme {{mqtt}}{{admin}}"), messages(log));
    }
}

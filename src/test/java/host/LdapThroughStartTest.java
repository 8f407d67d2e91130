/*
 * Runs LDAP authentication, LDAP authorization and the X.509 preprocessor through a real host
 * start, against an in-memory directory built once by LdapRealmTest.directory(). Each test writes
 * an extension configuration with an LDAP realm bound to that directory plus the given pipelines,
 * starts a Host on per-test directories, and compares the strings returned by connect and login
 * commands with the expected outcomes. The plain preprocessor maps the password to the byte
 * secret, and optionally the MQTT username to the authentication key; the X.509 test takes the key
 * from the client certificate instead. The host field links start() to the @AfterEach hook, so the
 * last started host is stopped.
 */
package host;

import static host.ExtensionJobsTest.capture;
import static host.ExtensionJobsTest.messages;
import static host.ExtensionJobsTest.pipeline;
import static org.junit.jupiter.api.Assertions.*;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import java.io.File;
import java.io.PrintStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import ldap.LdapRealmTest;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** LDAP authentication and authorization (jobs 6, 7, 10) and the X.509 preprocessor, through the host stand-in's start. */
class LdapThroughStartTest {

    /**
     * The permission list a successful connect returns for alice; the order of entries is part of
     * the compared string.
     */
    static final String ALICE_PERMITTED = "[alice/# ALLOW activity=ALL qos=ZERO_ONE retain=NOT_RETAINED shared=NOT_SHARED group=#, "
            + "sensors/+ ALLOW activity=SUBSCRIBE qos=TWO retain=NOT_RETAINED shared=NOT_SHARED group=#]";
    /**
     * The reason returned for a refused connect, both for a wrong password and for a user the
     * configured search does not find.
     */
    static final String REFUSED = "unknown authentication key or wrong authentication secret";
    /**
     * Both managers use the realm named directory in start(); the authentication manager looks for
     * clients under ou=clients, and one test swaps that for ou=groups.
     */
    static final String MANAGERS = "<ldap-authentication-manager><realm>directory</realm><clients-rdns>ou=clients</clients-rdns>"
            + "</ldap-authentication-manager><ldap-authorization-manager><realm>directory</realm></ldap-authorization-manager>";
    /**
     * The %s slot takes extra transformations placed before the password-to-secret one:
     * USERNAME_KEY, or an empty string when the key comes from elsewhere.
     */
    static final String KEY_AND_SECRET = "<plain-preprocessor><transformations>%s<transformation><from>mqtt-password</from>"
            + "<to>authentication-byte-secret</to></transformation></transformations></plain-preprocessor>";
    static final String USERNAME_KEY = "<transformation><from>mqtt-username</from><to>authentication-key</to></transformation>";
    /**
     * Static so the class-level hooks can create and shut down the directory.
     */
    static InMemoryDirectoryServer server;

    @TempDir
    Path home;
    Host host;

    @BeforeAll
    static void directory() throws Exception {
        server = LdapRealmTest.directory();
    }

    @AfterAll
    static void shutDown() {
        server.shutDown(true);
    }

    @AfterEach
    void stop() {
        // A test that fails before calling start() leaves host null.
        if (host != null) {
            host.stop();
        }
    }

    /** Starts the host on an extension home whose configuration holds the LDAP realm and the given pipelines. */
    String start(final String version, final String pipelines) throws Exception {
        // start() later passes the extension directory and a sibling broker directory, both under
        // the per-test home.
        final Path conf = Files.createDirectories(home.resolve("extension/conf"));
        // The port is read from the running directory server; the realm binds as cn=admin under
        // base dc=example,dc=com.
        Files.writeString(conf.resolve("enterprise-security-extension.xml"), "<enterprise-security-extension version=\"1\"><realms>"
                + "<ldap-realm><name>directory</name><configuration><servers><ldap-server><host>127.0.0.1</host><port>"
                + server.getListenPort() + "</port></ldap-server></servers><base-dn>dc=example,dc=com</base-dn><simple-bind>"
                + "<rdns>cn=admin</rdns><userPassword>admin-secret</userPassword></simple-bind></configuration></ldap-realm>"
                + "</realms><pipelines>" + pipelines + "</pipelines></enterprise-security-extension>");
        // Host output goes to a null stream; results are read only from execute's return values.
        host = new Host(new PrintStream(PrintStream.nullOutputStream()));
        // The version string decides which features the host offers (see the 4.1.0 login case);
        // null is the expected result of a good start.
        return host.start(home.resolve("extension").toFile(), home.resolve("broker").toFile(), version);
    }

    static String preprocessors(final String... preprocessors) {
        return "<authentication-preprocessors>" + String.join("", preprocessors) + "</authentication-preprocessors>";
    }

    @Test
    void connectWithUserAndGroupPermissionsAndWrongPasswordRefused() throws Exception {
        // USERNAME_KEY makes the MQTT username the authentication key, so alice is looked up and
        // her password checked.
        assertNull(start("4.2.0", pipeline("tcp", preprocessors(String.format(KEY_AND_SECRET, USERNAME_KEY)) + MANAGERS)));
        assertEquals("connect c1: SUCCESS " + ALICE_PERMITTED, host.execute("connect tcp c1 alice alice-secret"));
        assertEquals("connect c2: NOT_AUTHORIZED " + REFUSED, host.execute("connect tcp c2 alice wrong"));
    }

    @Test
    void usersAreCachedPerSearchAndEntriesWithoutPermissionsAddNone() throws Exception {
        // This pipeline searches ou=groups, where alice is not found as a client.
        final String groupsManagers = MANAGERS.replace("ou=clients", "ou=groups");
        assertNull(start("4.2.0", pipeline("tcp", preprocessors(String.format(KEY_AND_SECRET, USERNAME_KEY)) + MANAGERS)
                + pipeline("groups", preprocessors(String.format(KEY_AND_SECRET, USERNAME_KEY)) + groupsManagers)));
        // The third connect repeats the first after alice was found under ou=clients and is still
        // refused, so a lookup that succeeded in one search does not serve the other.
        assertEquals("connect c1: NOT_AUTHORIZED " + REFUSED, host.execute("connect groups c1 alice alice-secret"));
        assertEquals("connect c2: SUCCESS " + ALICE_PERMITTED, host.execute("connect tcp c2 alice alice-secret"));
        assertEquals("connect c3: NOT_AUTHORIZED " + REFUSED, host.execute("connect groups c3 alice alice-secret"));
        // bob's own entry and his group visitors carry no hmq-topicPermission; his group operators does.
        assertEquals("connect c4: SUCCESS [sensors/+ ALLOW activity=SUBSCRIBE qos=TWO retain=NOT_RETAINED shared=NOT_SHARED group=#]",
                host.execute("connect tcp c4 bob bob-secret"));
    }

    @Test
    void controlCenterLoginWithPermissionsFrom420() throws Exception {
        final String controlCenter = "<control-center-pipeline>" + MANAGERS + "</control-center-pipeline>";
        assertNull(start("4.2.0", controlCenter));
        assertEquals("login alice: SUCCESS [MANAGE_USERS, VIEW_CLIENTS]", host.execute("login alice alice-secret"));
        assertEquals("login alice: REFUSED", host.execute("login alice wrong"));
        // The host is stopped before the restart, because start() replaces the field and the hook
        // would stop only the newer one.
        host.stop();
        // Under 4.1.0 the same pipeline gives no Control Center authenticator, so login reports
        // that instead of checking credentials.
        assertNull(start("4.1.0", controlCenter));
        assertEquals("login alice: no Control Center authenticator", host.execute("login alice alice-secret"));
    }

    @Test
    void certificateNamesFillTheVariablesAndTheSubjectNameAuthenticates() throws Exception {
        final ListAppender<ILoggingEvent> log = capture("test.log");
        // Subject common name becomes the authentication key, the issuer common name goes to
        // string-1, and the alternative-name common names go to string-2.
        final String x509 = "<x509-preprocessor><x509-extractions>"
                + "<x509-extraction><x509-field>subject-common-name</x509-field><ese-variable>authentication-key</ese-variable></x509-extraction>"
                + "<x509-extraction><x509-field>issuer-common-name</x509-field><ese-variable>string-1</ese-variable></x509-extraction>"
                + "<x509-extraction><x509-field>subject-alternative-common-names</x509-field><ese-variable>string-2</ese-variable></x509-extraction>"
                + "</x509-extractions></x509-preprocessor>";
        final String logging = "<logging-preprocessor><name>test.log</name><message>${authentication-key} ${string-1} ${string-2}"
                + "</message><level>error</level></logging-preprocessor>";
        // KEY_AND_SECRET gets no username transformation here, so the authentication key comes
        // only from the certificate, which the X.509 preprocessor reads first.
        assertNull(start("4.2.0", pipeline("tls", preprocessors(x509, String.format(KEY_AND_SECRET, ""), logging) + MANAGERS)));
        // The MQTT username nobody is ignored; the certificate's common name alice authenticates
        // with alice's password.
        assertEquals("connect c1: SUCCESS " + ALICE_PERMITTED,
                host.execute("connect tls c1 nobody alice-secret cert=" + certificate("alice", "alice-device", "alice-laptop")));
        // The username alice does not help, because the certificate names mallory, so alice's
        // password fails for that key.
        assertEquals("connect c2: NOT_AUTHORIZED " + REFUSED,
                host.execute("connect tls c2 alice alice-secret cert=" + certificate("mallory", "mallory-device")));
        // The logging preprocessor runs for both connects, the refused one included, in connect
        // order; both issuers read Example CA.
        assertEquals(List.of("alice Example CA {{alice-device}}{{alice-laptop}}", "mallory Example CA {{mallory-device}}"), messages(log));
    }

    /** A client certificate (signed with its own key) with the subject common name and directory names as subject alternative names, as a PEM file. */
    String certificate(final String commonName, final String... alternativeNames) throws Exception {
        // The certificate is signed with its own subject key, while the issuer name says Example
        // CA, so issuer and signer differ.
        final KeyPair keys = KeyPairGenerator.getInstance("EC").generateKeyPair();
        final GeneralName[] names = new GeneralName[alternativeNames.length];
        for (int i = 0; i < names.length; i++) {
            // Alternative names are directory names, so the preprocessor can read a common name
            // from each.
            names[i] = new GeneralName(new X500Name("CN=" + alternativeNames[i]));
        }
        // Serial 1, valid from now for 3_600_000 ms, which is one hour; the alternative-name
        // extension is not marked critical.
        final byte[] der = new JcaX509v3CertificateBuilder(new X500Name("CN=Example CA"), BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 3_600_000),
                new X500Name("CN=" + commonName + ",O=Example"), keys.getPublic()).addExtension(Extension.subjectAlternativeName, false, new GeneralNames(names))
                .build(new JcaContentSignerBuilder("SHA256withECDSA").build(keys.getPrivate())).getEncoded();
        // The file is named after the common name, so the alice and mallory certificates do not
        // overwrite each other.
        final Path pem = home.resolve(commonName + ".pem");
        // The MIME encoder wraps the Base64 text into lines of at most 76 characters, matching the
        // PEM layout.
        Files.writeString(pem, "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(der) + "\n-----END CERTIFICATE-----\n");
        return pem.toString();
    }
}

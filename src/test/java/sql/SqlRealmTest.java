/*
 * Runs one pipeline test per database type, PostgreSQL and MySQL, each expected on its default
 * port on the loopback address with a superuser that needs no password. The test recreates a
 * database, loads the class path schema and seeds one user per HashFunction, roles, topic
 * permissions and control center permissions. It then writes an extension home holding the driver
 * jars and an XML configuration, starts a Host on it and compares the text each connect or login
 * command returns. addUser must hash the way the realm checks passwords, or every login fails.
 */
package sql;

import com.hivemq.extensions.security.config.entity.realm.sql.SqlType;
import com.hivemq.extensions.security.crypto.HashFunction;
import host.Host;
import org.bouncycastle.crypto.generators.BCrypt;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.util.Base64;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** SQL realm through the host stand-in on a database the test fills with the shipped schema. */
class SqlRealmTest {

    /** Copied there by the build; the drivers are not on the test class path. */
    private static final File DRIVERS = new File("target/extension-home/drivers/jdbc");
    /**
     * %1$s is the database type, %2$d the port and %3$s the user; the empty password matches
     * connect(), which sends only a user. Realm down points at port 1, where no database is
     * expected to listen, and the control center pipeline reuses realm db.
     */
    private static final String CONFIG = """
            <enterprise-security-extension version="1"><realms>
              <sql-realm><name>db</name><configuration><db-type>%1$s</db-type><db-name>ese_test</db-name>
                <db-host>127.0.0.1</db-host><db-port>%2$d</db-port><db-username>%3$s</db-username><db-password/></configuration></sql-realm>
              <sql-realm><name>down</name><configuration><db-type>%1$s</db-type><db-name>ese_test</db-name>
                <db-host>127.0.0.1</db-host><db-port>1</db-port><db-username>%3$s</db-username><db-password/></configuration></sql-realm>
            </realms><pipelines>
              <listener-pipeline listener="sql"><sql-authentication-manager><realm>db</realm></sql-authentication-manager>
                <sql-authorization-manager><realm>db</realm><use-authorization-key>true</use-authorization-key></sql-authorization-manager></listener-pipeline>
              <listener-pipeline listener="down"><sql-authentication-manager><realm>down</realm></sql-authentication-manager>
                <sql-authorization-manager><realm>down</realm></sql-authorization-manager></listener-pipeline>
              <control-center-pipeline><sql-authentication-manager><realm>db</realm></sql-authentication-manager>
                <sql-authorization-manager><realm>db</realm><use-authorization-key>true</use-authorization-key></sql-authorization-manager></control-center-pipeline>
            </pipelines></enterprise-security-extension>""";

    /**
     * JUnit gives each invocation of the parameterized test its own directory, so both database
     * types start from an empty home.
     */
    @TempDir
    Path home;

    @ParameterizedTest
    @EnumSource(names = {"POSTGRES", "MYSQL"})
    void sqlPipelines(final SqlType type) throws Exception {
        final boolean pg = type == SqlType.POSTGRES;
        final String user = pg ? "postgres" : "root";
        // On PostgreSQL this joins the postgres maintenance database, on MySQL no database (empty
        // name), because ese_test cannot be dropped while it is the connection's own database.
        try (Connection admin = connect(pg, pg ? "postgres" : "", user)) {
            // WITH (FORCE) is PostgreSQL syntax that ends other sessions still using the database;
            // MySQL takes the plain statement.
            admin.createStatement().execute("DROP DATABASE IF EXISTS ese_test" + (pg ? " WITH (FORCE)" : ""));
            admin.createStatement().execute("CREATE DATABASE ese_test");
        }
        try (Connection db = connect(pg, "ese_test", user)) {
            final String schema = new String(getClass().getResourceAsStream("/sql/schema.sql").readAllBytes(), StandardCharsets.UTF_8);
            // The split is on every semicolon, so the schema file must not hold semicolons inside
            // literals or routine bodies; the blank piece after the last semicolon is skipped.
            for (final String statement : schema.split(";")) {
                if (!statement.isBlank()) {
                    db.createStatement().execute(statement);
                }
            }
            insert(db, "INSERT INTO roles VALUES (1, ?)", "readers");
            int id = 0;
            // Users get ids 1, 2 and so on in enum order, each named after its lowercased
            // function; the user_permissions row for user 1 reaches the plain user only if PLAIN
            // is the first constant, as the expected c3 result requires.
            for (final HashFunction function : HashFunction.values()) {
                // BCrypt gets cost 4, the lowest BouncyCastle accepts; plain text takes no rounds.
                final int iterations = switch (function) { case PLAIN -> 0; case BCRYPT -> 4; case PKCS5S2 -> 1000; default -> 3; };
                addUser(db, "users", ++id, function.name().toLowerCase(), function, iterations);
                insert(db, "INSERT INTO user_roles VALUES (?, 1)", id);
            }
            // Named as an MQTT user: a login must not be answered from that user's cached row.
            addUser(db, "cc_users", 1, "plain", HashFunction.SHA512, 5);
            // The columns after id are the topic and seven flags; the expected output shows that
            // this row gives subscribe only, QoS 0, not retained and not shared.
            insert(db, "INSERT INTO permissions VALUES (1, ?, ?, ?, ?, ?, ?, ?, ?, NULL)", "role/topic", false, true, true, false, false, false, false);
            // The placeholder is replaced by the connecting client's id, so client c3 gets
            // users/c3/#.
            insert(db, "INSERT INTO permissions VALUES (2, ?, ?, ?, ?, ?, ?, ?, ?, NULL)", "users/${mqtt-clientid}/#", true, true, true, true, true, true, false);
            insert(db, "INSERT INTO role_permissions VALUES (1, 1)");
            // Role 1 gets permission 1 and user 1 gets permission 2 directly, so the plain user
            // sees both.
            insert(db, "INSERT INTO user_permissions VALUES (1, 2)");
            insert(db, "INSERT INTO cc_roles VALUES (1, ?)", "operators");
            insert(db, "INSERT INTO cc_user_roles VALUES (1, 1)");
            insert(db, "INSERT INTO cc_permissions VALUES (1, ?), (2, ?)", "VIEW_CLIENTS", "SUPER_ADMIN");
            insert(db, "INSERT INTO cc_role_permissions VALUES (1, 1)");
            // Control center user 1 gets VIEW_CLIENTS through role operators and SUPER_ADMIN
            // directly.
            insert(db, "INSERT INTO cc_user_permissions VALUES (1, 2)");
        }
        Files.createDirectories(home.resolve("drivers/jdbc"));
        // listFiles() returns null when the directory is missing, which fails here with a
        // NullPointerException.
        for (final File jar : DRIVERS.listFiles()) {
            Files.copy(jar.toPath(), home.resolve("drivers/jdbc").resolve(jar.getName()));
        }
        Files.createDirectories(home.resolve("conf"));
        // For POSTGRES this fills in db-type POSTGRES, port 5432 and user postgres.
        Files.writeString(home.resolve("conf/enterprise-security-extension.xml"), String.format(CONFIG, type, pg ? 5432 : 3306, user));

        // Host output goes to a null stream; results are read only from what execute returns.
        final Host host = new Host(new PrintStream(PrintStream.nullOutputStream()));
        // A null result is what the test takes as a successful start.
        assertNull(host.start(home.toFile(), home.toFile(), "4.2.0"));
        try {
            for (final HashFunction function : HashFunction.values()) {
                final String name = function.name().toLowerCase();
                // The command carries listener, client id, user and password; each function's user
                // must pass with its own password and fail with a wrong one.
                final String outcome = host.execute("connect sql c1 " + name + " pw-" + name);
                assertTrue(outcome.startsWith("connect c1: SUCCESS"), outcome);
                assertTrue(host.execute("connect sql c1 " + name + " pw-wrong").startsWith("connect c1: NOT_AUTHORIZED"), name);
            }
            assertTrue(host.execute("connect sql c2 nobody pw-plain").startsWith("connect c2: NOT_AUTHORIZED"));
            // Compared exactly, so the order matters: the role's permission comes first, then the
            // user's own with the client id put in.
            assertEquals("connect c3: SUCCESS [role/topic ALLOW activity=SUBSCRIBE qos=ZERO retain=NOT_RETAINED shared=NOT_SHARED group=#, "
                    + "users/c3/# ALLOW activity=ALL qos=ALL retain=ALL shared=NOT_SHARED group=#]", host.execute("connect sql c3 plain pw-plain"));
            // A client id holding a topic wildcard gets no permission that substitutes it.
            assertEquals("connect +: SUCCESS [role/topic ALLOW activity=SUBSCRIBE qos=ZERO retain=NOT_RETAINED shared=NOT_SHARED group=#]",
                    host.execute("connect sql + plain pw-plain"));
            // The two permissions come from different tables, one through the role and one direct,
            // and both must appear.
            assertEquals("login plain: SUCCESS [SUPER_ADMIN, VIEW_CLIENTS]", host.execute("login plain pw-plain"));
            assertEquals("login plain: REFUSED", host.execute("login plain pw-wrong"));
            // Listener down uses the unreachable realm, which must end in NOT_AUTHORIZED rather
            // than an error or success.
            assertTrue(host.execute("connect down c4 plain pw-plain").startsWith("connect c4: NOT_AUTHORIZED"));
        } finally {
            host.stop();
        }
    }

    private static Connection connect(final boolean pg, final String database, final String user) throws Exception {
        // Each call builds a class loader holding only one driver jar; the driver is then used
        // through Driver.connect instead of DriverManager.
        final URLClassLoader loader = new URLClassLoader(new URL[]{new File(DRIVERS, pg ? "postgresql-42.7.13.jar" : "mysql-connector-j-9.7.0.jar").toURI().toURL()});
        final Driver driver = (Driver) loader.loadClass(pg ? "org.postgresql.Driver" : "com.mysql.cj.jdbc.Driver").getConstructor().newInstance();
        final Properties properties = new Properties();
        properties.put("user", user);
        // Driver.connect gives null for a URL it does not accept, so each driver is paired with
        // its own URL scheme.
        return driver.connect((pg ? "jdbc:postgresql://127.0.0.1:5432/" : "jdbc:mysql://127.0.0.1:3306/") + database, properties);
    }

    private static void insert(final Connection db, final String sql, final Object... values) throws Exception {
        try (PreparedStatement statement = db.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                // JDBC parameter indexes start at 1, and setObject lets the driver choose the SQL
                // type, such as boolean for the flag columns.
                statement.setObject(i + 1, values[i]);
            }
            statement.executeUpdate();
        }
    }

    /** Stores "pw-" + name hashed the way each function is specified, salt and hash in Base64. */
    private static void addUser(final Connection db, final String table, final int id, final String name,
                                final HashFunction function, final int iterations) throws Exception {
        final byte[] password = ("pw-" + name).getBytes(StandardCharsets.UTF_8);
        // PLAIN gets an empty salt, stored as an empty Base64 string; other users get a salt built
        // from their name.
        final byte[] salt = function == HashFunction.PLAIN ? new byte[0] : ("salt-" + name).getBytes(StandardCharsets.UTF_8);
        final byte[] hash = switch (function) {
            case PLAIN -> password;
            // PBKDF2 with HMAC-SHA512 yields a 256-bit, 32-byte key; for user pkcs5s2 that takes
            // 1000 rounds.
            case PKCS5S2 -> SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512")
                    .generateSecret(new PBEKeySpec(("pw-" + name).toCharArray(), salt, iterations, 256)).getEncoded();
            // BCrypt is fed the 64-byte SHA-512 of the password, within its 72-byte limit, and the
            // 16-byte MD5 of the salt, the salt length it requires.
            case BCRYPT -> BCrypt.generate(MessageDigest.getInstance("SHA-512").digest(password), MessageDigest.getInstance("MD5").digest(salt), iterations);
            default -> {
                // Only MD5 picks MD5; every other function that reaches here uses SHA-512.
                final MessageDigest digest = MessageDigest.getInstance(function == HashFunction.MD5 ? "MD5" : "SHA-512");
                digest.update(salt);
                // digest(byte[]) finishes and resets, so the salt enters only this first round and
                // later rounds hash just the previous result; 3 iterations give three digests, and
                // 0 or 1 give one.
                byte[] result = digest.digest(password);
                for (int i = 1; i < iterations; i++) {
                    result = digest.digest(result);
                }
                yield result;
            }
        };
        final Base64.Encoder base64 = Base64.getEncoder();
        // The function is stored by its enum name, such as SHA512, after the id, name, hash, salt
        // and iteration count.
        insert(db, "INSERT INTO " + table + " VALUES (?, ?, ?, ?, ?, ?)", id, name, base64.encodeToString(hash),
                base64.encodeToString(salt), iterations, function.name());
    }
}

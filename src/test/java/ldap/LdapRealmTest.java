/*
 * Starts an in-memory LDAP directory from the class path schema and LDIF and one shared LdapRealm
 * against it. It then checks that an authentication manager and a realm authorizer, working on one
 * context, log alice in and return permissions tied to her DN and her group's DN. The server,
 * realm, manager entity and executor are static and shared, so start() must finish before any
 * test, and stop() tears them down in order. A realm aimed at a freed port must stay not running.
 */
package ldap;

import static org.junit.jupiter.api.Assertions.*;

import authorization.realm.RealmAuthorizer;
import com.codahale.metrics.MetricRegistry;
import com.hivemq.extension.sdk.api.async.Async;
import com.hivemq.extension.sdk.api.auth.parameter.SimpleAuthInput;
import com.hivemq.extension.sdk.api.packets.connect.ConnectPacket;
import com.hivemq.extensions.security.config.entity.authentication.LdapAuthenticationManagerEntity;
import com.hivemq.extensions.security.config.entity.realm.ldap.LdapRealmEntity;
import com.hivemq.extensions.security.config.entity.realm.ldap.LdapServer;
import com.hivemq.extensions.security.config.entity.realm.ldap.LdapSimpleBindEntity;
import com.hivemq.extensions.security.config.entity.runtime.RuntimeEntity;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.schema.Schema;
import config.SimpleAuthContext;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import ldap2.LdapAuthenticationManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The LDAP realm with its authentication and authorization managers, against an in-memory directory. */
public class LdapRealmTest {

    /**
     * The expected results use this DN, and OPERATORS, as the role names of the two permissions.
     */
    static final String ALICE = "uid=alice,ou=clients,dc=example,dc=com";
    static final String OPERATORS = "cn=operators,ou=groups,dc=example,dc=com";
    static final ExecutorService executor = Executors.newFixedThreadPool(4);
    static final LdapAuthenticationManagerEntity managerEntity = new LdapAuthenticationManagerEntity();
    static InMemoryDirectoryServer server;
    static LdapRealm realm;

    @BeforeAll
    static void start() throws Exception {
        server = directory();
        // The port is read from the server because its listener binds to port 0 and gets a free
        // port only when it starts listening.
        realm = new LdapRealm(realmEntity(server.getListenPort()), new RuntimeEntity(), executor, new MetricRegistry());
        // Joined so that the running check and both tests only see the realm after its start has
        // completed.
        realm.start().join();
        assertTrue(realm.isRunning());
        // Matches the ou=clients step in ALICE's DN, just below the realm's base DN.
        managerEntity.setClientsRdns("ou=clients");
    }

    @AfterAll
    static void stop() {
        // The realm is stopped and checked while the directory still runs; the executor it was
        // given is shut down last.
        realm.stop().join();
        assertFalse(realm.isRunning());
        // true also closes client connections that are still open.
        server.shutDown(true);
        executor.shutdown();
    }

    /** The test directory on 127.0.0.1, with the shipped schema. */
    public static InMemoryDirectoryServer directory() throws Exception {
        final InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // Merging keeps the standard object classes and adds the shipped ones, so the imported
        // entries pass the in-memory server's schema checks.
        config.setSchema(Schema.mergeSchemas(Schema.getDefaultStandardSchema(), Schema.getSchema(resource("schema.ldif"))));
        // The null socket factory leaves StartTLS off.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
        config.addAdditionalBindCredentials("cn=admin,dc=example,dc=com", "admin-secret");
        final InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        // true clears existing entries first, and the import runs before listening starts, so no
        // client sees a partly filled directory.
        server.importFromLDIF(true, resource("directory.ldif"));
        server.startListening();
        return server;
    }

    static File resource(final String name) throws Exception {
        // A missing resource gives a null URL, and this line then fails with a
        // NullPointerException.
        return new File(LdapRealmTest.class.getResource("/ldap/" + name).toURI());
    }

    static LdapRealmEntity realmEntity(final int port) {
        final LdapRealmEntity entity = new LdapRealmEntity();
        entity.setName("directory");
        entity.getConfiguration().setServers(List.of(new LdapServer("127.0.0.1", port)));
        entity.getConfiguration().setBaseDn("dc=example,dc=com");
        entity.getConfiguration().setSimpleBindEntity(new LdapSimpleBindEntity("cn=admin", "admin-secret"));
        return entity;
    }

    /** Stand-in for an SDK interface: the method named answers the value, the others empty or null. */
    @SuppressWarnings("unchecked")
    static <T> T stub(final Class<T> type, final String method, final Object value) {
        // Matching is by name only, so every overload of that name returns the value and arguments
        // are ignored; a method with a primitive return type, other than the named one, fails when
        // its null is unboxed.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, m, args) ->
                m.getName().equals(method) ? value : m.getReturnType() == Optional.class ? Optional.empty() : null);
    }

    /** Alice's permissions below her entry and her group, as "topic filter, user or group DN". */
    @Test
    void permissionsFoundByDirectoryDescent() {
        final SimpleAuthContext context = SimpleAuthContext.create(stub(SimpleAuthInput.class, "getConnectPacket",
                stub(ConnectPacket.class, "getClientId", "c")), stub(Async.class, "getStatus", Async.Status.RUNNING));
        // The credentials go into the context's variables directly, because the proxied connect
        // packet has no user name or password.
        context.getAuthenticationVariables().authenticationKey.setValue("alice");
        context.getAuthenticationVariables().authenticationSecret.setValue("alice-secret".getBytes());
        assertTrue(new LdapAuthenticationManager<SimpleAuthContext>(managerEntity, realm, new MetricRegistry(), executor)
                .authenticate(context).join().isSuccess());
        // Compared as sets, so order does not matter and duplicates collapse, while a missing or
        // extra topic and role pair fails.
        assertEquals(Set.of("alice/below " + ALICE, "operators/below " + OPERATORS),
                new RealmAuthorizer<SimpleAuthContext>(true, true, true, realm).authorize(context).join()
                        .getResults().stream().map(p -> p.getTopic() + " " + p.getRoleName()).collect(Collectors.toSet()));
    }

    @Test
    void realmThatCannotConnectDoesNotRun() throws Exception {
        // The port is bound and released at once, so it is free, and very likely closed, when the
        // realm tries to connect.
        final int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        final LdapRealm unreachable = new LdapRealm(realmEntity(closedPort), new RuntimeEntity(), executor, new MetricRegistry());
        unreachable.start().join();
        // The start future completes normally even when the server cannot be reached; the failure
        // shows only in isRunning.
        assertFalse(unreachable.isRunning());
    }
}

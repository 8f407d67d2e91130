/* Host stand-in: a short stand-in for the MQTT broker that loads this extension. It installs the
 * SDK stand-in's services, starts the extension found through ServiceLoader and feeds it connects,
 * Control Center logins and disconnects typed one a line. It is not a broker: no MQTT is spoken. */
package host;

import ch.qos.logback.classic.Level;
import com.codahale.metrics.MetricRegistry;
import com.hivemq.extension.sdk.api.ExtensionMain;
import com.hivemq.extension.sdk.api.auth.Authenticator;
import com.hivemq.extension.sdk.api.auth.SimpleAuthenticator;
import com.hivemq.extension.sdk.api.events.client.ClientLifecycleEventListenerProvider;
import com.hivemq.extension.sdk.api.parameter.ExtensionStartInput;
import com.hivemq.extension.sdk.api.parameter.ExtensionStopInput;
import com.hivemq.extension.sdk.api.parameter.ExtensionStopOutput;
import com.hivemq.extension.sdk.api.services.EnterpriseServices;
import com.hivemq.extension.sdk.api.services.Services;
import com.hivemq.extension.sdk.api.services.auth.provider.AuthenticatorProvider;
import com.hivemq.extension.sdk.api.services.controlcenter.ControlCenterAuthenticator;
import com.hivemq.extension.sdk.api.services.controlcenter.ControlCenterService;
import com.hivemq.extension.sdk.api.services.controlcenter.parameter.ControlCenterAuthInput;
import org.slf4j.LoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Host {

    private final PrintStream out;
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(4);
    private final Map<String, HostConnection> connected = new ConcurrentHashMap<>();
    private final ControlCenterService controlCenterService = new ControlCenterService();
    private ExtensionMain extension;
    private String preventedReason;

    public Host(final PrintStream out) {
        this.out = out;
    }

    /** Usage: Host <extension-home> <broker-home>; the broker version comes from -Dbroker.version. */
    public static void main(final String[] args) throws Exception {
        ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME))
                .setLevel(Level.toLevel(System.getProperty("host.log.level"), Level.WARN));
        final Host host = new Host(System.out);
        final String reason = host.start(new File(args[0]), new File(args.length > 1 ? args[1] : args[0]),
                System.getProperty("broker.version", "4.2.0"));
        if (reason != null) {
            System.err.println("Extension start prevented: " + reason);
            System.exit(1);
        }
        System.out.println("Extension started.");
        final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            System.out.println(host.execute(line));
        }
        host.stop();
        System.exit(0);
    }

    /** Installs the services, loads the extension and starts it; gives the reason of a prevented start, else null. */
    public String start(final File extensionHome, final File brokerHome, final String version) {
        Services.install(new MetricRegistry(), executor, this::disconnectClient);
        EnterpriseServices.install(controlCenterService);
        // As a broker gives each extension a class loader of its own.
        final URLClassLoader loader = new URLClassLoader(new URL[0], Host.class.getClassLoader());
        Thread.currentThread().setContextClassLoader(loader);
        // Only the first ExtensionMain found is started, and it comes from the host's own class
        // path, whereas a broker starts each enabled extension from its own folder under the
        // extensions directory.
        extension = ServiceLoader.load(ExtensionMain.class, loader).findFirst().orElseThrow();
        final ExtensionStartInput input = new ExtensionStartInput() {
            @Override
            public ExtensionInformation getExtensionInformation() {
                return () -> extensionHome;
            }

            @Override
            public ServerInformation getServerInformation() {
                return new ServerInformation() {
                    @Override
                    public String getVersion() {
                        return version;
                    }

                    @Override
                    public File getHomeFolder() {
                        return brokerHome;
                    }
                };
            }
        };
        extension.extensionStart(input, reason -> preventedReason = reason);
        return preventedReason;
    }

    public void stop() {
        extension.extensionStop(new ExtensionStopInput() {
        }, new ExtensionStopOutput() {
        });
        executor.shutdownNow();
    }

    /** Runs one command and gives its outcome. */
    public String execute(final String line) throws Exception {
        final String[] words = line.trim().split("\\s+");
        switch (words[0]) {
            case "connect":
                return connect(words);
            case "login":
                return login(words[1], words.length > 2 ? words[2] : "");
            case "disconnect":
                return drop(words[1]) ? "disconnected " + words[1] : words[1] + " is not connected";
            default:
                return "unknown command: " + line;
        }
    }

    private String connect(final String[] words) throws Exception {
        final List<String> credentials = new ArrayList<>();
        X509Certificate certificate = null;
        for (int i = 3; i < words.length; i++) {
            if (words[i].startsWith("cert=")) {
                try (FileInputStream pem = new FileInputStream(words[i].substring(5))) {
                    certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(pem);
                }
            } else {
                credentials.add(words[i]);
            }
        }
        final String clientId = words[2];
        final HostConnection connection = new HostConnection(words[1], clientId,
                credentials.size() > 0 ? credentials.get(0) : null,
                credentials.size() > 1 ? credentials.get(1) : null, certificate);
        final AuthenticatorProvider provider = Services.securityRegistry().getAuthenticatorProvider();
        final Authenticator authenticator = provider == null ? null : provider.getAuthenticator(connection);
        // Only a SimpleAuthenticator is run here. A broker also runs an EnhancedAuthenticator,
        // which this host refuses just as if no authenticator were registered.
        if (!(authenticator instanceof SimpleAuthenticator)) {
            return "connect " + clientId + ": NOT_AUTHORIZED no authenticator";
        }
        final HostOutcome outcome = new HostOutcome(executor);
        try {
            ((SimpleAuthenticator) authenticator).onConnect(connection, outcome);
        } catch (final RuntimeException e) {
            // As a broker does, the connect that the extension failed on is refused, and the host goes on.
            return "connect " + clientId + ": NOT_AUTHORIZED " + e;
        }
        outcome.returned();
        outcome.decided.get(60, TimeUnit.SECONDS);
        if (!outcome.success) {
            return "connect " + clientId + ": " + outcome.reasonCode + " " + outcome.reason;
        }
        connected.put(clientId, connection);
        return "connect " + clientId + ": SUCCESS " + outcome.defaultPermissions;
    }

    private String login(final String username, final String password) throws Exception {
        final ControlCenterAuthenticator authenticator = controlCenterService.getAuthenticator();
        if (authenticator == null) {
            return "login " + username + ": no Control Center authenticator";
        }
        final HostOutcome outcome = new HostOutcome(executor);
        authenticator.onLogin(new ControlCenterAuthInput() {
            @Override
            public String getUsername() {
                return username;
            }

            @Override
            public String getPassword() {
                return password;
            }
        }, outcome);
        outcome.returned();
        outcome.decided.get(60, TimeUnit.SECONDS);
        return "login " + username + ": " + (outcome.success ? "SUCCESS " + new TreeSet<>(outcome.userPermissions) : "REFUSED");
    }

    /** The client service: the extension disconnects a connected client. */
    private CompletableFuture<Boolean> disconnectClient(final String clientId) {
        final boolean dropped = drop(clientId);
        if (dropped) {
            out.println("disconnected " + clientId);
        }
        return CompletableFuture.completedFuture(dropped);
    }

    /** A connected client goes, and the lifecycle listener is told. */
    private boolean drop(final String clientId) {
        final HostConnection connection = connected.remove(clientId);
        final ClientLifecycleEventListenerProvider listeners = Services.eventRegistry().getClientLifecycleEventListener();
        if (connection != null && listeners != null) {
            listeners.getClientLifecycleEventListener(connection).onDisconnect(connection);
        }
        return connection != null;
    }
}

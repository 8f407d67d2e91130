/* Host stand-in: one client connection as the broker describes it to an extension. */
package host;

import com.hivemq.extension.sdk.api.auth.parameter.AuthenticatorProviderInput;
import com.hivemq.extension.sdk.api.auth.parameter.SimpleAuthInput;
import com.hivemq.extension.sdk.api.client.parameter.ClientInformation;
import com.hivemq.extension.sdk.api.client.parameter.ConnectionAttributeStore;
import com.hivemq.extension.sdk.api.client.parameter.ConnectionInformation;
import com.hivemq.extension.sdk.api.client.parameter.Listener;
import com.hivemq.extension.sdk.api.client.parameter.ProxyInformation;
import com.hivemq.extension.sdk.api.client.parameter.TlsInformation;
import com.hivemq.extension.sdk.api.events.client.parameters.DisconnectEventInput;
import com.hivemq.extension.sdk.api.packets.connect.ConnectPacket;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class HostConnection implements SimpleAuthInput, AuthenticatorProviderInput, DisconnectEventInput,
        ConnectionInformation, ClientInformation, ConnectPacket, ConnectionAttributeStore {

    private final String listener;
    private final String clientId;
    private final String username;
    private final String password;
    private final X509Certificate certificate;
    private final Map<String, ByteBuffer> attributes = new ConcurrentHashMap<>();

    HostConnection(final String listener, final String clientId, final String username, final String password,
                   final X509Certificate certificate) {
        this.listener = listener;
        this.clientId = clientId;
        this.username = username;
        this.password = password;
        this.certificate = certificate;
    }

    @Override
    public ConnectPacket getConnectPacket() {
        return this;
    }

    @Override
    public ClientInformation getClientInformation() {
        return this;
    }

    @Override
    public ConnectionInformation getConnectionInformation() {
        return this;
    }

    @Override
    public String getClientId() {
        return clientId;
    }

    @Override
    public Optional<String> getUserName() {
        return Optional.ofNullable(username);
    }

    @Override
    public Optional<ByteBuffer> getPassword() {
        return Optional.ofNullable(password).map(p -> ByteBuffer.wrap(p.getBytes(StandardCharsets.UTF_8)));
    }

    @Override
    public Optional<String> getAuthenticationMethod() {
        // Always empty here, so an MQTT 5 authentication method never reaches the extension,
        // whereas a broker passes on the one the client's CONNECT carries.
        return Optional.empty();
    }

    @Override
    public Optional<ByteBuffer> getAuthenticationData() {
        return Optional.empty();
    }

    @Override
    public ConnectionAttributeStore getConnectionAttributeStore() {
        return this;
    }

    @Override
    public void put(final String key, final ByteBuffer value) {
        attributes.put(key, value);
    }

    @Override
    public Optional<ByteBuffer> remove(final String key) {
        return Optional.ofNullable(attributes.remove(key));
    }

    @Override
    public Optional<ProxyInformation> getProxyInformation() {
        // Always empty here, whereas a broker gives proxy details when the listener accepts PROXY
        // protocol connections.
        return Optional.empty();
    }

    @Override
    public Optional<InetAddress> getInetAddress() {
        // Always the loopback address here, whereas a broker reports the client's own remote
        // address.
        return Optional.of(InetAddress.getLoopbackAddress());
    }

    @Override
    public Optional<Listener> getListener() {
        return Optional.of(() -> listener);
    }

    @Override
    public Optional<TlsInformation> getTlsInformation() {
        return Optional.ofNullable(certificate).map(c -> () -> c);
    }
}

package jwt;

import app.jwt.JwtRealmService;
import app.jwt.introspection.IntrospectionClient;
import app.jwt2.JwtAuthenticationManager;
import app.jwt2.JwtParser;
import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.hivemq.extension.sdk.api.auth.parameter.SimpleAuthInput;
import com.hivemq.extension.sdk.api.parameter.ClientBasedInput;
import com.hivemq.extensions.security.config.entity.authentication.JwtAuthenticationManagerEntity.CustomClaim;
import com.hivemq.extensions.security.config.entity.authentication.JwtAuthenticationManagerEntity.ExpGrace;
import com.hivemq.extensions.security.config.entity.authentication.JwtAuthenticationManagerEntity.Introspection;
import com.hivemq.extensions.security.config.entity.authentication.JwtAuthenticationManagerEntity.ReservedClaims;
import com.hivemq.extensions.security.config.entity.authentication.JwtAuthenticationManagerEntity.Scope;
import com.hivemq.extensions.security.config.entity.authentication.JwtAuthenticationManagerEntity.Validation;
import com.hivemq.extensions.security.config.entity.realm.jwt.JwtConfigurationEntity;
import com.hivemq.extensions.security.config.entity.realm.jwt.JwtRealmEntity;
import com.hivemq.extensions.security.config.entity.runtime.RuntimeEntity;
import com.hivemq.extensions.security.runtime.expiry.AuthenticationExpirer;
import com.sun.net.httpserver.HttpServer;
import config.SimpleAuthContext;
import lookup.ConstantStringVariable;
import org.jose4j.jwk.JsonWebKeySet;
import org.jose4j.jwk.RsaJsonWebKey;
import org.jose4j.jwk.RsaJwkGenerator;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.consumer.JwtContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import security.spi.Lookup;

import javax.net.ssl.SSLContext;
import javax.xml.bind.JAXB;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicLong;

import static org.junit.jupiter.api.Assertions.*;

class JwtValidationTest {

    static final Lookup<?, ?> CTX = key -> key.equals("mqtt-clientid") ? new ConstantStringVariable(key, "client-1") : null;
    static final long NOW = System.currentTimeMillis() / 1000;
    static RsaJsonWebKey key;
    static HttpServer server;
    static volatile int status = 200;
    static volatile String body = "{\"active\":true}";
    static volatile String authorization;
    static final ExecutorService executor = Executors.newCachedThreadPool();
    static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    @BeforeAll
    static void start() throws Exception {
        key = RsaJwkGenerator.generateJwk(2048);
        key.setKeyId("k1");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/jwks", x -> answer(x, 200, new JsonWebKeySet(key).toJson()));
        server.createContext("/introspect", x -> {
            authorization = x.getRequestHeaders().getFirst("Authorization");
            answer(x, status, body);
        });
        server.start();
    }

    static void answer(com.sun.net.httpserver.HttpExchange exchange, int code, String text) throws java.io.IOException {
        final byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
        executor.shutdownNow();
        scheduler.shutdownNow();
    }

    static String sign(RsaJsonWebKey signer, String claims) throws Exception {
        final JsonWebSignature jws = new JsonWebSignature();
        jws.setPayload(claims);
        jws.setKey(signer.getPrivateKey());
        jws.setKeyIdHeaderValue(signer.getKeyId());
        jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.RSA_USING_SHA256);
        return jws.getCompactSerialization();
    }

    static JwtContext token(String claims) throws Exception {
        return new JwtParser(new MetricRegistry()).parse(sign(key, claims));
    }

    static String uri(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    void reservedClaims() throws Exception {
        final ReservedClaims claims = new ReservedClaims();
        claims.setAud("api");
        claims.setSub("${mqtt-clientid}");
        claims.setIss(List.of("a", "b"));
        claims.setScope(new Scope("scp", List.of("admin", "mqtt")));
        final ReservedClaimsValidator validator = new ReservedClaimsValidator(claims);

        final ReservedClaimsValidator.ValidationResult pass =
                validator.validate(token("{\"aud\":[\"x\",\"api\"],\"sub\":\"client-1\",\"iss\":\"b\",\"scp\":\"read mqtt\"}"), CTX);
        assertTrue(pass.valid);
        assertEquals("client-1", pass.subject);
        assertEquals("mqtt", pass.scope);

        for (String wrong : List.of(
                "{\"aud\":\"web\",\"sub\":\"client-1\",\"iss\":\"b\",\"scope\":\"mqtt\"}",
                "{\"aud\":\"api\",\"sub\":\"client-2\",\"iss\":\"b\",\"scope\":\"mqtt\"}",
                "{\"aud\":\"api\",\"sub\":\"client-1\",\"iss\":\"c\",\"scope\":\"mqtt\"}",
                "{\"aud\":\"api\",\"sub\":\"client-1\",\"iss\":\"a\",\"scope\":\"read\"}",
                "{\"sub\":\"client-1\",\"iss\":\"a\",\"scope\":\"mqtt\"}")) {
            assertFalse(validator.validate(token(wrong), CTX).valid, wrong);
        }
        // Claims that are not configured are not checked.
        assertTrue(new ReservedClaimsValidator(new ReservedClaims()).validate(token("{\"sub\":\"x\"}"), CTX).valid);
    }

    @Test
    void expiration() throws Exception {
        final ExpirationValidator validator = new ExpirationValidator(new ExpGrace(60));
        final ExpirationValidator.ValidationResult inGrace = validator.validate(token("{\"exp\":" + (NOW - 30) + "}"));
        assertTrue(inGrace.valid);
        assertEquals((NOW + 30) * 1000, inGrace.expirationTime);
        assertFalse(validator.validate(token("{\"exp\":" + (NOW - 90) + "}")).valid);
        assertFalse(validator.validate(token("{\"sub\":\"x\"}")).valid);
    }

    @Test
    void customClaims() throws Exception {
        final CustomClaimsValidator validator = new CustomClaimsValidator(
                List.of(new CustomClaim("tenant", "${mqtt-clientid}"), new CustomClaim("groups", "ops")));
        assertTrue(validator.validate(token("{\"tenant\":\"client-1\",\"groups\":[\"dev\",\"ops\"]}"), CTX));
        assertFalse(validator.validate(token("{\"tenant\":\"client-2\",\"groups\":[\"ops\"]}"), CTX));
        assertFalse(validator.validate(token("{\"tenant\":\"client-1\"}"), CTX));
    }

    @Test
    void introspection() throws Exception {
        final JwtConfigurationEntity configuration = JAXB.unmarshal(new StringReader("<jwt-configuration><introspection-endpoint>"
                + uri("/introspect") + "</introspection-endpoint><simple-auth><user-name>ese</user-name><password>pw</password>"
                + "</simple-auth></jwt-configuration>"), JwtConfigurationEntity.class);
        final IntrospectionClient client = new IntrospectionClient(SSLContext.getDefault(), configuration,
                new MetricRegistry(), "realm", executor, new RuntimeEntity());
        final Introspection introspection = new Introspection();
        final IntrospectionValidator validator = new IntrospectionValidator(introspection, client, new ObjectMapper());
        final JwtContext context = token("{\"sub\":\"x\"}");

        body = "{\"active\":false}";
        assertTrue(validator.validate(context).get(), "disabled");
        introspection.setValue(true);
        introspection.setPercentage(-1);
        assertTrue(validator.validate(context).get(), "sampling below 0 introspects nothing");
        introspection.setPercentage(7);
        assertFalse(validator.validate(context).get(), "sampling above 1 introspects every token");
        body = "{\"active\":true}";
        assertTrue(validator.validate(context).get());
        assertEquals("Basic ZXNlOnB3", authorization, "the simple-auth credentials");
        status = 401;
        assertFalse(validator.validate(context).get());
        status = 200;
    }

    @Test
    void managerSetsUsernameAndRoles() throws Exception {
        final JwtConfigurationEntity configuration = new JwtConfigurationEntity();
        configuration.setJwks(URI.create(uri("/jwks")));
        configuration.setIntrospection(new JwtConfigurationEntity.Introspection(URI.create(uri("/introspect"))));
        final JwtRealmEntity realmEntity = new JwtRealmEntity();
        realmEntity.setName("jwt-realm");
        realmEntity.setConfiguration(configuration);
        final JwtRealmService realm = new JwtRealmService(realmEntity, new MetricRegistry(), new RuntimeEntity(), executor);
        realm.start().get();

        final Validation validation = JAXB.unmarshal(new StringReader("<jwt-validation>"
                + "<exp-grace disconnect-after-expiry=\"true\">10</exp-grace>"
                + "<enable-introspection>true</enable-introspection>"
                + "<reserved-claims><aud>api</aud><scope>mqtt</scope></reserved-claims></jwt-validation>"), Validation.class);
        final AtomicLong expiry = new AtomicLong();
        final AuthenticationExpirer expirer = new AuthenticationExpirer(null, scheduler, new RuntimeEntity()) {
            @Override
            public void setConnectionExpiry(ClientBasedInput input, long millis) {
                expiry.set(millis);
            }
        };
        final JwtAuthenticationManager<SimpleAuthContext> manager = new JwtAuthenticationManager<>(realm, validation,
                new JwtParser(new MetricRegistry()), expirer, new ObjectMapper(), new MetricRegistry(), executor);

        final String claims = "{\"aud\":\"api\",\"sub\":\"alice\",\"scope\":\"read mqtt\",\"exp\":" + (NOW + 100) + "}";
        final SimpleAuthContext context = context(sign(key, claims));
        assertTrue(manager.authenticate(context).get().isSuccess());
        assertEquals("alice", context.getConfiguration().authorizationKey.getValue());
        assertEquals("{{mqtt}}", context.getConfiguration().authorizationRoleKey.getValue());
        assertEquals((NOW + 110) * 1000, expiry.get());

        final RsaJsonWebKey stranger = RsaJwkGenerator.generateJwk(2048);
        stranger.setKeyId("k1");
        final SimpleAuthContext forged = context(sign(stranger, claims));
        assertFalse(manager.authenticate(forged).get().isSuccess());
        assertNull(forged.getConfiguration().authorizationKey.getValue());
    }

    static SimpleAuthContext context(String jwt) {
        final Class<?>[] types = {SimpleAuthInput.class, com.hivemq.extension.sdk.api.packets.connect.ConnectPacket.class};
        final Object input = Proxy.newProxyInstance(JwtValidationTest.class.getClassLoader(), types, (p, m, a) ->
                m.getReturnType() == Optional.class ? Optional.empty()
                        : m.getName().equals("getClientId") ? "client-1"
                        : m.getName().equals("getConnectPacket") ? p : null);
        final SimpleAuthContext context = SimpleAuthContext.create((SimpleAuthInput) input, null);
        context.getRealm().authenticationSecret.setValue(jwt.getBytes(StandardCharsets.UTF_8));
        return context;
    }
}

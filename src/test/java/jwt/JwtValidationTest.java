/*
 * Tests two JWT validators directly, with no host start. ReservedClaimsValidator is checked
 * against tokens signed with one RSA key that is generated once. IntrospectionValidator is checked
 * against a local HTTP server whose /introspect answer comes from the static status and body
 * fields, and whose handler records the Authorization header of each request. The introspection
 * test changes those fields between calls, so the order of its statements decides each expected
 * result. CTX resolves ${mqtt-clientid} to client-1 for the subject check.
 */
package jwt;

import app.jwt.introspection.IntrospectionClient;
import app.jwt2.JwtParser;
import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.hivemq.extensions.security.config.entity.authentication.JwtAuthenticationManagerEntity.Introspection;
import com.hivemq.extensions.security.config.entity.authentication.JwtAuthenticationManagerEntity.ReservedClaims;
import com.hivemq.extensions.security.config.entity.authentication.JwtAuthenticationManagerEntity.Scope;
import com.hivemq.extensions.security.config.entity.realm.jwt.JwtConfigurationEntity;
import com.hivemq.extensions.security.config.entity.runtime.RuntimeEntity;
import com.sun.net.httpserver.HttpServer;
import lookup.ConstantStringVariable;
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
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static org.junit.jupiter.api.Assertions.*;

class JwtValidationTest {

    /**
     * Answers only mqtt-clientid, with client-1; every other key resolves to null.
     */
    static final Lookup<?, ?> CTX = key -> key.equals("mqtt-clientid") ? new ConstantStringVariable(key, "client-1") : null;
    static RsaJsonWebKey key;
    static HttpServer server;
    /**
     * These three fields are written by the test thread and read or written by the server's
     * handler thread, hence volatile.
     */
    static volatile int status = 200;
    static volatile String body = "{\"active\":true}";
    static volatile String authorization;
    /**
     * Worker threads for the introspection client; shut down after all tests.
     */
    static final ExecutorService executor = Executors.newCachedThreadPool();

    @BeforeAll
    static void start() throws Exception {
        key = RsaJwkGenerator.generateJwk(2048);
        // Port 0 picks a free port, which uri() reads back from the running server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/introspect", x -> {
            // Recorded before the answer is sent, so the value is already set when
            // validate(...).get() returns.
            authorization = x.getRequestHeaders().getFirst("Authorization");
            answer(x, status, body);
        });
        server.start();
    }

    static void answer(com.sun.net.httpserver.HttpExchange exchange, int code, String text) throws java.io.IOException {
        final byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        // The known length gives a fixed-length response; closing the exchange ends it.
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    static JwtContext token(String claims) throws Exception {
        final JsonWebSignature jws = new JsonWebSignature();
        jws.setPayload(claims);
        jws.setKey(key.getPrivateKey());
        jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.RSA_USING_SHA256);
        // Signs the claims with RS256 under the generated key, then parses the compact form into
        // the JwtContext the validators take.
        return new JwtParser(new MetricRegistry()).parse(jws.getCompactSerialization());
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
        // Allowed scopes are admin and mqtt, under claim name scp.
        claims.setScope(new Scope("scp", List.of("admin", "mqtt")));
        final ReservedClaimsValidator validator = new ReservedClaimsValidator(claims);

        // An audience array that contains api matches, issuer b is one of the allowed list, and
        // from the space-separated scp value read mqtt only the allowed mqtt is reported as the
        // scope.
        final ReservedClaimsValidator.ValidationResult pass =
                validator.validate(token("{\"aud\":[\"x\",\"api\"],\"sub\":\"client-1\",\"iss\":\"b\",\"scp\":\"read mqtt\"}"), CTX);
        assertTrue(pass.valid);
        assertEquals("client-1", pass.subject);
        assertEquals("mqtt", pass.scope);

        // Each of these claim sets differs from the passing token in audience, subject, issuer,
        // scope or a missing audience, and each must be refused.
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
    void introspection() throws Exception {
        // Parsed with JAXB from the same XML shape the realm configuration uses: the endpoint plus
        // simple-auth credentials.
        final JwtConfigurationEntity configuration = JAXB.unmarshal(new StringReader("<jwt-configuration><introspection-endpoint>"
                + uri("/introspect") + "</introspection-endpoint><simple-auth><user-name>ese</user-name><password>pw</password>"
                + "</simple-auth></jwt-configuration>"), JwtConfigurationEntity.class);
        final IntrospectionClient client = new IntrospectionClient(SSLContext.getDefault(), configuration,
                new MetricRegistry(), "realm", executor, new RuntimeEntity());
        final Introspection introspection = new Introspection();
        final IntrospectionValidator validator = new IntrospectionValidator(introspection, client, new ObjectMapper());
        final JwtContext context = token("{\"sub\":\"x\"}");

        // A fresh Introspection leaves introspection off, so even an inactive answer still
        // validates.
        body = "{\"active\":false}";
        assertTrue(validator.validate(context).get(), "disabled");
        introspection.setValue(true);
        // A negative sampling percentage means no token is introspected, so the inactive answer is
        // never seen.
        introspection.setPercentage(-1);
        assertTrue(validator.validate(context).get(), "sampling below 0 introspects nothing");
        // Seven is above 1 and makes every token introspected, so the inactive answer now refuses
        // the token.
        introspection.setPercentage(7);
        assertFalse(validator.validate(context).get(), "sampling above 1 introspects every token");
        body = "{\"active\":true}";
        assertTrue(validator.validate(context).get());
        // The request carried an HTTP Basic header built from the configured user name and
        // password.
        assertEquals("Basic ZXNlOnB3", authorization, "the simple-auth credentials");
        status = 401;
        // A 401 status refuses the token even though the body still says active.
        assertFalse(validator.validate(context).get());
        // Status is static and shared with the handler, so it is reset to 200 at the end of the
        // test.
        status = 200;
    }
}

/*
 * Builds a jose4j HttpsJwks for the realm's JWKS URI with the configured cache duration and its
 * own HTTP Get. That Get gets the realm's trust store certificates when any load, and the
 * RejectingHostnameVerifier. The only checked exception comes from loading the trust store.
 */
package app.jwt;

import app.error.ProcessingException;
import security.support.TrustStores;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extensions.security.config.entity.realm.jwt.JwtConfigurationEntity;

import org.jose4j.http.Get;
import org.jose4j.jwk.HttpsJwks;

public class HttpsJwksFactory {

    public static @NotNull HttpsJwks createJwks(final @NotNull JwtConfigurationEntity jwtConfig) throws ProcessingException {
        final var get = new Get();

        final var httpsJwks = new HttpsJwks(jwtConfig.getJwks().toString());
        httpsJwks.setDefaultCacheDuration(jwtConfig.getCacheDuration());

        final var caCerts = TrustStores.loadCertificates(jwtConfig.getTrustStore());
        // An empty certificate list leaves the Get with its default trust settings.
        if (!caCerts.isEmpty()) {
            get.setTrustedCertificates(caCerts);
        }

        get.setHostnameVerifier(new RejectingHostnameVerifier());

        httpsJwks.setSimpleHttpGet(get);
        return httpsJwks;
    }
}

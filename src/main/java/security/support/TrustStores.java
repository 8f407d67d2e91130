/*
 * Reads a configured trust store file and turns it into either a set of X.509 certificates or a
 * TLS SSLContext and socket factory built from its trust managers. Both loaders open the file with
 * the store's type and optional password. Each checked failure becomes a ProcessingException
 * naming the path. A null store means no custom trust: loadCertificates returns an empty set, and
 * createSslContext falls back to the JVM default context.
 */
package security.support;

import app.error.ProcessingException;

import com.google.common.collect.ImmutableSet;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extensions.security.config.entity.realm.shared.TrustStoreEntity;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import lombok.SneakyThrows;

public class TrustStores {

    @NotNull
    public static ImmutableSet<@NotNull X509Certificate> loadCertificates(final @Nullable TrustStoreEntity trustStore) throws ProcessingException {
        if (trustStore == null) {
            return ImmutableSet.of();
        }

        try (final var inputStream = new FileInputStream(trustStore.getValue().toFile())) {
            final var keystore = KeyStore.getInstance(trustStore.getType());
            // A missing password loads the store with an empty char array rather than null.
            keystore.load(inputStream, trustStore.getPassword() != null ? trustStore.getPassword().toCharArray() : new char[]{});

            final var aliases = keystore.aliases();
            final var certificates = ImmutableSet.<X509Certificate>builder();

            // Each alias contributes its own certificate and every X.509 entry of its chain; the
            // set drops duplicates, so a CA that appears under several aliases is kept once.
            while (aliases.hasMoreElements()) {
                final var alias = aliases.nextElement();
                final var certificate = keystore.getCertificate(alias);
                // getCertificate may return null for an alias with no certificate, and the
                // instanceof check filters that out.
                if (certificate instanceof X509Certificate) {
                    certificates.add((X509Certificate) certificate);
                }

                // Key entries carry a chain, while trusted-certificate entries usually return null
                // here, which is guarded.
                final var certificateChain = keystore.getCertificateChain(alias);
                if (certificateChain != null) {
                    for (final var cert : certificateChain) {
                        if (cert instanceof X509Certificate) {
                            certificates.add((X509Certificate) cert);
                        }
                    }
                }
            }

            return certificates.build();
        } catch (final FileNotFoundException e) {
            throw new ProcessingException("Cannot find TrustStore at path " + trustStore.getValue(), e);
        } catch (final KeyStoreException | IOException e) {
            throw new ProcessingException("Not able to open or read TrustStore '" + trustStore.getValue() + "' with type '" + trustStore.getType() + "'", e);
        } catch (final NoSuchAlgorithmException | CertificateException e) {
            throw new ProcessingException("Not able to read certificate from TrustStore '" + trustStore.getValue(), e);
        }
    }

    /**
     * SneakyThrows means neither this method nor createSocketFactory, which calls it, needs a
     * throws clause.
     */
    @SneakyThrows
    public static @NotNull SSLContext createSslContext(final @Nullable TrustStoreEntity trustStore) {
        if (trustStore == null) {
            try {
                return SSLContext.getDefault();
            } catch (NoSuchAlgorithmException e) {
                throw new ProcessingException("Not able to initialize default ssl context.", e);
            }
        }

        try (final var inputStream = new FileInputStream(trustStore.getValue().toFile())) {
            // PKIX trust managers validate peer certificate chains, using the loaded store's
            // entries as trust anchors.
            final var trustManagerFactory = TrustManagerFactory.getInstance("PKIX");
            final var trustStoreKeystore = KeyStore.getInstance(trustStore.getType());
            trustStoreKeystore.load(inputStream, trustStore.getPassword() != null ? trustStore.getPassword().toCharArray() : new char[]{});

            trustManagerFactory.init(trustStoreKeystore);
            final var trustManagers = trustManagerFactory.getTrustManagers();
            final var sslContext = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered, and a null SecureRandom
            // selects the default source, so only trust is configured.
            sslContext.init(null, trustManagers, null);

            return sslContext;
        } catch (final FileNotFoundException e) {
            throw new ProcessingException("Cannot find TrustStore at path " + trustStore.getValue(), e);
        } catch (final KeyStoreException | IOException e) {
            throw new ProcessingException("Not able to open or read TrustStore '" + trustStore.getValue() + "' with type '" + trustStore.getType() + "'", e);
        } catch (final NoSuchAlgorithmException | CertificateException e) {
            throw new ProcessingException("Not able to read certificate from TrustStore '" + trustStore.getValue() + "'", e);
        } catch (final KeyManagementException e) {
            throw new ProcessingException("Not able to initialize KeyManagement from TrustStore '" + trustStore.getValue() + "'", e);
        }
    }


    /**
     * Each call builds a new SSLContext, which reopens and reloads the trust store file.
     */
    public static @NotNull SSLSocketFactory createSocketFactory(final @Nullable TrustStoreEntity trustStore) {
        return createSslContext(trustStore).getSocketFactory();
    }

}

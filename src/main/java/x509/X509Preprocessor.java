/*
 * Copies common names from the client certificate of a TLS connection into string variables of a
 * SimpleAuthContext. preprocess takes the certificate from the connection information, wraps it in
 * a Bouncy Castle holder and runs one combined function over it. Without TLS, or with an
 * undecodable certificate, the context is returned unchanged. The Builder composes that function
 * through FunctionUtils.chain from steps added by its methods; each step reads one kind of name
 * via CertificateNames and writes it into a target variable. Multi-valued results are joined into
 * one string with the builder's Enclosing, and every returned future is already complete.
 */
package x509;

import app.preprocess.VariableProcessor;

import com.google.common.base.Preconditions;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.client.parameter.TlsInformation;
import com.hivemq.extensions.security.config.entity.ESEVariable;

import config.SimpleAuthContext;
import convert.Enclosing;

import lookup.StringVariable;
import lookup.Variable;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import security.spi.Lookup;
import security.support.FunctionUtils;

/**
 * Preprocesses the X.509 certificate of a TLS connection.
 * It extracts data using the steps configured through the builder methods and stores it in variables.
 */
public class X509Preprocessor implements VariableProcessor {
    @NotNull
    private static final Logger logger = LoggerFactory.getLogger(X509Preprocessor.class);

    /**
     * The composed builder steps, applied once per call to preprocess.
     */
    @NotNull
    private final BiFunction<X509CertificateHolder, SimpleAuthContext, SimpleAuthContext> holderProcessor;

    private X509Preprocessor(@NotNull final BiFunction<X509CertificateHolder, SimpleAuthContext, SimpleAuthContext> holderProcessor) {
        this.holderProcessor = holderProcessor;
    }

    /**
     * TLS information is checked first, since a plain connection has no certificate; the warning
     * names the client by the client ID from the CONNECT packet.
     */
    @NotNull
    public CompletableFuture<SimpleAuthContext> preprocess(@NotNull final SimpleAuthContext authContext) {
        final Optional<TlsInformation> optionalTlsInformation = authContext.getInput()
                .getConnectionInformation()
                .getTlsInformation();

        if (optionalTlsInformation.isEmpty()) {
            logger.warn("No TLS information for client {} present. The X.509 Preprocessor requires a TLS connection.",
                    authContext.getConnectPacketVariables().clientId.getValue());
            return CompletableFuture.completedFuture(authContext);
        }

        final X509Certificate certificate = optionalTlsInformation.get().getCertificate();

        try {
            // Building the holder re-reads the certificate's encoding, which is where
            // CertificateEncodingException can arise; exceptions from the steps themselves are not
            // caught here.
            final JcaX509CertificateHolder holder = new JcaX509CertificateHolder(certificate);

            return CompletableFuture.completedFuture(holderProcessor.apply(holder, authContext));
        } catch (final CertificateEncodingException e) {
            logger.warn("Could not decode X.509 certificate with serial number {} for client with ID {}. Reason: {}",
                    certificate.getSerialNumber(),
                    authContext.getConnectPacketVariables().clientId.getValue(),
                    e.getMessage());
            // The full certificate and stack trace go only to the debug log, keeping the warning
            // short.
            logger.debug("Could not decode X.509 certificate {}.", certificate, e);
        }

        // Reached only after a decoding failure, so the context is returned without any step
        // having run.
        return CompletableFuture.completedFuture(authContext);
    }

    /**
     * Every variable set by the resulting preprocessor comes from steps added on this builder
     * before build.
     */
    @NotNull
    public static Builder builder(@NotNull final Enclosing enclosing) {
        return new Builder(enclosing);
    }

    public static class Builder {
        @NotNull
        private final Enclosing enclosing;

        /**
         * Starts as identity, so build without any step yields a preprocessor that only decodes
         * the certificate.
         */
        @NotNull
        private BiFunction<X509CertificateHolder, SimpleAuthContext, SimpleAuthContext> processor = (holder, authContext) -> authContext;

        public Builder(@NotNull final Enclosing enclosing) {
            this.enclosing = enclosing;
        }

        @NotNull
        public Builder issuerCommonName(@NotNull final ESEVariable target) {
            // The target is resolved before the name is read, so a target that is not a writable
            // StringVariable throws IllegalArgumentException even when the certificate has no
            // usable CN.
            processor = FunctionUtils.chain(processor, (holder, authContext) -> {
                final StringVariable variable = resolveVariable(target, authContext);

                final String commonName = CertificateNames.issuerCommonName(holder);

                // Null covers both a missing issuer CN and more than one; in either case the
                // variable keeps its value and only a warning is logged.
                if (commonName == null) {
                    logger.warn("Could not extract issuer common name for client with ID {} from X.509 certificate with serial number {}.",
                            authContext.getConnectPacketVariables().clientId.getValue(),
                            holder.getSerialNumber());
                    return authContext;
                }

                variable.setValue(commonName);

                return authContext;
            });

            return this;
        }

        @NotNull
        public Builder subjectCommonName(@NotNull final ESEVariable target) {
            // Works like issuerCommonName but reads the subject distinguished name.
            processor = FunctionUtils.chain(processor, (holder, authContext) -> {
                final StringVariable variable = resolveVariable(target, authContext);

                final String commonName = CertificateNames.subjectCommonName(holder);

                if (commonName == null) {
                    logger.warn("Could not extract subject common name for client with ID {} from X.509 certificate with serial number {}.",
                            authContext.getConnectPacketVariables().clientId.getValue(),
                            holder.getSerialNumber());
                    return authContext;
                }

                variable.setValue(commonName);

                return authContext;
            });

            return this;
        }

        /**
         * Reads the issuer alternative name extension, not the issuer DN. The CNs of all its
         * directory names are stored as one string via enclosing.encloseAll.
         */
        @NotNull
        public Builder issuerAlternativeCommonNames(@NotNull final ESEVariable target) {
            processor = FunctionUtils.chain(processor, (holder, authContext) -> {
                final StringVariable variable = resolveVariable(target, authContext);

                final List<String> commonNames = CertificateNames.issuerAlternativeNames(holder);

                // Null means either no extension or no CN among its directory names, so an empty
                // list never reaches encloseAll.
                if (commonNames == null) {
                    logger.warn("Could not extract additional issuer common name(s) for client with ID {} from X.509 certificate with serial number {}.",
                            authContext.getConnectPacketVariables().clientId.getValue(),
                            holder.getSerialNumber());
                    return authContext;
                }

                // Each CN is wrapped as prefix + name + postfix and the pieces are concatenated;
                // with prefix [ and postfix ], the CNs a and b become [a][b].
                variable.setValue(enclosing.encloseAll(commonNames));

                return authContext;
            });

            return this;
        }

        /**
         * Same as issuerAlternativeCommonNames, but for the subject alternative name extension.
         */
        @NotNull
        public Builder subjectAlternativeCommonNames(@NotNull final ESEVariable target) {
            processor = FunctionUtils.chain(processor, (holder, authContext) -> {
                final StringVariable variable = resolveVariable(target, authContext);

                final List<String> commonNames = CertificateNames.subjectAlternativeNames(holder);

                if (commonNames == null) {
                    logger.warn("Could not extract additional subject common name(s) for client with ID {} from X.509 certificate with serial number {}.",
                            authContext.getConnectPacketVariables().clientId.getValue(),
                            holder.getSerialNumber());
                    return authContext;
                }

                // Stored in the same enclosed form as the issuer variant, so an EnclosingSplitter
                // with the same prefix and postfix turns it back into the list.
                variable.setValue(enclosing.encloseAll(commonNames));

                return authContext;
            });

            return this;
        }

        @NotNull
        public X509Preprocessor build() {
            // The builder's enclosing is captured by the steps rather than kept by the
            // preprocessor.
            return new X509Preprocessor(processor);
        }

        /**
         * Both checks throw IllegalArgumentException. The first fires when the found variable is
         * not a StringVariable, null included, and the second when it is read-only.
         */
        @NotNull
        private static StringVariable resolveVariable(@NotNull final ESEVariable target, @NotNull final SimpleAuthContext authContext) {
            final Variable variable = authContext.find(target.getName());

            Preconditions.checkArgument(variable instanceof StringVariable);
            Preconditions.checkArgument(!variable.isReadOnly());

            return (StringVariable) variable;
        }
    }

    @Override
    @NotNull
    public CompletableFuture processVariables(@NotNull Lookup lookup) {
        // Requires the lookup to be a SimpleAuthContext; any other type fails the cast with
        // ClassCastException.
        return preprocess((SimpleAuthContext) lookup);
    }
}

/*
 * Pulls common name (CN) values out of an X.509 certificate held by Bouncy Castle. The subject and
 * issuer distinguished names each give a single CN. The subject and issuer alternative name
 * extensions give a list collected from their directory-name entries. Both paths end in
 * toCommonNames, which turns X.500 names into CN strings; extractDirectoryNames first decodes an
 * extension into those names. Every lookup answers null rather than an empty or ambiguous result.
 */
package x509;

import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.stream.Collectors;

import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.cert.X509CertificateHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertificateNames {
    @NotNull
    private static final Logger logger = LoggerFactory.getLogger(CertificateNames.class);

    private CertificateNames() {
    }

    /**
     * Answers null when the subject has no CN or more than one. For a subject of CN=a, O=x the
     * list is [a] and a is returned, while CN=a, CN=b gives two entries and null.
     */
    @Nullable
    static String subjectCommonName(@NotNull final X509CertificateHolder holder) {
        final List<String> commonNames = toCommonNames(ImmutableList.of(holder.getSubject()));

        if (1 != commonNames.size()) {
            return null;
        }

        return commonNames.get(0);
    }

    /**
     * Same single-CN rule as subjectCommonName, applied to the issuer name.
     */
    @Nullable
    static String issuerCommonName(@NotNull final X509CertificateHolder holder) {
        final List<String> commonNames = toCommonNames(ImmutableList.of(holder.getIssuer()));

        if (1 != commonNames.size()) {
            return null;
        }

        return commonNames.get(0);
    }

    /**
     * Null both when the extension is missing and when it has no directory names carrying a CN, so
     * callers never receive an empty list.
     */
    @Nullable
    static List<String> subjectAlternativeNames(@NotNull final X509CertificateHolder holder) {
        final Extension extension = holder.getExtension(Extension.subjectAlternativeName);

        if (null == extension) {
            logger.debug("Could not extract common name(s) of subject alternative names from provided X.509 certificate with serial number {}. No subject alternative name extension in certificate.",
                    holder.getSerialNumber());
            return null;
        }

        final List<String> commonNames = toCommonNames(extractDirectoryNames(extension));

        if (commonNames.isEmpty()) {
            return null;
        }

        return commonNames;
    }

    /**
     * Mirror of subjectAlternativeNames for the issuer alternative name extension.
     */
    @Nullable
    static List<String> issuerAlternativeNames(@NotNull final X509CertificateHolder holder) {
        final Extension extension = holder.getExtension(Extension.issuerAlternativeName);

        if (null == extension) {
            logger.debug("Could not extract common name(s) of issuer alternative names from provided X.509 certificate with serial number {}. No issuer alternative name extension ins certificate.",
                    holder.getSerialNumber());
            return null;
        }

        final List<String> commonNames = toCommonNames(extractDirectoryNames(extension));

        if (commonNames.isEmpty()) {
            return null;
        }

        return commonNames;
    }

    @NotNull
    private static ArrayList<X500Name> extractDirectoryNames(@NotNull final Extension extension) {
        final ArrayList<X500Name> names = new ArrayList<>();

        // The extension value is a DER sequence of GeneralName entries; its octets are decoded and
        // walked one element at a time.
        final Enumeration generalNames = DERSequence.getInstance(extension.getExtnValue().getOctets())
                .getObjects();

        while (generalNames.hasMoreElements()) {
            final GeneralName generalName = GeneralName.getInstance(generalNames.nextElement());

            // skip non Directory Names
            if (generalName.getTagNo() == GeneralName.directoryName) {
                // Only directory names are X.500 names that can carry a CN; other kinds of general
                // name are dropped.
                names.add(X500Name.getInstance(generalName.getName()));
            } else {
                logger.trace("Disregarding non Directory Name {}.", generalName);
            }
        }

        return names;
    }

    @NotNull
    private static List<String> toCommonNames(@NotNull final Collection<X500Name> names) {
        // Each name contributes every attribute value of its RDNs that contain a CN, flattened in
        // order across all names. IETFUtils.valueToString renders each value in its escaped string
        // form.
        return names.stream()
                .map(name -> name.getRDNs(BCStyle.CN))
                .flatMap(Arrays::stream)
                .map(RDN::getTypesAndValues)
                .flatMap(Arrays::stream)
                .map(AttributeTypeAndValue::getValue)
                .map(IETFUtils::valueToString)
                .collect(Collectors.toList());
    }
}

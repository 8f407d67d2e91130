/*
 * Assembles an LDAP distinguished name from a mix of strings, RDNs, DNs, arrays and collections.
 * Argument order is kept, so the first element becomes the leftmost RDN. buildDn flattens
 * containers one level and hands each item to toRdns for conversion.
 */
package security.support;

import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.RDN;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class DnBuilder {

    @NotNull
    public static DN buildDn(final @NotNull Object @NotNull ... elements) {
        final var rdns = ImmutableList.<RDN>builder();
        for (var element : elements) {
            // Collections are flattened one level, and each member must be a String, RDN or DN, so
            // a nested collection reaches toRdns and is rejected.
            if (element instanceof Collection<?> coll) {
                for (var e : coll) {
                    rdns.addAll(toRdns(e));
                }
            } else if (element instanceof String[] array) {
                for (var e : array) {
                    rdns.addAll(toRdns(e));
                }
            } else if (element instanceof RDN[] array) {
                for (var e : array) {
                    rdns.add(e);
                }
            } else {
                rdns.addAll(toRdns(element));
            }
        }
        return new DN(rdns.build());
    }

    @NotNull
    private static List<RDN> toRdns(final @NotNull Object element) {
        try {
            if (element instanceof RDN rdn) {
                return Collections.singletonList(rdn);
            } else if (element instanceof DN dn) {
                return Arrays.asList(dn.getRDNs());
            } else if (element instanceof String attribute) {
                // A string must hold one RDN such as "ou=users"; a parse failure is rethrown
                // unchecked by the catch below.
                return Collections.singletonList(new RDN(attribute));
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // Reached for null or any unsupported type, so the caller gets IllegalArgumentException
        // rather than the element being silently skipped.
        throw new IllegalArgumentException();
    }

}

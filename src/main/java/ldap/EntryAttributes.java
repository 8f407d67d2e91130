package ldap;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.SearchResultEntry;

import java.util.stream.Stream;

import org.bouncycastle.util.Arrays;

/**
 * This class contains definitions and methods for custom HiveMQ LDAP entry attribute.
 *
 */
@SuppressWarnings("WeakerAccess")
public class EntryAttributes {

    /**
     * These names are the attributes requested by every permission search. A permission attribute
     * that is not listed here is never returned, so any new attribute has to be added here before
     * it can be read.
     */
    @NotNull
    public static final String[] attributeNames = {
            "hmq-topicFilter",
            "hmq-qualityOfService",
            "hmq-publish",
            "hmq-subscribe",
            "hmq-retain",
            "hmq-share",
            "hmq-sharedGroup"
    };

    /**
     * Returns the value of an LDAP entry attribute as string.
     *
     * @param entry     to retrieve the value from.
     * @param attribute to get the value of.
     * @return the value of the attribute.
     */
    @Nullable
    public static String getString(@NotNull final SearchResultEntry entry, @NotNull final String attribute) {
        // A missing attribute gives null rather than an exception. If the attribute has several
        // values, only one of them is returned.
        final Attribute attrValue = entry.getAttribute(attribute);
        if (attrValue == null) {
            return null;
        }
        return attrValue.getValue();
    }

    /**
     * Retrieves the boolean value of a LDAP entry attribute.
     * The attribute is considered false if it is not present in the entry.
     *
     * @param entry     to get the attribute from.
     * @param attribute to retrieve the value from.
     * @return the value of the attribute.
     */
    public static boolean getBoolean(@NotNull final SearchResultEntry entry, @NotNull final String attribute) {
        final Attribute attrValue = entry.getAttribute(attribute);
        if (attrValue == null) {
            return false;
        }
        // A value that does not parse as a boolean gives null and counts as false, so only a
        // parsable true grants the flag.
        final Boolean value = attrValue.getValueAsBoolean();
        return value != null ? value : false;
    }

    /**
     * Gets the Quality of Service levels form a LDAP entry as boolean array.
     * In the array the values are in ascending order of the Quality of Service level.
     *
     * @param entry to retrieve the QOS values from.
     * @return an array with three values, representing the retrieved bits.
     */
    @NotNull
    public static boolean[] getQualityOfService(@NotNull final SearchResultEntry entry) {
        try {
            final Attribute qosAttribute = entry.getAttribute("hmq-qualityOfService");
            if (qosAttribute == null) {
                return new boolean[]{false, false, false};
            }
            // Every value must parse as an integer, or the catch below returns all false. For
            // example, values "0" and "2" give {true, false, true}, and values "1" and "x" give
            // {false, false, false}. Numbers outside 0 to 2 are ignored.
            final int[] qosAttributes = Stream.of(qosAttribute.getValues()).mapToInt(Integer::valueOf).toArray();
            return new boolean[]{
                    Arrays.contains(qosAttributes, 0),
                    Arrays.contains(qosAttributes, 1),
                    Arrays.contains(qosAttributes, 2)
            };
        } catch (final NumberFormatException e) {
            return new boolean[]{false, false, false};
        }
    }

}

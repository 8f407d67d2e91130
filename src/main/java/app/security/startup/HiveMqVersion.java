package app.security.startup;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extension.sdk.api.parameter.ExtensionStartInput;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * This class represents a generic SemVer version of a HiveMQ broker. Useful to dynamically activate features/code
 * sections if they are provided accordingly.
 */
public class HiveMqVersion implements Comparable {

    /**
     * An unknown HiveMQ version can be represented by this constant. Every feature that requires a specific broker
     * version therefore will be treated as unavailable.
     */
    @NotNull
    public static final HiveMqVersion UNKNOWN = new HiveMqVersion(0, 0, 0);

    /**
     * Also the version assumed by fromServerInformation when the broker cannot report its own.
     */
    @NotNull
    public static final HiveMqVersion HIVEMQ_4_1_0 = new HiveMqVersion(4, 1, 0);
    @NotNull
    public static final HiveMqVersion HIVEMQ_4_2_0 = new HiveMqVersion(4, 2, 0);

    private final int major;
    private final int minor;
    private final int patch;

    public HiveMqVersion(final int major, final int minor, final int patch) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
    }

    /**
     * Parses a HiveMQ version from a version string.
     *
     * @param versionString the version string, such as {@code "4.1.0-SNAPSHOT"}.
     * @return a simple representative type.
     */
    @NotNull
    public static HiveMqVersion parse(@NotNull final String versionString) {
        final String[] versions = extractVersionDigits(versionString).split("\\.");
        // Fewer than three parts yields UNKNOWN. This covers "4.1", and also "4.1.", because split
        // drops trailing empty strings.
        if (versions.length < 3) {
            return HiveMqVersion.UNKNOWN;
        } else if (
                StringUtils.isNumeric(versions[0]) &&
                StringUtils.isNumeric(versions[1]) &&
                StringUtils.isNumeric(versions[2])) {
            return new HiveMqVersion(
                    Integer.parseInt(versions[0]),
                    Integer.parseInt(versions[1]),
                    Integer.parseInt(versions[2]));
        } else {
            return HiveMqVersion.UNKNOWN;
        }
    }

    /**
     * Resolves the running HiveMQ version or falls back to a default for compatibility mode.
     *
     * @param input the input provided on extension-start.
     * @return the version of HiveMQ.
     */
    @NotNull
    public static HiveMqVersion fromServerInformation(@NotNull final ExtensionStartInput input) {
        // Older brokers lack getVersion and raise NoSuchMethodError. Assuming 4.1.0 keeps every
        // 4.2.0 feature switched off.
        try {
            return parse(input.getServerInformation().getVersion());
        } catch (final NoSuchMethodError e) {
            // Fallback for compatibility mode.
            return HIVEMQ_4_1_0;
        }
    }

    @NotNull
    private static String extractVersionDigits(@NotNull final String versionString) {
        // Keeps only digits and dots in their original order. Character.isDigit also accepts
        // non-ASCII digits.
        final StringBuilder version = new StringBuilder();
        for (int i = 0; i < versionString.length(); i++) {
            final char c = versionString.charAt(i);
            if (Character.isDigit(c)) { version.append(c); }
            if (c == '.') { version.append(c); }
        }
        return version.toString();
    }

    /**
     * @param otherVersion to compare against.
     * @return if this version is at least as high as the provided {@code otherVersion}.
     */
    public boolean isAtLeast(@NotNull final HiveMqVersion otherVersion) {
        return compareVersion(otherVersion) >= 0;
    }

    /**
     * Compares major, then minor, then patch numerically. For example, 4.10.0 ranks above 4.2.0
     * because 10 > 2.
     */
    public int compareVersion(@NotNull final HiveMqVersion o) {
        int res = Integer.compare(major, o.major);
        if (res != 0) { return res; }
        res = Integer.compare(minor, o.minor);
        if (res != 0) { return res; }
        return Integer.compare(patch, o.patch);
    }

    @Override
    public boolean equals(@Nullable final Object o) {
        if (this == o) { return true; }
        if (o == null || getClass() != o.getClass()) { return false; }
        final HiveMqVersion that = (HiveMqVersion) o;
        return major == that.major &&
                minor == that.minor &&
                patch == that.patch;
    }

    /**
     * Uses the same three fields as equals, so equal versions hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hash(major, minor, patch);
    }

    @Override
    public String toString() {
        return major + "." + minor + "." + patch;
    }

    /**
     * Casts blindly, so a non-HiveMqVersion argument throws ClassCastException.
     */
    @Override
    public int compareTo(@NotNull final Object o) {
        return compareVersion((HiveMqVersion) o);
    }
}

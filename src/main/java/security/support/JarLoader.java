/*
 * Extends the context class loader at extension start. Jars in the extension's lib folder are
 * added only when their CRC32C checksum matches a known value, while every jar in drivers/ldap is
 * added with a warning and no check. checksumOf hashes the whole file contents, and isKnownJar
 * compares that result against KNOWN_HASHES. Jars are added through reflection on
 * URLClassLoader.addURL, so loadJars requires the context class loader to be a URLClassLoader.
 */
package security.support;

import com.google.common.collect.ImmutableSet;
import com.google.common.hash.Hashing;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.parameter.ExtensionStartInput;
import com.hivemq.extensions.security.EnterpriseSecurityMain;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.ByteBuffer;
import java.nio.file.Path;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JarLoader {

    private static final @NotNull Logger LOGGER = LoggerFactory.getLogger(JarLoader.class);

    // CRC32C checksums of the jars in "lib" that may be added to the class path
    public static final byte @NotNull [] MAGIC_BYTES = {95, (byte) 135, (byte) 145, 74};
    /**
     * Wrapping in ByteBuffer gives content-based equals and hashCode, so a freshly computed
     * checksum matches a stored one by value.
     */
    public static final @NotNull ImmutableSet<@NotNull ByteBuffer> KNOWN_HASHES = ImmutableSet.of(
            ByteBuffer.wrap(MAGIC_BYTES)
    );

    public static @NotNull ByteBuffer checksumOf(final @NotNull File file) throws IOException {
        // CRC32C yields four bytes, the same length as each entry in KNOWN_HASHES.
        return ByteBuffer.wrap(com.google.common.io.Files.asByteSource(file).hash(Hashing.crc32c()).asBytes());
    }

    public static boolean isKnownJar(final @NotNull File file) throws IOException {
        return KNOWN_HASHES.contains(checksumOf(file));
    }

    /**
     * SneakyThrows lets reflective and IO checked exceptions escape undeclared, so any failure
     * aborts loading of the remaining jars.
     */
    @SneakyThrows
    public static void loadJars(final @NotNull ExtensionStartInput extensionInput) {

        // open java.net to this module so that addURL can be made accessible
        if (!EnterpriseSecurityMain.class.getModule().isNamed()) {
            URLClassLoader.class.getModule().addOpens(URLClassLoader.class.getPackageName(), EnterpriseSecurityMain.class.getModule());
        }

        // addURL is protected, so it is looked up reflectively and made accessible before use.
        final var addMethod = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
        addMethod.setAccessible(true);
        // The cast throws ClassCastException if the context loader is not a URLClassLoader.
        final var classLoader = (URLClassLoader) Thread.currentThread().getContextClassLoader();
        final var extensionFolder = extensionInput.getExtensionInformation().getExtensionHomeFolder();

        final var libFolder = new File(extensionFolder, "lib");
        // listFiles returns null when lib is missing or is not a directory, and then this step is
        // skipped.
        final var jars = libFolder.listFiles();
        if (jars != null) {
            for (final var file : jars) {
                // Non-jar files are filtered by name before hashing, so they are never read.
                if (!file.getName().endsWith(".jar")) continue;
                // A jar whose checksum is not listed is skipped without any log entry.
                if (!isKnownJar(file)) continue;
                addMethod.invoke(classLoader, file.toURI().toURL());
            }
        }

        //load custom drivers
        final var folder = Path.of(extensionFolder.getAbsolutePath(), "drivers", "ldap").toFile().listFiles();

        // Driver jars get no checksum check, and each one added logs a warning with its absolute
        // path.
        if (folder != null) {
            for (final var file : folder) {
                if (file.getName().endsWith(".jar")) {
                    addMethod.invoke(classLoader, file.toURI().toURL());
                    LOGGER.warn("Loading driver from ({}). This is not covered by HiveMQ support.", file.getAbsolutePath());
                }
            }
        }
    }
}

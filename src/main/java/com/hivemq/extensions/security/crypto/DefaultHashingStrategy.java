/*
 * Hashes a password with a salt using the chosen HashFunction and returns the bytes in an already
 * completed future, so all work runs on the caller's thread. hash dispatches on the function: MD5
 * and SHA512 share hashIterated, PKCS5S2 uses a SHA-512 PBKDF2 generator, and BCRYPT first digests
 * the password and salt to fixed sizes. Each call builds its own digest objects, so no state is
 * shared between calls.
 */
package com.hivemq.extensions.security.crypto;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.concurrent.CompletableFuture;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.lang3.NotImplementedException;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.generators.BCrypt;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;

@Singleton
public class DefaultHashingStrategy implements HashingStrategy {

    @Inject
    public DefaultHashingStrategy() {
    }

    @Override
    public @NotNull CompletableFuture<byte[]> hash(
            final @NotNull byte[] password,
            final @NotNull byte[] salt,
            final @NotNull HashFunction function,
            final int iterations) {

        switch (function) {
            case PLAIN:
                // Returns the password array itself; salt and iterations are ignored.
                return CompletableFuture.completedFuture(password);
            case MD5:
                return CompletableFuture.completedFuture(md5Hash(password, salt, iterations));
            case SHA512:
                return CompletableFuture.completedFuture(sha512Hash(password, salt, iterations));
            case PKCS5S2:
                return CompletableFuture.completedFuture(pbkdf2Hash(password, salt, iterations));
            case BCRYPT:
                return CompletableFuture.completedFuture(bcryptHash(password, salt, iterations));
            default:
                // Each of the five HashFunction constants has a case, so this is reached only if a
                // constant is added without one.
                throw new NotImplementedException("Function " + function + " is not implemented");
        }
    }

    private static @NotNull byte[] md5Hash(
            final @NotNull byte[] password,
            final @NotNull byte[] salt,
            final int iterations) {
        // 16 here and 64 in sha512Hash are the MD5 and SHA-512 output sizes in bytes.
        return hashIterated(password, salt, iterations, new MD5Digest(), 16);
    }

    private static @NotNull byte[] sha512Hash(
            final @NotNull byte[] password,
            final @NotNull byte[] salt,
            final int iterations) {
        return hashIterated(password, salt, iterations, new SHA512Digest(), 64);
    }

    private static @NotNull byte[] pbkdf2Hash(
            final @NotNull byte[] password,
            final @NotNull byte[] salt,
            final int iterations) {

        final PKCS5S2ParametersGenerator generator = new PKCS5S2ParametersGenerator(new SHA512Digest());
        generator.init(password, salt, iterations);
        // The key size is given in bits, so 256 yields a 32-byte result; iterations is the PBKDF2
        // iteration count.
        return ((KeyParameter) generator.generateDerivedParameters(256)).getKey();
    }

    private static @NotNull byte[] bcryptHash(
            final @NotNull byte[] password,
            final @NotNull byte[] salt,
            final int iterations) {

        // password is reduced to a 64 byte SHA-512 digest, salt to a 16 byte MD5 digest before BCrypt
        final SHA512Digest sha512 = new SHA512Digest();
        // BouncyCastle's BCrypt.generate takes a password of at most 72 bytes and a salt of
        // exactly 16. The 64-byte SHA-512 and 16-byte MD5 digests always meet those limits.
        final byte[] processedPassword = new byte[64];
        sha512.update(password, 0, password.length);
        sha512.doFinal(processedPassword, 0);
        final MD5Digest md5 = new MD5Digest();
        final byte[] processedSalt = new byte[16];
        md5.update(salt, 0, salt.length);
        md5.doFinal(processedSalt, 0);

        // Here iterations is the BCrypt cost exponent, which BCrypt.generate limits to 4 through
        // 31; a cost of 10 means 2^10 rounds.
        return BCrypt.generate(processedPassword, processedSalt, iterations);
    }

    private static @NotNull byte[] hashIterated(
            final @NotNull byte[] password,
            final @NotNull byte[] salt,
            final int iterations,
            final Digest digest,
            final int outputLength) {

        // The first round hashes the salt followed by the password.
        digest.update(salt, 0, salt.length);
        digest.update(password, 0, password.length);
        final byte[] result = new byte[outputLength];
        digest.doFinal(result, 0);

        // Starting at 1 makes the total number of rounds equal iterations. For iterations of 3 the
        // result is H(H(H(salt‖password))), and 0 or less still gives one round. doFinal resets
        // the digest, so each round starts fresh.
        for (int iteration = 1; iteration < iterations; iteration++) {
            digest.update(result, 0, result.length);
            digest.doFinal(result, 0);
        }
        return result;
    }
}

package com.hivemq.extensions.security.crypto;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.concurrent.CompletableFuture;

/**
 * {@link HashingStrategy} is a facade interface for password-based authentication implementations
 * to apply cryptographic hash functions on password and salt.
 */
public interface HashingStrategy {

    /**
     * Hashes a password and salt combination with the given {@link HashFunction} and iterations attempts.
     *
     * @param password   raw byte array password
     * @param salt       raw byte array salt for strengthening
     * @param function   hash function which should be applied
     * @param iterations more iterations means longer computation time
     * @return the hashed password
     */
    @NotNull CompletableFuture<byte[]> hash(
            final @NotNull byte[] password,
            final @NotNull byte[] salt,
            final @NotNull HashFunction function,
            final int iterations);
}

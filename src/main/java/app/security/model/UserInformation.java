/*
 * Holds one user record as a lookup returns it: a numeric id, the username, the password string
 * with its iteration count, salt and algorithm name, and a mapping key. Every field is final and
 * set once by the constructor, and equals and hashCode both use all seven fields, so two records
 * match only when every value is the same.
 */
package app.security.model;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.Objects;

/**
 * A model class that describes an MQTT user.
 */
public class UserInformation {

    private final int userId;
    @NotNull
    private final String username;
    @NotNull
    private final String password;
    private final int iterations;
    @NotNull
    private final String salt;
    @NotNull
    private final String algorithm;
    @NotNull
    private final String mappingKey;

    public UserInformation(final int userId,
                           @NotNull final String username,
                           @NotNull final String password,
                           final int iterations,
                           @NotNull final String salt,
                           @NotNull final String algorithm,
                           @NotNull final String mappingKey) {
        this.userId = userId;
        this.username = username;
        this.password = password;
        this.iterations = iterations;
        this.salt = salt;
        this.algorithm = algorithm;
        this.mappingKey = mappingKey;
    }

    public int getUserId() {
        return userId;
    }

    @NotNull
    public String getUsername() {
        return username;
    }

    @NotNull
    public String getPassword() {
        return password;
    }

    public int getIterations() {
        return iterations;
    }

    @NotNull
    public String getSalt() {
        return salt;
    }

    @NotNull
    public String getAlgorithm() {
        return algorithm;
    }

    @NotNull
    public String getMappingKey() {
        return mappingKey;
    }

    @Override
    public String toString() {
        return "UserInformation{" +
                "userId=" + userId +
                ", username='" + username + '\'' +
                ", password='" + password + '\'' +
                ", iterations=" + iterations +
                ", salt='" + salt + '\'' +
                ", algorithm='" + algorithm + '\'' +
                ", mappingKey='" + mappingKey + '\'' +
                '}';
    }

    /**
     * Requires the exact same runtime class, so an instance of a subclass is never equal to a
     * plain UserInformation even with identical fields.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final UserInformation that = (UserInformation) o;
        // The two int fields are compared first, so records with a different id or iteration count
        // are rejected before any string is compared.
        return userId == that.userId &&
                iterations == that.iterations &&
                username.equals(that.username) &&
                password.equals(that.password) &&
                salt.equals(that.salt) &&
                algorithm.equals(that.algorithm) &&
                mappingKey.equals(that.mappingKey);
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields that equals compares, so equal records always give equal
        // hash codes, as hash-based collections require.
        return Objects.hash(userId, username, password, iterations, salt, algorithm, mappingKey);
    }
}

/*
 * Reads selected claims from a parsed JWT without throwing. Each getter first checks that the
 * claim exists, then reads it through FunctionUtils.tryApply, so a claim of the wrong type yields
 * an empty result or a fallback. Scope and generic claims accept either a single string or a list
 * of strings.
 */
package security.support;

import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import convert.Enclosing;

import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.consumer.JwtContext;

public class JwtClaimReader {

    @NotNull
    public static String getTokenId(final @NotNull JwtContext jwtContext) {
        // Returns "UNKNOWN" both when jti is absent and when it cannot be read, so the result is
        // never null.
        return !jwtContext.getJwtClaims().hasClaim("jti") ? "UNKNOWN" :
                FunctionUtils.tryApply(jwtContext.getJwtClaims(), JwtClaims::getJwtId)
                        .orElse("UNKNOWN");
    }


    @NotNull
    public static Optional<String> getSubject(final @NotNull JwtContext jwtContext) {
        return !jwtContext.getJwtClaims().hasClaim("sub") ? Optional.empty() :
                FunctionUtils.tryApply(jwtContext.getJwtClaims(), JwtClaims::getSubject);
    }

    @NotNull
    public static Optional<List<String>> getScopes(final @NotNull JwtContext jwtContext) {
        if (!jwtContext.getJwtClaims().hasClaim("scope")) return Optional.empty();

        final var list = FunctionUtils.tryApply(jwtContext.getJwtClaims(),
                claims -> claims.getStringListClaimValue("scope"));

        // An empty scope list is treated like a failed list read, so the plain string form is
        // tried next.
        if (list.isPresent() && !list.get().isEmpty()) return list;

        // A plain string scope such as "read write" becomes a one-element list and is not split on
        // spaces.
        return FunctionUtils.tryApply(jwtContext.getJwtClaims(), claims -> claims.getStringClaimValue("scope"))
                .map(ImmutableList::of);
    }

    @NotNull
    public static Optional<String> getClaim(
            final @NotNull String claimName,
            final @NotNull JwtContext jwtContext,
            final @NotNull Enclosing enclosing
    ) {
        final var claims = jwtContext.getJwtClaims();

        if (!claims.hasClaim(claimName)) {
            return Optional.empty();
        }

        // The string form is tried first; a list-valued claim makes getStringClaimValue throw,
        // which tryApply turns into empty.
        final var stringClaim = FunctionUtils.tryApply(claims, c -> c.getStringClaimValue(claimName));
        if (stringClaim.isPresent()) {
            return stringClaim;
        }

        // Empty lists are filtered out, so an empty array claim gives an empty result rather than
        // an enclosed empty string.
        final var listClaim = FunctionUtils.tryApply(claims, c -> c.getStringListClaimValue(claimName))
                .filter(Predicate.not(List::isEmpty));

        // A non-empty list is passed to enclosing.encloseAll to become one string; a claim of
        // another type, such as a number, yields empty.
        return listClaim.map(enclosing::encloseAll);
    }

}

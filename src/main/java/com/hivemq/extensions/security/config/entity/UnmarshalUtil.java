/*
 * Gives a fallback name to configuration entities whose name is null or blank. The name is built
 * from a class name with every "Entity" removed, then converted from UpperCamel to lower-hyphen
 * form.
 */
package com.hivemq.extensions.security.config.entity;

import com.google.common.base.CaseFormat;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

public class UnmarshalUtil {

    private UnmarshalUtil() {
    }

    /**
     * Adds an index suffix. For example, SqlRealmEntity with index 2 and no name becomes
     * sql-realm-2. A non-blank name is returned unchanged.
     */
    public static @NotNull String createNameIfNotPresent(final @NotNull Class c, final @Nullable String name, final int i) {
        return name == null || name.isBlank() ? CaseFormat.UPPER_CAMEL.to(
                CaseFormat.LOWER_HYPHEN,
                c.getSimpleName().replace("Entity", "")
        ) + "-" + i : name;
    }

    /**
     * Takes a ready-made class-name string and adds no index, so the string passed in decides
     * whether the result is unique.
     */
    public static @NotNull String createNameIfNotPresent(final @NotNull String className, final @Nullable String name) {
        return name == null || name.isBlank() ? CaseFormat.UPPER_CAMEL.to(
                CaseFormat.LOWER_HYPHEN,
                className.replace("Entity", "")
        ) : name;
    }
}

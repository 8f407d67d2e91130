package app.security.model;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * A permission of a Control Center user and the source (role or entry) it was read from.
 */
public class ControlCenterPermission {

    @NotNull
    private final String permissionString;
    @NotNull
    private final String source;

    public ControlCenterPermission(@NotNull final String permissionString, @NotNull final String source) {
        this.permissionString = permissionString;
        this.source = source;
    }

    /**
     * The value a Control Center output's user permissions hold for this permission.
     */
    @NotNull
    public static String fromPermission(@NotNull final ControlCenterPermission permission) {
        return permission.getPermissionString();
    }

    @NotNull
    public String getPermissionString() {
        return permissionString;
    }

    @NotNull
    public String getSource() {
        return source;
    }

}

package app.security.lookup;

import app.security.model.ControlCenterPermission;
import app.security.model.MqttPermission;

import lookup.StringVariable;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * An interface that resembles a lookup service to retrieve information about a certain client from a database or any
 * other datasource.
 */
public interface PermissionLookup {

    /**
     * Resolves topic rules for the authorization key and role key asynchronously; the future carries
     * the list.
     */
    @NotNull
    CompletableFuture<List<MqttPermission>> getMqttPermissions(
            @NotNull StringVariable user,
            @NotNull StringVariable roles);

    /**
     * Resolves Control Center permissions for the same pair, also asynchronously.
     */
    @NotNull
    CompletableFuture<List<ControlCenterPermission>> getControlCenterPermissions(
            @NotNull StringVariable user,
            @NotNull StringVariable roles);
}

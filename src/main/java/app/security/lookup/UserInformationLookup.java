package app.security.lookup;

import app.security.model.UserInformation;

import lookup.StringVariable;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import java.util.concurrent.CompletableFuture;

/**
 * An interface that resembles a lookup service to retrieve information about a certain client from a database or any
 * other datasource.
 */
public interface UserInformationLookup {

    /**
     * The future may complete with null when no user has this username.
     */
    @NotNull
    CompletableFuture<@Nullable UserInformation> getUserInformation(@NotNull StringVariable username);

    /**
     * Same contract, among the Control Center users.
     */
    @NotNull
    CompletableFuture<@Nullable UserInformation> getControlCenterUserInformation(@NotNull StringVariable username);

}

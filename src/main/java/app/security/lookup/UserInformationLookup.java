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
     * The future may complete with null when no user matches the client id.
     */
    @NotNull
    CompletableFuture<@Nullable UserInformation> getUserInformation(@NotNull StringVariable clientId);

    /**
     * Same contract, keyed by username.
     */
    @NotNull
    CompletableFuture<@Nullable UserInformation> getUserInformationByName(@NotNull StringVariable username);

}

/*
 * Dagger factory that builds an AuthorizationManagerRegistry from a RealmManager provider.
 */
package authorization;

import dagger.internal.Factory;

import javax.inject.Provider;

import security.realm.RealmManager;

public final class AuthorizationManagerRegistryFactory implements Factory<AuthorizationManagerRegistry> {

    private final Provider<RealmManager> realmManagerProvider;

    public AuthorizationManagerRegistryFactory(Provider<RealmManager> provider) {
        this.realmManagerProvider = provider;
    }

    @Override
    public AuthorizationManagerRegistry get() {
        // Every call resolves the provider again and builds a new registry. Holding one instance
        // is left to the surrounding component.
        return newInstance(realmManagerProvider.get());
    }

    public static AuthorizationManagerRegistryFactory create(Provider<RealmManager> provider) {
        return new AuthorizationManagerRegistryFactory(provider);
    }

    /**
     * Static entry point that builds the registry directly from a RealmManager.
     */
    public static AuthorizationManagerRegistry newInstance(RealmManager realmManager) {
        return new AuthorizationManagerRegistry(realmManager);
    }
}

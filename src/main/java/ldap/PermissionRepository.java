package ldap;

import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extensions.security.config.entity.runtime.RuntimeEntity;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.DereferencePolicy;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPInterface;
import com.unboundid.ldap.sdk.LDAPSearchException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.security.model.ControlCenterPermission;
import app.security.model.MqttPermission;
import convert.EnclosingSplitter;
import lookup.StringVariable;
import security.accesslog.MeteredCache;

/**
 * This class provides all methods necessary to retrieve authorisation information from an LDAP realm.
 */
public class PermissionRepository {

    private static final @NotNull Logger LOG = LoggerFactory.getLogger(PermissionRepository.class);

    /**
     * Cache that maps permission DNs to the permission they represent.
     */
    private final @NotNull MeteredCache<String, MqttPermission> permissionCache;
    /**
     * Cache that maps DNs of MQTT users to their MQTT permissions.
     */
    private final @NotNull MeteredCache<CacheKey, List<MqttPermission>> userCache;
    /**
     * Cache that maps role names to the MQTT permissions they represent.
     */
    private final @NotNull MeteredCache<CacheKey, List<MqttPermission>> roleCache;

    /**
     * The client connection to the LDAP server.
     */
    private final @NotNull LDAPInterface connection;
    /**
     * The lock is only ever taken with tryLock. A lookup that finds it held gives up at once and
     * returns null instead of waiting, and that null is not cached.
     */
    private final @NotNull Lock lock;
    private final @NotNull ExecutorService executor;
    private final @NotNull LdapRealm realm;
    private final @NotNull RuntimeEntity config;
    private final @NotNull EnclosingSplitter roleSplitter;

    private final @NotNull Timer timer;
    private final Counter searchFailures;
    private final Counter controlCenterSearchFailures;

    @SuppressWarnings("UnstableApiUsage")
    PermissionRepository(final @NotNull LDAPInterface connection,
                         final @NotNull Lock lock,
                         final @NotNull ExecutorService executor,
                         final @NotNull MetricRegistry metricRegistry,
                         final @NotNull LdapRealm realm,
                         final @NotNull RuntimeEntity config) {
        this.connection = connection;
        this.lock = lock;
        this.executor = executor;
        this.realm = realm;
        this.config = config;

        // Single permissions and role lists are kept for a day and user lists for five minutes. Changes in
        // the directory may not show until the entry expires or is evicted.
        this.permissionCache = new MeteredCache<>(CacheBuilder.newBuilder()
                .expireAfterWrite(1, TimeUnit.DAYS)
                .maximumSize(10000)
                .build(), metricRegistry.meter("com.hivemq.extensions.ese.ldap.mqtt-permission.cache.hitrate." + realm.getName()));

        this.roleCache = new MeteredCache<>(CacheBuilder.newBuilder()
                .expireAfterWrite(1, TimeUnit.DAYS)
                .maximumSize(10000)
                .build(), metricRegistry.meter("com.hivemq.extensions.ese.ldap.mqtt-permission.role.cache.hitrate." + realm.getName()));

        this.userCache = new MeteredCache<>(CacheBuilder.newBuilder()
                .expireAfterWrite(5, TimeUnit.MINUTES)
                .maximumSize(10000)
                .build(), metricRegistry.meter("com.hivemq.extensions.ese.ldap.mqtt-permission.user.cache.hitrate." + realm.getName()));

        timer = metricRegistry.timer("com.hivemq.extensions.ese.ldap.mqtt-permission.time." + realm.getName());
        searchFailures = metricRegistry.counter("com.hivemq.extensions.ese.ldap.mqtt-permission.search.failed." + realm.getName());
        controlCenterSearchFailures = metricRegistry.counter("com.hivemq.extensions.ese.ldap.control-center-permission.search.failed." + realm.getName());

        // This splits the role-names value into single role names, which are searched one at a
        // time.
        roleSplitter = new EnclosingSplitter("{{", "}}", "ldap-permission-repository");
    }


    /**
     * Queries the LDAP directory for MQTT permissions associated with the
     * MQTT user whose distinguished name and group DNs are provided.
     *
     * @param userDn             the userDn of the mqtt user.
     * @param roleNames          the names of the roles the user of the mqtt client has.
     * @param searchForDirectory if the permissions should be searched for directly within the user DN.
     * @return a list of the found permissions.
     */
    @NotNull
    public CompletableFuture<List<MqttPermission>> getMqttPermissions(
            final @NotNull StringVariable userDn,
            final @NotNull StringVariable roleNames,
            final boolean searchForDirectory) {
        // The search runs on the given executor, and the timer covers the whole lookup, cache hits
        // included. Blank inputs are skipped. A null from a search, caused by a busy lock or a
        // failure, is skipped as well, so the future completes with a possibly partial list rather
        // than failing.
        return CompletableFuture.supplyAsync(() -> {
            try (final Timer.Context context = timer.time()) {
                final ImmutableList.Builder<MqttPermission> builder = ImmutableList.builder();
                {
                    final String userDnValue = userDn.getValue();
                    if (userDnValue != null && !userDnValue.isBlank()) {
                        final List<MqttPermission> permissions =
                                searchMqttPermissions(searchForDirectory, userDnValue, userCache);
                        if (permissions != null) {
                            builder.addAll(permissions);
                        }
                    }
                }
                {
                    final String roleNamesValue = roleNames.getValue();
                    if (roleNamesValue != null && !roleNamesValue.isBlank()) {
                        // Each role is searched and cached on its own, in the role cache, while
                        // the user DN uses the user cache. Duplicates are kept: a permission
                        // reached through both the user and a role appears twice.
                        for (final String roleName : roleSplitter.split(roleNamesValue)) {
                            final List<MqttPermission> permissions =
                                    searchMqttPermissions(searchForDirectory, roleName, roleCache);
                            if (permissions != null) {
                                builder.addAll(permissions);
                            }
                        }
                    }
                }
                return builder.build();
            }
        }, executor);
    }

    /**
     * Queries the LDAP directory for control center permissions associated with the
     * MQTT user whose distinguished name and group DNs are provided.
     *
     * @param userDn             the userDn of the mqtt user.
     * @param roleNames          the names of the roles the user of the mqtt client has.
     * @param searchForDirectory if the permissions should be searched for directly within the user DN.
     * @return a list of the found permissions.
     */
    @NotNull
    public CompletableFuture<List<ControlCenterPermission>> getControlCenterPermissions(
            final @NotNull StringVariable userDn,
            final @NotNull StringVariable roleNames,
            final boolean searchForDirectory) {
        // Unlike MQTT permissions, control center permissions are never cached, so every call runs
        // directory searches.
        return CompletableFuture.supplyAsync(() -> {
            try (final Timer.Context context = timer.time()) {
                final ImmutableList.Builder<ControlCenterPermission> builder = ImmutableList.builder();
                {
                    final String userDnValue = userDn.getValue();
                    if (userDnValue != null && !userDnValue.isBlank()) {
                        final List<ControlCenterPermission> permissions =
                                searchControlCenterPermissions(searchForDirectory, userDnValue);
                        if (permissions != null) {
                            builder.addAll(permissions);
                        }
                    }
                }
                {
                    final String roleNamesValue = roleNames.getValue();
                    if (roleNamesValue != null && !roleNamesValue.isBlank()) {
                        for (final String roleName : roleSplitter.split(roleNamesValue)) {
                            final List<ControlCenterPermission> permissions =
                                    searchControlCenterPermissions(searchForDirectory, roleName);
                            if (permissions != null) {
                                builder.addAll(permissions);
                            }
                        }
                    }
                }
                return builder.build();
            }
        }, executor);
    }

    /**
     * Search for control center permissions.
     * <p>
     * This operation is only successful if the provided DN points to objects of the object class "hmq-controlCenterUser" and are of the attribute type "hmq-controlCenterPermission".
     *
     * @param searchForDirectory if this should search below the given base DN.
     * @param baseDn             the location of the user or role.
     * @return a list of permissions that refer to the search base.
     */
    @Nullable
    List<ControlCenterPermission> searchControlCenterPermissions(
            final boolean searchForDirectory, final @NotNull String baseDn) {
        // A size limit of 0 asks for no limit. The timeout is cut to whole seconds, so a 1500 ms
        // timeout becomes 1, and anything below a second becomes 0, which LDAP treats as no time
        // limit.
        final int sizeLimit = 0;
        final int timeLimitSeconds = (int) config.getLdapQueryTimeout().toSeconds();
        final boolean typesOnly = false;
        // SUB matches the base entry and everything below it, while BASE matches only the base
        // entry itself.
        final SearchScope searchScope = searchForDirectory ? SearchScope.SUB : SearchScope.BASE;
        final String[] attributes = {"hmq-controlCenterPermission"};
        final DereferencePolicy dereferencePolicy = DereferencePolicy.SEARCHING;
        // If another search holds the lock, this returns null at once, and the failure counter is
        // not increased.
        if (lock.tryLock()) {
            try {
                final SearchRequest request = new SearchRequest(
                        baseDn,
                        searchScope,
                        dereferencePolicy,
                        sizeLimit,
                        timeLimitSeconds,
                        typesOnly,
                        Filters.controlCenterUserFilter,
                        attributes);
                final SearchResult result = connection.search(request);
                if (result.getResultCode() == ResultCode.SUCCESS) {
                    final List<SearchResultEntry> searchEntries = result.getSearchEntries();
                    final ImmutableList.Builder<ControlCenterPermission> permissions = ImmutableList.builder();
                    for (final SearchResultEntry searchEntry : searchEntries) {
                        final Attribute controlCenterPermissionAttribute =
                                searchEntry.getAttribute("hmq-controlCenterPermission");
                        if (controlCenterPermissionAttribute != null) {
                            for (final String controlCenterPermission : controlCenterPermissionAttribute.getValues()) {
                                // Each attribute value becomes one permission, tied to the
                                // searched user or role DN rather than to the DN of the entry it
                                // came from.
                                permissions.add(new ControlCenterPermission(controlCenterPermission, baseDn));
                            }
                        }
                    }
                    return permissions.build();
                } else {
                    LOG.debug("Search for {} hmq-ControlCenterPermissions in ldap realm \"{}\" for mqttClient " +
                                    "with DN \"{}\" was not successful.",
                            searchForDirectory ? "directory" : "", realm.getName(), baseDn);
                    controlCenterSearchFailures.inc();
                    return null;
                }
            } catch (final LDAPSearchException e) {
                LOG.debug("Error while searching for hmq-controlCenterPermission in ldap realm \"{}\" " +
                                "for hmq-controlCenterUser with DN \"{}\". Original exception: ",
                        realm.getName(), baseDn, e);
                controlCenterSearchFailures.inc();
                return null;
            } finally {
                lock.unlock();
            }
        } else {
            LOG.debug("Could not access permission information for DN {} in ldap realm {} by {}.",
                    baseDn, realm.getName(), searchForDirectory ? "directory" : "reference");
            return null;
        }
    }

    /**
     * Tries to access mqtt permissions for entry at the specified DN.
     *
     * @param baseDn                   the base DN to run the search for.
     * @return the list of all mqtt permission associated with the given entry.
     */
    @Nullable
    List<MqttPermission> searchMqttPermissions(
            final boolean searchForDirectory,
            final @NotNull String baseDn,
            final @NotNull MeteredCache<CacheKey, List<MqttPermission>> cache) {
        // The key includes the directory flag, so one DN searched both ways is cached as two
        // separate entries.
        final CacheKey key = new CacheKey(baseDn, searchForDirectory);
        final List<MqttPermission> permissionsFromCache = cache.get(key);

        // A cache hit returns without taking the lock.
        if (permissionsFromCache != null) {
            return permissionsFromCache;
        }

        // The lock stays held across the nested per-permission searches that a referenced lookup
        // makes.
        if (lock.tryLock()) {
            try {
                List<MqttPermission> permissionsFromDirectory;
                if (searchForDirectory) {
                    permissionsFromDirectory = searchDirectoryPermissions(baseDn);
                } else {
                    permissionsFromDirectory = searchReferencedPermissions(baseDn);
                }

                // Only successful results are cached, empty lists included. A null failure is not
                // stored, so the next call tries the directory again.
                if (permissionsFromDirectory != null) {
                    cache.put(key, permissionsFromDirectory);
                }

                return permissionsFromDirectory;
            } finally {
                lock.unlock();
            }
        } else {
            LOG.debug("Could not access permission information for DN {} in ldap realm {} by {}.",
                    baseDn, realm.getName(), searchForDirectory ? "directory" : "reference");
            return null;
        }
    }


    /**
     * Entry method to collect attributes in case the given DN can contain "directly" linked permissions.
     *
     * @param baseDn the DN to run the search for.
     * @return a list of parsed permissions
     */
    @Nullable
    List<MqttPermission> searchDirectoryPermissions(final @NotNull String baseDn) {
        // A size limit of 0 asks for no limit. The timeout is cut to whole seconds, so anything
        // below a second becomes 0.
        final int sizeLimit = 0; // No limit.
        final int timeout = (int) config.getLdapQueryTimeout().toSeconds();
        final boolean typesOnly = false;
        final SearchScope scope = SearchScope.SUB;

        try {
            final SearchRequest request = new SearchRequest(
                    baseDn,
                    scope,
                    DereferencePolicy.SEARCHING,
                    sizeLimit,
                    timeout,
                    typesOnly,
                    Filters.mqttPermissionFilter,
                    EntryAttributes.attributeNames);
            final SearchResult searchResult = connection.search(request);
            if (searchResult.getResultCode() == ResultCode.SUCCESS) {
                final List<SearchResultEntry> searchEntries = searchResult.getSearchEntries();
                final ImmutableList.Builder<MqttPermission> permissions = ImmutableList.builder();
                for (final SearchResultEntry entry : searchEntries) {
                    // The permission keeps its own entry DN, and the searched DN is recorded as
                    // the client it belongs to.
                    final MqttPermission permission = parseMqttPermission(entry.getDN(), baseDn, entry);
                    if (permission != null) {
                        permissions.add(permission);
                    }
                }
                return permissions.build();

            } else {
                LOG.debug("Search for directory hmq-mqttPermissions in ldap realm \"{}\" for mqttClient " +
                                "with DN \"{}\" was not successful.",
                        realm.getName(), baseDn);
                searchFailures.inc();
                return null;
            }
        } catch (final LDAPSearchException e) {
            LOG.debug("Error while searching for directory hmq-mqttPermissions in ldap realm \"{}\" " +
                            "for mqttClient with DN \"{}\". Original exception: ",
                    realm.getName(), baseDn, e);
            searchFailures.inc();
            return null;
        }
    }

    /**
     * Fetches the referenced permissions for a given client or role DN.
     *
     * @param baseDn the DN to run the search for.
     * @return a list of parsed permissions.
     */
    @Nullable
    List<MqttPermission> searchReferencedPermissions(final @NotNull String baseDn) {
        final int sizeLimit = 0; // No limit.
        final int timeout = (int) config.getLdapQueryTimeout().toSeconds();
        try {
            final SearchRequest request = new SearchRequest(
                    baseDn,
                    SearchScope.BASE,
                    DereferencePolicy.SEARCHING,
                    sizeLimit,
                    timeout,
                    false,
                    Filters.mqttClientFilter,
                    // Only attribute needed.
                    new String[]{"hmq-topicPermission"});
            final SearchResult searchResult = connection.search(request);

            // The client entry must be the only result. Zero or several entries count as a
            // failure.
            if (isSingleSuccessfulResult("hmq-mqttClient", baseDn, searchResult)) {
                final List<SearchResultEntry> searchEntries = searchResult.getSearchEntries();
                final SearchResultEntry entry = searchEntries.get(0);
                // An entry without the attribute adds no permissions.
                final Attribute topicPermissions = entry.getAttribute("hmq-topicPermission");
                final String[] permissionDns = topicPermissions == null ? new String[0] : topicPermissions.getValues();
                final ImmutableList.Builder<MqttPermission> permissions = ImmutableList.builder();
                for (final String permissionDn : permissionDns) {
                    // An unreadable permission DN is skipped, so the remaining permissions are
                    // still returned.
                    final MqttPermission permission = findMqttPermission(permissionDn, baseDn);
                    if (permission != null) {
                        permissions.add(permission);
                    }
                }
                return permissions.build();
            } else {
                searchFailures.inc();
                return null;
            }
        } catch (final LDAPException e) {
            LOG.debug("Error while searching for referenced hmq-mqttPermissions in ldap realm \"{}\" " +
                            "for mqttClient with DN \"{}\". Original exception: ",
                    realm.getName(), baseDn, e);
            return null;
        }
    }

    /**
     * Gets the {@link MqttPermission} represented by the LDAP object at the location of the provided distinct name.
     * <p>
     * The distinct name must point at object of the hmq-mqttPermission object class and have the required attributes.
     * The parameter {@code clientBaseDn} is used to reference the {@link MqttPermission} to the MQTT user that is linked
     * to the permission.
     *
     * @param permissionDn  the value of a permission DN string.
     * @param clientBaseDn the DN of the mqtt client that refers to the permission.
     * @return the {@link MqttPermission} linked to the provided distinct name.
     */
    @Nullable
    MqttPermission findMqttPermission(
            final @NotNull String permissionDn, final @NotNull String clientBaseDn) {

        // Try and load this permission from the cache.
        final MqttPermission cachedPermission = permissionCache.get(permissionDn);

        // The permission cache is keyed by permission DN only and shared by all clients. A hit is
        // therefore copied with the requesting client's DN instead of being returned as stored.
        if (cachedPermission != null) {
            return new MqttPermission(clientBaseDn, cachedPermission);
        }

        final int sizeLimit = 0; // No limit.
        final int timeoutSeconds = (int) config.getLdapQueryTimeout().toSeconds();
        try {
            final SearchRequest request = new SearchRequest(
                    permissionDn,
                    SearchScope.BASE,
                    DereferencePolicy.SEARCHING,
                    sizeLimit,
                    timeoutSeconds,
                    false,
                    Filters.mqttPermissionFilter,
                    EntryAttributes.attributeNames);


            final SearchResult searchResult = connection.search(request);
            if (isSingleSuccessfulResult("hmq-mqttPermission", permissionDn, searchResult)) {
                // The single entry is fetched by the permission DN that was searched.
                return parseMqttPermission(permissionDn, clientBaseDn, searchResult.getSearchEntry(permissionDn));
            } else {
                searchFailures.inc();
                return null;
            }

        } catch (final LDAPException e) {
            LOG.debug("Error while querying ldap realm \"{}\" for hmq-mqttPermissions under DN \"{}\". Original exception: ",
                    realm.getName(), permissionDn, e.fillInStackTrace());
            searchFailures.inc();
            return null;
        }
    }

    /**
     * Turns one hmq-mqttPermission entry into a permission and stores it in the permission cache
     * under its DN. Directory searches fill the cache too, so later referenced lookups of the same
     * DN skip the directory.
     */
    @Nullable
    private MqttPermission parseMqttPermission(
            final @NotNull String permissionDn,
            final @NotNull String clientDn,
            final @NotNull SearchResultEntry entry) {
        // Retrieve topic filter from response.
        final String topicFilter = EntryAttributes.getString(entry, "hmq-topicFilter");
        // Without a topic filter the whole permission is dropped, and the caller skips the null.
        if (topicFilter == null) {
            LOG.error("The returned hmq-mqttPermission with DN \"{}\" from ldap realm \"{}\" did not contain a " +
                            "hmq-topicFilter.",
                    permissionDn, realm.getName());
            return null;
        }

        // Retrieve boolean values from response, defaulting to false if missing.
        final boolean allowPublish = EntryAttributes.getBoolean(entry, "hmq-publish");
        final boolean allowSubscribe = EntryAttributes.getBoolean(entry, "hmq-subscribe");
        final boolean allowShare = EntryAttributes.getBoolean(entry, "hmq-share");
        final boolean allowRetain = EntryAttributes.getBoolean(entry, "hmq-retain");

        // Parse the QoS levels into one flag per level.
        final boolean[] qos = EntryAttributes.getQualityOfService(entry);

        // Retrieve a value the shared group from the response, defaulting to null if missing.
        final String sharedSubscriptionGroup = EntryAttributes.getString(entry, "hmq-sharedGroup");

        // qos[0], qos[1] and qos[2] are the flags for QoS levels 0, 1 and 2, in that order.
        final MqttPermission mqttPermission = new MqttPermission(
                topicFilter,
                allowPublish,
                allowSubscribe,
                qos[0],
                qos[1],
                qos[2],
                allowRetain,
                allowShare,
                sharedSubscriptionGroup,
                clientDn);

        permissionCache.put(permissionDn, mqttPermission);
        return mqttPermission;
    }

    /**
     * Compares the search result with the expected result in case of a single entry request.
     * Is only true if exactly one entry with the result code "success" is present.
     * Logs on debug, if this is not the case.
     *
     * @param expectedDn   the DN expected for that search result
     * @param searchResult the search result to compare
     * @return true if this is a correct result
     */
    private boolean isSingleSuccessfulResult(
            final @NotNull String expectedObjectClass,
            final @NotNull String expectedDn,
            final @NotNull SearchResult searchResult) {
        // The result code is checked first, so the entry count is only looked at for successful
        // searches.
        if (searchResult.getResultCode() != ResultCode.SUCCESS) {
            LOG.debug("Query for {} under DN \"{}\" from ldap realm \"{}\" wielded unexpected result. " +
                            "Result code: {}.", expectedObjectClass, expectedDn, realm.getName(),
                    searchResult.getResultCode());
            return false;
        }
        if (searchResult.getEntryCount() != 1) {
            LOG.debug("Query for {} under DN \"{}\" from ldap realm \"{}\" wielded unexpected result. " +
                            "Result size: {}.", expectedObjectClass, expectedDn, realm.getName(),
                    searchResult.getEntryCount());
            return false;
        }
        return true;
    }

    /**
     * Cache key made of a DN and the search mode. equals and hashCode both use both fields, so a
     * cache lookup only hits when the DN matches exactly and the mode is the same.
     */
    private static class CacheKey {

        private final @NotNull String dn;
        private final boolean directory;

        private CacheKey(@NotNull final String dn, final boolean directory) {
            this.dn = dn;
            this.directory = directory;
        }

        @Override
        public boolean equals(@Nullable final Object object) {
            if (this == object) {
                return true;
            }
            if (object == null || getClass() != object.getClass()) {
                return false;
            }
            final CacheKey cacheKey = (CacheKey) object;
            return directory == cacheKey.directory && dn.equals(cacheKey.dn);
        }

        @Override
        public int hashCode() {
            return Objects.hash(dn, directory);
        }
    }

}

/*
 * Looks up the one directory entry whose login attribute equals a given key, and turns it into an
 * LdapUser holding its DN and memberOf groups. findUser builds an equality filter with
 * createUserFilter. On the executor it first checks a cache keyed by filter text plus subtree.
 * Only on a miss does it take the shared lock and run a subtree search under the realm's base DN.
 * A search that finds zero or several entries is cached as a sentinel and reported as null, while
 * lock contention, a stopped realm, a failed result code and LDAP exceptions return null and leave
 * the cache untouched.
 */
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
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPInterface;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.locks.Lock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import lookup.StringVariable;
import security.accesslog.MeteredCache;

public class UserRepository {

    private static final @NotNull Logger LOG = LoggerFactory.getLogger(UserRepository.class);
    /**
     * Stored in the cache for keys that matched no single entry, so repeated lookups of that key
     * return null without another search; it is compared with equals and never handed to callers.
     */
    private static final @NotNull LdapUser notAuthenticatedUser =
            new LdapUser("NOT_AUTHENTICATED_LDAP_USER", ImmutableList.of());

    /**
     * Every search runs under the caller's relative DN joined to this base with a comma.
     */
    private final @NotNull String baseDn;
    private final @NotNull LDAPInterface connection;
    /**
     * Acquired only with tryLock, so when the lock is busy a lookup gives up instead of waiting.
     */
    private final @NotNull Lock lock;
    private final @NotNull ExecutorService executor;
    private final @NotNull LdapRealm realm;
    private final @NotNull RuntimeEntity config;
    private final @NotNull Timer timer;
    private final @NotNull Counter failures;
    private final @NotNull MeteredCache<String, LdapUser> authenticationCache;

    UserRepository(final @NotNull String baseDn,
                   final @NotNull LDAPInterface connection,
                   final @NotNull Lock lock,
                   final @NotNull ExecutorService executor,
                   final @NotNull MetricRegistry metricRegistry,
                   final @NotNull LdapRealm realm,
                   final @NotNull RuntimeEntity config) {
        this.baseDn = baseDn;
        this.connection = connection;
        this.lock = lock;
        this.executor = executor;
        this.realm = realm;
        this.config = config;

        timer = metricRegistry.timer("com.hivemq.extensions.ese.ldap.user.time." + realm.getName());
        failures = metricRegistry.counter("com.hivemq.extensions.ese.ldap.user.search.failed." + realm.getName());

        // Bounded by the configured entry count and expiring a fixed time after each write, so
        // directory changes show up only after an entry expires or is evicted; recordStats turns
        // on Guava's own statistics next to the hit-rate meter.
        authenticationCache = new MeteredCache<>(
                CacheBuilder.newBuilder()
                        .recordStats()
                        .maximumSize(config.getAuthenticationCacheSize().intValue())
                        .expireAfterWrite(config.getAuthenticationCacheTime())
                        .build(),
                metricRegistry.meter("com.hivemq.extensions.ese.ldap.authentication.cache.hitrate." + realm.getName()));
    }

    /**
     * Creates a future containing the LDAP user that matches a given string.
     *
     * @param userRelativeDn    the DN of the subtree that should be searched below the realm's base DN.
     * @param loginAttribute    the attribute that has to match the value of the authentication key.
     * @param objectClass       a value for the object class attribute to search for. If null is given, any object class can have the searched-for attribute.
     * @param authenticationKey the value of the login attribute.
     * @return the future containing an instance of a {@link LdapUser} or null, if the given value did not match an LDAP entry.
     */
    public @NotNull CompletableFuture<@Nullable LdapUser> findUser(
            final @NotNull String userRelativeDn,
            final @NotNull String loginAttribute,
            final @Nullable String objectClass,
            final @NotNull StringVariable authenticationKey) {
        final String keyValue = authenticationKey.getValue();
        // A null or empty key completes at once with null, before the cache, the lock or the
        // executor are used.
        if (keyValue == null || keyValue.getBytes().length == 0) {
            LOG.warn("Could not get user information for ${authentication-key} in realm \"{}\", as key was not set.", realm.getName());
            return CompletableFuture.completedFuture(null);
        }

        // The configured timeout is cut down to whole seconds, so 1500 ms becomes 1 and anything
        // under a second becomes 0, which LDAP treats as no client time limit.
        final int timeLimitSeconds = (int) config.getLdapQueryTimeout().toSeconds();
        // Managers on one realm search under other DNs, attributes and object classes, so the
        // search is part of the cache key (the filter text escapes the key and ends with ")").
        final Filter filter = createUserFilter(keyValue, loginAttribute, objectClass);
        final String cacheKey = filter + userRelativeDn;

        // The cache check and the search both run on the given executor, and the handled failures
        // below complete the future with null rather than exceptionally.
        return CompletableFuture.supplyAsync(() -> {
            final LdapUser cachedUser = authenticationCache.get(cacheKey);
            if (cachedUser != null) {
                // A cached sentinel means an earlier search found no unique match, so null is
                // returned without querying the directory.
                if (notAuthenticatedUser.equals(cachedUser)) {
                    return null;
                } else {
                    return cachedUser;
                }
            }
            // The lock is taken before the try block so that the unlock in finally only runs when
            // this thread holds the lock; a contended lookup returns null and is not cached, so
            // the next call tries again.
            if (!lock.tryLock()) {
                LOG.warn("Could not get user information for ${authentication-key} \"{}\" in realm \"{}\", as realm was not accessible.", keyValue, realm.getName());
                return null;
            }
            try {
                // A stopped realm gives null, and nothing is cached.
                if (!realm.isRunning()) {
                    LOG.warn("Could not get user information for ${authentication-key} \"{}\" in realm \"{}\", as realm was not running.", keyValue, realm.getName());
                    return null;
                }
                try (Timer.Context ignored = timer.time()) {
                    // For example, a relative DN ou=people and a base dc=example,dc=org search the
                    // whole subtree ou=people,dc=example,dc=org, and only memberOf is requested
                    // back.
                    final SearchRequest request = new SearchRequest(
                            userRelativeDn + "," + baseDn,
                            SearchScope.SUB,
                            DereferencePolicy.SEARCHING,
                            2, // Size limit hint: One required to prove exact match, one to prove more than one match.
                            timeLimitSeconds,
                            false,
                            filter,
                            new String[]{"memberOf"});
                    final SearchResult searchResult = connection.search(request);
                    // A result code other than SUCCESS is counted but not cached, so a passing
                    // server problem is retried on the next lookup.
                    if (searchResult.getResultCode() != ResultCode.SUCCESS) {
                        if (LOG.isDebugEnabled()) {
                            LOG.debug("Could not get user information for ${authentication-key} \"{}\" from realm \"{}\", result code \"{}\", result string \"{}\".",
                                    keyValue, realm.getName(), searchResult.getResultCode(), searchResult.getResultString());
                        }
                        failures.inc();
                        return null;
                    }
                    // Zero entries, or two returned under the size limit, mean the key is unknown
                    // or ambiguous; the sentinel is cached, so the same key keeps failing from the
                    // cache until the entry expires.
                    if (searchResult.getEntryCount() != 1) {
                        if (LOG.isDebugEnabled()) {
                            LOG.debug("Could not get user information for ${authentication-key} \"{}\" from realm \"{}\", result contained not exactly one entry.",
                                    keyValue, realm.getName());
                        }
                        failures.inc();
                        authenticationCache.put(cacheKey, notAuthenticatedUser);
                        return null;
                    } else {
                        final SearchResultEntry entry = searchResult.getSearchEntries().get(0);
                        final String dn = entry.getDN();
                        // The memberOf values become the user's groups, copied into an immutable
                        // list in the order the server returned them.
                        final Attribute groups = entry.getAttribute("memberOf");
                        if (groups != null) {
                            final LdapUser user = new LdapUser(dn, ImmutableList.copyOf(groups.getValues()));
                            authenticationCache.put(cacheKey, user);
                            return user;
                        }
                        if (LOG.isDebugEnabled()) {
                            LOG.debug("User information for ${authentication-key} \"{}\" from realm \"{}\", did not contain grouping information for grouping attribute \"{}\".",
                                    keyValue, realm.getName(), "memberOf");
                        }
                        // An entry without memberOf is still a valid user with no groups and is
                        // cached like any other.
                        final LdapUser user = new LdapUser(dn, ImmutableList.of());
                        authenticationCache.put(cacheKey, user);
                        return user;
                    }
                } catch (final LDAPException e) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Could not get user information for ${authentication-key} \"{}\" from realm \"{}\". Original exception: ",
                                keyValue, realm.getName(), e.fillInStackTrace());
                    }
                    failures.inc();
                    return null;
                }
            } finally {
                lock.unlock();
            }
        }, executor);
    }

    /**
     * With loginAttribute uid, key alice and objectClass person this builds
     * (&(uid=alice)(objectClass=person)); with a null objectClass it builds just (uid=alice).
     */
    private @NotNull Filter createUserFilter(
            final @NotNull String authKeyValue,
            final @NotNull String loginAttribute,
            final @Nullable String objectClass) {
        final Filter filter;
        if (objectClass != null) {
            filter = Filter.createANDFilter(Filter.createEqualityFilter(loginAttribute, authKeyValue),
                    Filter.createEqualityFilter("objectClass", objectClass));
        } else {
            filter = Filter.createEqualityFilter(loginAttribute, authKeyValue);
        }
        return filter;
    }

}

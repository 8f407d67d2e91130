/*
 * Holds the runtime tuning values read from a <runtime> XML element through JAXB: timeouts, cache
 * sizes and durations, thread pool sizes and slow-deny settings. Each field starts with the
 * default from its initializer. Unmarshalling then replaces only the fields whose elements are
 * present, with duration elements converted by DurationAdapter. Afterwards values are read through
 * the getters, and slowDenyInitialDuration is the only one that can be changed later.
 */
package com.hivemq.extensions.security.config.entity.runtime;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extensions.security.config.adapter.DurationAdapter;

import java.time.Duration;
import java.time.temporal.ChronoUnit;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlType(propOrder = {})
@XmlRootElement(name = "runtime")
@XmlAccessorType(XmlAccessType.NONE)
public class RuntimeEntity {

    // Defaults to 10 seconds. Its initial value is also copied into sqlQueryTimeout and
    // ldapQueryTimeout, so both of those fields must stay declared after this one.
    @XmlElement(name = "ese-timeout")
    @XmlJavaTypeAdapter(value = DurationAdapter.class)
    private @NotNull Duration eseTimeout = Duration.of(10, ChronoUnit.SECONDS);

    @XmlElement(name = "expiry-check-interval")
    @XmlJavaTypeAdapter(value = DurationAdapter.class)
    private @NotNull Duration expiryCheckInterval = Duration.of(1, ChronoUnit.SECONDS);

    // The initializer runs at construction, before the XML is applied, so the default is 1 s × 4 =
    // 4 s. It does not follow a configured expiry-check-interval, so expiry-grace-period has to be
    // set on its own to change it.
    @XmlElement(name = "expiry-grace-period")
    @XmlJavaTypeAdapter(value = DurationAdapter.class)
    private @NotNull Duration expiryGracePeriod = expiryCheckInterval.multipliedBy(4);

    @XmlElement(name = "user-permission-cache-size")
    private @NotNull Integer userPermissionCacheSize = 10000;

    @XmlElement(name = "user-permission-caching-duration")
    @XmlJavaTypeAdapter(value = DurationAdapter.class)
    private @NotNull Duration userPermissionCachingDuration = Duration.of(5, ChronoUnit.MINUTES);

    @XmlElement(name = "role-permission-cache-size")
    private @NotNull Integer rolePermissionCacheSize = 10000;

    @XmlElement(name = "role-permission-caching-duration")
    @XmlJavaTypeAdapter(value = DurationAdapter.class)
    private @NotNull Duration rolePermissionCacheDuration = Duration.of(1, ChronoUnit.DAYS);

    @XmlElement(name = "sql-thread-pool-size")
    private @NotNull Integer sqlThreadPoolSize = 10;

    // Defaults to the 10-second eseTimeout default. A configured ese-timeout does not carry over
    // here, because the copy is taken before unmarshalling.
    @XmlElement(name = "sql-query-timeout")
    @XmlJavaTypeAdapter(value = DurationAdapter.class)
    private @NotNull Duration sqlQueryTimeout = eseTimeout;

    @XmlElement(name = "jwt-introspection-default-timeout")
    @XmlJavaTypeAdapter(value = DurationAdapter.class)
    private @NotNull Duration jwtIntrospectionDefaultTimeout = Duration.of(5, ChronoUnit.SECONDS);

    @XmlElement(name = "ldap-thread-pool-size")
    private @NotNull Integer ldapThreadPoolSize = 10;

    // Has no default: when the element is absent the getter returns null, and callers have to
    // handle that case.
    @XmlElement(name = "ldap-connection-lifetime")
    @XmlJavaTypeAdapter(value = DurationAdapter.class)
    private @Nullable Duration ldapConnectionLifetime = null;

    @XmlElement(name = "ldap-connection-cleanup")
    @XmlJavaTypeAdapter(value = DurationAdapter.class)
    private @NotNull Duration ldapConnectionCleanup = Duration.of(1, ChronoUnit.MINUTES);

    // Follows the same default rule as sqlQueryTimeout: 10 seconds unless ldap-query-timeout
    // itself is given.
    @XmlElement(name = "ldap-query-timeout")
    @XmlJavaTypeAdapter(value = DurationAdapter.class)
    private @NotNull Duration ldapQueryTimeout = eseTimeout;

    @XmlElement(name = "authentication-cache-time")
    @XmlJavaTypeAdapter(value = DurationAdapter.class)
    private @NotNull Duration authenticationCacheTime = Duration.of(1, ChronoUnit.MINUTES);

    @XmlElement(name = "authentication-cache-size")
    private @NotNull Integer authenticationCacheSize = 10000;

    @XmlElement(name = "slow-deny-initial-duration")
    @XmlJavaTypeAdapter(value = DurationAdapter.class)
    private @NotNull Duration slowDenyInitialDuration = Duration.of(5, ChronoUnit.SECONDS);

    @XmlElement(name = "slow-deny-window-size")
    private @NotNull Integer slowDenyWindowSize = 100;

    public @NotNull Duration getEseTimeout() {
        return eseTimeout;
    }

    public @NotNull Duration getExpiryCheckInterval() {
        return expiryCheckInterval;
    }

    public @NotNull Duration getExpiryGracePeriod() {
        return expiryGracePeriod;
    }

    // Unboxes the Integer field to int, as the other getters that declare int also do.
    public int getUserPermissionCacheSize() {
        return userPermissionCacheSize;
    }

    public @NotNull Duration getUserPermissionCachingDuration() {
        return userPermissionCachingDuration;
    }

    public int getRolePermissionCacheSize() {
        return rolePermissionCacheSize;
    }

    public @NotNull Duration getRolePermissionCacheDuration() {
        return rolePermissionCacheDuration;
    }

    public int getSqlThreadPoolSize() {
        return sqlThreadPoolSize;
    }

    public @NotNull Duration getSqlQueryTimeout() {
        return sqlQueryTimeout;
    }

    public @NotNull Duration getJwtIntrospectionDefaultTimeout() {
        return jwtIntrospectionDefaultTimeout;
    }

    public @NotNull Integer getLdapThreadPoolSize() {
        return ldapThreadPoolSize;
    }

    public @Nullable Duration getLdapConnectionLifetime() {
        return ldapConnectionLifetime;
    }

    public @NotNull Duration getLdapQueryTimeout() {
        return ldapQueryTimeout;
    }

    public @NotNull Duration getLdapConnectionCleanup() {
        return ldapConnectionCleanup;
    }

    public @NotNull Duration getAuthenticationCacheTime() {
        return authenticationCacheTime;
    }

    public @NotNull Integer getAuthenticationCacheSize() {
        return authenticationCacheSize;
    }

    public @NotNull Duration getSlowDenyInitialDuration() {
        return slowDenyInitialDuration;
    }

    public @NotNull Integer getSlowDenyWindowSize() {
        return slowDenyWindowSize;
    }

    // This is the only setter, so slowDenyInitialDuration is the one value that can be replaced
    // after loading.
    public void setSlowDenyInitialDuration(final @NotNull Duration slowDenyInitialDuration) {
        this.slowDenyInitialDuration = slowDenyInitialDuration;
    }
}

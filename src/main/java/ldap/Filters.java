/*
 * Holds three equality filters on objectClass, built once when the class loads, that pick out
 * permission, client and control center user entries for the searches in PermissionRepository.
 */
package ldap;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.unboundid.ldap.sdk.Filter;

/**
 * Virtual namespace class, that keeps pre-defined filters as static final objects.
 *
 */
@SuppressWarnings("WeakerAccess")
public class Filters {

    @NotNull
    public static final Filter mqttPermissionFilter = Filter.createEqualityFilter("objectClass", "hmq-mqttPermission");

    @NotNull
    public static final Filter mqttClientFilter = Filter.createEqualityFilter("objectClass", "hmq-mqttClient");

    @NotNull
    public static final Filter controlCenterUserFilter = Filter.createEqualityFilter("objectClass", "hmq-controlCenterUser");

}

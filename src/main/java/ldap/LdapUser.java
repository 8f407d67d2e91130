package ldap;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.List;

import lombok.Value;

/**
 * A user found in an LDAP realm: its DN and the DNs of the groups it is a member of. Equal DNs and
 * groups make equal users, which the not-found marker of {@link UserRepository} relies on.
 */
@Value
public class LdapUser {

    @NotNull String dn;
    @NotNull List<String> groups;
}

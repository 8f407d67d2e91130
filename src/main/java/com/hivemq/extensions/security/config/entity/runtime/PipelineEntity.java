/*
 * Abstract base for pipeline entities, holding the pipeline's name and at most one authentication
 * manager and one authorization manager, each bound from whichever listed manager element appears.
 * Being XmlTransient, it has no XML type of its own, and its fields are mapped into each
 * subclass's element. After JAXB finishes a pipeline, afterUnmarshal reads the pipelines already
 * collected by the enclosing SecurityExtensionConfiguration. It fills in a name if none was given
 * and appends a suffix when the name clashes with an earlier pipeline.
 */
package com.hivemq.extensions.security.config.entity.runtime;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extensions.security.config.entity.SecurityExtensionConfiguration;
import com.hivemq.extensions.security.config.entity.UnmarshalUtil;
import com.hivemq.extensions.security.config.entity.authentication.AllowAllAuthenticationManagerEntity;
import com.hivemq.extensions.security.config.entity.authentication.AuthenticationManagerEntity;
import com.hivemq.extensions.security.config.entity.authentication.JwtAuthenticationManagerEntity;
import com.hivemq.extensions.security.config.entity.authentication.LdapAuthenticationManagerEntity;
import com.hivemq.extensions.security.config.entity.authentication.SqlAuthenticationManagerEntity;
import com.hivemq.extensions.security.config.entity.authorization.AllowAllAuthorizationManagerEntity;
import com.hivemq.extensions.security.config.entity.authorization.AuthorizationManagerEntity;
import com.hivemq.extensions.security.config.entity.authorization.LdapAuthorizationManagerEntity;
import com.hivemq.extensions.security.config.entity.authorization.SqlAuthorizationManagerEntity;

import java.util.List;

import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlTransient;

@XmlTransient
@XmlAccessorType(XmlAccessType.NONE)
public abstract class PipelineEntity {

    /**
     * XmlID makes this name the identifier that any IDREF pointing at a pipeline resolves against.
     */
    @XmlID
    @XmlAttribute
    @NotNull
    protected String name;

    /**
     * Only one manager element is bound, and its root element name picks which of the four
     * subclasses is instantiated. The field is null when none is present.
     */
    @XmlElementRefs({
            @XmlElementRef(type = SqlAuthenticationManagerEntity.class),
            @XmlElementRef(type = AllowAllAuthenticationManagerEntity.class),
            @XmlElementRef(type = JwtAuthenticationManagerEntity.class),
            @XmlElementRef(type = LdapAuthenticationManagerEntity.class)
    })
    @Nullable
    private AuthenticationManagerEntity authenticationManager;

    /**
     * There are only three authorization variants: unlike authentication, there is no JWT
     * authorization manager.
     */
    @XmlElementRefs({
            @XmlElementRef(type = SqlAuthorizationManagerEntity.class),
            @XmlElementRef(type = AllowAllAuthorizationManagerEntity.class),
            @XmlElementRef(type = LdapAuthorizationManagerEntity.class)
    })
    @Nullable
    private AuthorizationManagerEntity authorizationManager;

    @NotNull
    public String getName() {
        return name;
    }

    @Nullable
    public AuthenticationManagerEntity getAuthenticationManager() {
        return authenticationManager;
    }

    @Nullable
    public AuthorizationManagerEntity getAuthorizationManager() {
        return authorizationManager;
    }

    public void setAuthenticationManager(@NotNull final AuthenticationManagerEntity authenticationManager) {
        this.authenticationManager = authenticationManager;
    }

    public void setAuthorizationManager(@NotNull final AuthorizationManagerEntity authorizationManager) {
        this.authorizationManager = authorizationManager;
    }

    /**
     * JAXB calls this callback reflectively once the pipeline's own content is unmarshalled,
     * passing the parent object. The cast requires that parent to be a
     * SecurityExtensionConfiguration; under any other parent it throws ClassCastException.
     */
    void afterUnmarshal(@NotNull final Unmarshaller unmarshaller,
                        @NotNull final Object configuration) {
        List<PipelineEntity> pipelines = ((SecurityExtensionConfiguration) configuration).getPipelines();

        // The number is one past the count of pipelines already in the list. For example, with two
        // earlier pipelines it is 3, and it serves both for building a name and as the clash
        // suffix below.
        int number = pipelines.size() + 1;
        // Passes the subclass, the current name (null if the name attribute was absent) and the
        // number to UnmarshalUtil.createNameIfNotPresent, and takes its result as the name.
        name = UnmarshalUtil.createNameIfNotPresent(this.getClass(), getName(), number);

        // Each earlier pipeline with an equal name makes this name grow by "-" plus the number;
        // for example, with number 3, a clash on "p" gives "p-3". Later entries are compared
        // against the new name, so one already called "p-3" turns it into "p-3-3". Entries before
        // a change are not checked again.
        for (PipelineEntity p : pipelines) {
            if (p.name.equals(name)) {
                name = name + "-" + number;
            }
        }
    }
}

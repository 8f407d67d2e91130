package app.security.model;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extension.sdk.api.auth.parameter.TopicPermission;

import java.util.Objects;

/**
 * A model class that describes fine-grained access permissions for a specific range of topics.
 * <p>
 * A permission may carry an optional shared subscription group and always belongs to a role.
 */
public class MqttPermission {

    @NotNull
    private final String topic;
    private final boolean publish;
    private final boolean subscribe;
    private final boolean qos0;
    private final boolean qos1;
    private final boolean qos2;
    private final boolean retainAllowed;
    private final boolean sharedAllowed;
    @Nullable
    private final String sharedGroup;
    @NotNull
    private final String roleName;

    /**
     * Rejects a null topic with a NullPointerException. A null sharedGroup is allowed and means the
     * permission names no shared subscription group.
     */
    public MqttPermission(@NotNull final String topic,
                          final boolean publish,
                          final boolean subscribe,
                          final boolean qos0,
                          final boolean qos1,
                          final boolean qos2,
                          final boolean retainAllowed,
                          final boolean sharedAllowed,
                          @Nullable final String sharedGroup,
                          @NotNull final String roleName) {
        Objects.requireNonNull(topic);
        this.topic = topic;
        this.publish = publish;
        this.subscribe = subscribe;
        this.qos0 = qos0;
        this.qos1 = qos1;
        this.qos2 = qos2;
        this.retainAllowed = retainAllowed;
        this.sharedAllowed = sharedAllowed;
        this.sharedGroup = sharedGroup;
        this.roleName = roleName;
    }

    /**
     * Derives a permission that keeps every flag and the role of the given permission but takes the given
     * topic and sharedGroup instead.
     */
    public MqttPermission(@NotNull final String topic,
                          @NotNull final String sharedGroup,
                          @NotNull final MqttPermission permission) {
        this.topic = topic;
        this.sharedGroup = sharedGroup;
        this.publish = permission.publish;
        this.subscribe = permission.subscribe;
        this.qos0 = permission.qos0;
        this.qos1 = permission.qos1;
        this.qos2 = permission.qos2;
        this.retainAllowed = permission.retainAllowed;
        this.sharedAllowed = permission.sharedAllowed;
        this.roleName = permission.roleName;
    }
    /**
     * Derives a copy of the given permission that differs only in its role name; topic and sharedGroup are
     * carried over unchanged.
     */
    public MqttPermission(@NotNull final String roleName,
                          @NotNull final MqttPermission permission) {
        this.topic = permission.topic;
        this.sharedGroup = permission.sharedGroup;
        this.publish = permission.publish;
        this.subscribe = permission.subscribe;
        this.qos0 = permission.qos0;
        this.qos1 = permission.qos1;
        this.qos2 = permission.qos2;
        this.retainAllowed = permission.retainAllowed;
        this.sharedAllowed = permission.sharedAllowed;
        this.roleName = roleName;
    }
    /**
     * @return the topic to which this authorization refers.
     */
    @NotNull
    public String getTopic() {
        return topic;
    }

    /**
     * @return if it is allowed to publish retained messages for this topic.
     */
    public boolean getRetainAllowed() {
        return retainAllowed;
    }

    /**
     * @return if it is allowed to create shared subscriptions for this topic.
     */
    public boolean getSharedAllowed() {
        return sharedAllowed;
    }

    /**
     * @return the shared subscription group of this permission.
     */
    @Nullable
    public String getSharedGroup() {
        return sharedGroup;
    }

    /**
     * @return the role or realm name this permission belongs to.
     */
    @NotNull
    public String getRoleName() {
        return roleName;
    }

    /**
     * @return the activities (publish and/or subscribe) this rule permits.
     */
    @Nullable
    public TopicPermission.MqttActivity getActivity() {
        // Both flags map to ALL. When neither flag is set the result is null, so callers must
        // handle a rule that permits no activity at all.
        if (this.publish && this.subscribe) {
            return TopicPermission.MqttActivity.ALL;
        } else if (this.publish) {
            return TopicPermission.MqttActivity.PUBLISH;
        } else if (this.subscribe) {
            return TopicPermission.MqttActivity.SUBSCRIBE;
        } else {
            return null;
        }
    }

    /**
     * @return the quality of services (QoS 0..2) this rule permits.
     */
    @Nullable
    public TopicPermission.Qos getQos() {
        // The three-way and two-way combinations are tested before the single flags, so their
        // order matters. For example, qos0 and qos2 yield ZERO_TWO rather than ZERO. All three
        // false yields null.
        if (this.qos0 && this.qos1 && this.qos2) {
            return TopicPermission.Qos.ALL;
        } else if (this.qos0 && this.qos1) {
            return TopicPermission.Qos.ZERO_ONE;
        } else if (this.qos1 && this.qos2) {
            return TopicPermission.Qos.ONE_TWO;
        } else if (this.qos0 && this.qos2) {
            return TopicPermission.Qos.ZERO_TWO;
        } else {
            if (this.qos0) {
                return TopicPermission.Qos.ZERO;
            } else if (this.qos1) {
                return TopicPermission.Qos.ONE;
            } else if (this.qos2) {
                return TopicPermission.Qos.TWO;
            } else {
                return null;
            }
        }
    }

    /**
     * @return is it allowed to retain messages for this topic.
     */
    @NotNull
    public TopicPermission.Retain getRetain() {
        // A false flag maps to NOT_RETAINED, so only non-retained publishes match this rule.
        if (retainAllowed) {
            return TopicPermission.Retain.ALL;
        } else {
            return TopicPermission.Retain.NOT_RETAINED;
        }
    }

    /**
     * @return if this topic permission allows shared subscriptions.
     */
    @NotNull
    public TopicPermission.SharedSubscription getSharedSubscription() {
        // A false flag maps to NOT_SHARED, so only plain subscriptions match this rule.
        if (sharedAllowed) {
            return TopicPermission.SharedSubscription.ALL;
        } else {
            return TopicPermission.SharedSubscription.NOT_SHARED;
        }
    }

}

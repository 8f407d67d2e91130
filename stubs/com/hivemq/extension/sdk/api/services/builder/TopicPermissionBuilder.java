/* Stand-in for the broker's extension SDK: only the members this extension calls. */
package com.hivemq.extension.sdk.api.services.builder;

import com.hivemq.extension.sdk.api.auth.parameter.TopicPermission;

public final class TopicPermissionBuilder {

    private String topicFilter;
    private TopicPermission.PermissionType type = TopicPermission.PermissionType.ALLOW;
    private TopicPermission.MqttActivity activity = TopicPermission.MqttActivity.ALL;
    private TopicPermission.Qos qos = TopicPermission.Qos.ALL;
    private TopicPermission.Retain retain = TopicPermission.Retain.ALL;
    private TopicPermission.SharedSubscription sharedSubscription = TopicPermission.SharedSubscription.ALL;
    private String sharedGroup = "#";

    /**
     * Takes any string; the SDK builder rejects an invalid topic filter.
     */
    public TopicPermissionBuilder topicFilter(final String topicFilter) {
        this.topicFilter = topicFilter;
        return this;
    }

    public TopicPermissionBuilder type(final TopicPermission.PermissionType type) {
        this.type = type;
        return this;
    }

    public TopicPermissionBuilder activity(final TopicPermission.MqttActivity activity) {
        this.activity = activity;
        return this;
    }

    public TopicPermissionBuilder qos(final TopicPermission.Qos qos) {
        this.qos = qos;
        return this;
    }

    public TopicPermissionBuilder retain(final TopicPermission.Retain retain) {
        this.retain = retain;
        return this;
    }

    public TopicPermissionBuilder sharedSubscription(final TopicPermission.SharedSubscription sharedSubscription) {
        this.sharedSubscription = sharedSubscription;
        return this;
    }

    public TopicPermissionBuilder sharedGroup(final String sharedGroup) {
        this.sharedGroup = sharedGroup;
        return this;
    }

    public TopicPermission build() {
        if (topicFilter == null || topicFilter.isEmpty()) {
            throw new IllegalStateException("A topic permission needs a topic filter.");
        }
        // Builds only the text the host prints and tests compare, such as role/topic ALLOW
        // activity=SUBSCRIBE qos=ZERO, not a full SDK permission.
        return new TopicPermission(topicFilter + " " + type + " activity=" + activity + " qos=" + qos
                + " retain=" + retain + " shared=" + sharedSubscription + " group=" + sharedGroup);
    }
}

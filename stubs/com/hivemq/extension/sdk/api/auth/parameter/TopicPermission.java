/* Stand-in for the broker's extension SDK: only the members this extension calls. */
package com.hivemq.extension.sdk.api.auth.parameter;

/** Built by the topic permission builder; its text is what the host prints. */
public final class TopicPermission {

    private final String text;

    public TopicPermission(final String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }

    public enum PermissionType { ALLOW, DENY }

    public enum MqttActivity { ALL, PUBLISH, SUBSCRIBE }

    public enum Qos { ZERO, ONE, TWO, ZERO_ONE, ONE_TWO, ZERO_TWO, ALL }

    public enum Retain { RETAINED, NOT_RETAINED, ALL }

    public enum SharedSubscription { SHARED, NOT_SHARED, ALL }
}

/* Stand-in for the broker's extension SDK: only the members this extension calls. */
package com.hivemq.extension.sdk.api.services.builder;

public final class Builders {

    private Builders() {
    }

    public static TopicPermissionBuilder topicPermission() {
        return new TopicPermissionBuilder();
    }
}

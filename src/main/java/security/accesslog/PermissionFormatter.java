/*
 * Renders permission objects as single-line text for the access log. format dispatches on the
 * runtime type. The MQTT branch expands the QoS and activity enums into comma lists through two
 * private helpers.
 */
package security.accesslog;

import app.security.model.ControlCenterPermission;
import app.security.model.MqttPermission;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extension.sdk.api.auth.parameter.TopicPermission;

public class PermissionFormatter {

    /**
     * Takes Object so one method reference serves both permission list types. Any other type, or
     * null, yields an empty string.
     */
    @NotNull
    public static String format(@NotNull final Object permission) {
        if (permission instanceof MqttPermission) {
            final MqttPermission mqtt = (MqttPermission) permission;
            // A null shared group is printed as an empty string.
            return "Permission{" +
                    "topicFilter='" + mqtt.getTopic() + "', " +
                    "qos=[" + formatQos(mqtt.getQos()) + "], " +
                    "activity=[" + formatActivity(mqtt.getActivity()) + "], " +
                    "retainedPublishAllowed=" + mqtt.getRetainAllowed() + ", " +
                    "sharedSubscribeAllowed=" + mqtt.getSharedAllowed() + ", " +
                    "sharedGroup='" + (mqtt.getSharedGroup() != null ? mqtt.getSharedGroup() : "") + "', " +
                    "from='" + mqtt.getRoleName() + "'" +
                    "}";
        } else if (permission instanceof ControlCenterPermission) {
            final ControlCenterPermission controlCenter = (ControlCenterPermission) permission;
            return "Permission{" +
                    "permissionString='" + controlCenter.getPermissionString() + "', " +
                    "from='" + controlCenter.getSource() + "'" +
                    "}";
        }
        return "";
    }

    /**
     * Expands each enum value into the QoS levels it allows, so ZERO_TWO becomes "0, 2" and the
     * line reads qos=[0, 2]. Null gives an empty list, and a constant not listed throws
     * IllegalArgumentException.
     */
    @NotNull
    private static String formatQos(@Nullable final TopicPermission.Qos qos) {
        if (qos == null) {
            return "";
        }
        switch (qos) {
            case ZERO:
                return "0";
            case ONE:
                return "1";
            case TWO:
                return "2";
            case ZERO_ONE:
                return "0, 1";
            case ZERO_TWO:
                return "0, 2";
            case ONE_TWO:
                return "1, 2";
            case ALL:
                return "0, 1, 2";
        }
        throw new IllegalArgumentException();
    }

    /**
     * Same scheme as formatQos: ALL becomes "publish, subscribe", null gives an empty string, and
     * unlisted constants throw.
     */
    @NotNull
    private static String formatActivity(@Nullable final TopicPermission.MqttActivity activity) {
        if (activity == null) {
            return "";
        }
        switch (activity) {
            case PUBLISH:
                return "publish";
            case SUBSCRIBE:
                return "subscribe";
            case ALL:
                return "publish, subscribe";
        }
        throw new IllegalArgumentException();
    }

}

/*
 * Turns configured MQTT permissions into broker topic permissions in two steps. First, substitute
 * fills ${name} placeholders in the topic and shared group with string variable values from a
 * lookup, and drops any permission whose result gains a topic wildcard. Then buildPermissions
 * converts each remaining permission into an allowing TopicPermission, using a fresh builder from
 * the injected provider. createSubstitutor is static, so the same placeholder rules can be used
 * without an instance.
 */
package config;

import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.auth.parameter.TopicPermission;
import com.hivemq.extension.sdk.api.services.builder.TopicPermissionBuilder;

import app.security.model.MqttPermission;
import lookup.StringVariable;
import lookup.Variable;
import security.spi.Lookup;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.apache.commons.text.StringSubstitutor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class TopicPermissionResolver {

    private static final @NotNull Logger LOG = LoggerFactory.getLogger(TopicPermissionResolver.class);

    private final @NotNull Provider<TopicPermissionBuilder> topicPermissionBuilderProvider;

    @Inject
    public TopicPermissionResolver(
            final @NotNull Provider<TopicPermissionBuilder> topicPermissionBuilderProvider
    ) {
        this.topicPermissionBuilderProvider = topicPermissionBuilderProvider;
    }

    /**
     * Returns a new immutable list in the same order and leaves the input list unchanged. Topic
     * and client id are run through the substitutor; a permission whose substituted values add a
     * topic wildcard is left out.
     */
    public @NotNull List<MqttPermission> substitute(
                    final @NotNull List<MqttPermission> permissions,
                    final @NotNull Lookup<?, ?> lookup) {

        final StringSubstitutor stringSubstitutor = createSubstitutor(lookup);

        final ImmutableList.Builder<MqttPermission> substitutedPermissions = ImmutableList.builder();

        for(final MqttPermission permission : permissions) {

            // A placeholder whose name resolves to null stays as written, so an unknown variable
            // leaves its ${name} text in the topic.
            final String topic = stringSubstitutor.replace(permission.getTopic());
            // A variable value holding a topic wildcard would widen the filter to the topics of other
            // clients, so such a permission is left out.
            if (wildcards(topic) > wildcards(permission.getTopic())) {
                // Example: topic clients/${x}/status with x set to + has one wildcard after
                // substitution and none before, so 1 > 0 and the permission is dropped; the
                // warning names the unsubstituted topic.
                LOG.warn("A variable substituted into topic {} holds a topic wildcard, the permission is not granted.", permission.getTopic());
                continue;
            }

            // The shared group is substituted the same way but gets no wildcard check, and a null
            // shared group stays null.
            final MqttPermission substitutedPermission = new MqttPermission(
                    topic,
                    stringSubstitutor.replace(permission.getSharedGroup()),
                    permission);
            substitutedPermissions.add(substitutedPermission);
        }

        return substitutedPermissions.build();
    }

    /**
     * Counts every + and # character, including ones inside a level name; for example, a/+/b#
     * gives 2.
     */
    private static long wildcards(final @NotNull String topic) {
        return topic.chars().filter(character -> character == '+' || character == '#').count();
    }

    public static @NotNull StringSubstitutor createSubstitutor(final @NotNull Lookup<?, ?> lookup) {

        return new StringSubstitutor(key -> {

            if (key == null) {
                return null;
            }

            final Variable variable = lookup.find(key);

            if (variable == null) {
                LOG.warn("Only defined variables can be used for substitution, but variable {} was used.", key);
                // Returning null makes the substitutor leave the placeholder unchanged rather than
                // fail.
                return null;
            }

            if (!(variable instanceof StringVariable)) {
                LOG.warn("Only string variables can be used for substitution, but variable {} was used.", key);
                return null;
            }

            final String value = ((StringVariable) variable).getValue();

            // A defined string variable with no value yields empty text, so its ${name} disappears
            // from the topic.
            return value == null ? "" : value;
        });
    }

    public @NotNull List<TopicPermission> buildPermissions(final @NotNull List<MqttPermission> permissions) {

        final ImmutableList.Builder<TopicPermission> topicPermissions = ImmutableList.builder();

        for (final MqttPermission permission : permissions) {

            // Permissions lacking an activity or a QoS are skipped without a warning, so the
            // result can be shorter than the input.
            final TopicPermission.MqttActivity activity = permission.getActivity();
            if(activity == null) {
                continue;
            }

            final TopicPermission.Qos qos = permission.getQos();

            if (qos == null) {
                continue;
            }

            // A fresh builder comes from the provider for each permission, and every result has
            // type ALLOW, so the list only grants access.
            final TopicPermissionBuilder builder = topicPermissionBuilderProvider.get()
                    .topicFilter(permission.getTopic())
                    .type(TopicPermission.PermissionType.ALLOW)
                    .activity(activity)
                    .qos(qos)
                    .retain(permission.getRetain())
                    .sharedSubscription(permission.getSharedSubscription());

            // An empty shared group is treated like null, and no group is set on the builder.
            if(permission.getSharedGroup() != null && !permission.getSharedGroup().isEmpty()) {
                builder.sharedGroup(permission.getSharedGroup());
            }

            final TopicPermission topicPermission = builder.build();
            topicPermissions.add(topicPermission);
        }

        return topicPermissions.build();
    }
}

/*
 * Turns a CONNECT packet into named variables for lookup. Client id, username, password,
 * authentication method and authentication data become constants fixed at construction. Six byte
 * and six string general purpose variables start empty and stay writable. addVariables registers
 * seventeen of them in a shared map builder; the static nullValue constant is not among them.
 * Optional packet fields that are absent become constants holding null.
 */
package config;

import com.google.common.collect.ImmutableMap;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.packets.connect.ConnectPacket;
import com.hivemq.extensions.security.config.entity.ESEVariable;
import lookup.ByteVariable;
import lookup.ConstantByteVariable;
import lookup.ConstantStringVariable;
import lookup.StringVariable;
import lookup.Variable;

import java.nio.ByteBuffer;
import java.util.function.Function;

public class ConnectPacketVariables {

    //strings fields
    public final @NotNull ConstantStringVariable clientId;
    public final @NotNull ConstantStringVariable username;

    //password and authentication fields
    public final @NotNull ConstantByteVariable password;
    public final @NotNull ConstantStringVariable authenticationMethod;
    public final @NotNull ConstantByteVariable authenticationData;

    //general purpose variables below (bytes)
    public final @NotNull ByteVariable genericByte1 = new ByteVariable(ESEVariable.GP_BYTE_1.getName());
    public final @NotNull ByteVariable genericByte2 = new ByteVariable(ESEVariable.GP_BYTE_2.getName());
    public final @NotNull ByteVariable genericByte3 = new ByteVariable(ESEVariable.GP_BYTE_3.getName());
    public final @NotNull ByteVariable genericByte4 = new ByteVariable(ESEVariable.GP_BYTE_4.getName());
    public final @NotNull ByteVariable genericByte5 = new ByteVariable(ESEVariable.GP_BYTE_5.getName());
    public final @NotNull ByteVariable genericByte6 = new ByteVariable(ESEVariable.GP_BYTE_6.getName());

    //general purpose variables below (string)
    public final @NotNull StringVariable genericString1 = new StringVariable(ESEVariable.GP_STRING_1.getName());
    public final @NotNull StringVariable genericString2 = new StringVariable(ESEVariable.GP_STRING_2.getName());
    public final @NotNull StringVariable genericString3 = new StringVariable(ESEVariable.GP_STRING_3.getName());
    public final @NotNull StringVariable genericString4 = new StringVariable(ESEVariable.GP_STRING_4.getName());
    public final @NotNull StringVariable genericString5 = new StringVariable(ESEVariable.GP_STRING_5.getName());
    public final @NotNull StringVariable genericString6 = new StringVariable(ESEVariable.GP_STRING_6.getName());

    //constant variable holding a null value
    public static final @NotNull ConstantStringVariable nullValue = new ConstantStringVariable("null", null);

    /**
     * Copies the bytes between the buffer's position and its limit into a new array and moves the
     * position to the limit. For example, position 2 and limit 7 give a 5-byte array and leave
     * nothing remaining. An empty remaining range gives a zero-length array, not null.
     */
    public static final @NotNull Function<ByteBuffer, byte[]> bufferToBytes = (b) -> {
        final byte[] bytes = new byte[b.remaining()];
        b.get(bytes);
        return bytes;
    };

    /**
     * Each packet field is read once here, so later changes to the packet are not reflected in
     * these constants.
     */
    public ConnectPacketVariables(final @NotNull ConnectPacket connectPacket) {
        // The client id is taken as is, with no fallback, unlike the optional fields below.
        this.clientId = new ConstantStringVariable(ESEVariable.MQTT_CLIENTID.getName(), connectPacket.getClientId());
        // An absent username is stored as null, and because the variable is constant, later writes
        // cannot fill it in.
        this.username = new ConstantStringVariable(ESEVariable.MQTT_USERNAME.getName(),
                connectPacket.getUserName().orElse(null));
        // The password bytes are copied into a new array, so the variable holds its own array
        // rather than a view of the packet buffer.
        this.password = new ConstantByteVariable(ESEVariable.MQTT_PASSWORD.getName(),
                connectPacket
                        .getPassword()
                        .map(bufferToBytes)
                        .orElse(null));

        this.authenticationMethod = new ConstantStringVariable(ESEVariable.MQTT_AUTHENTICATION_METHOD.getName(),
                connectPacket.getAuthenticationMethod().orElse(null));
        // Authentication data is copied the same way as the password: an empty field gives a
        // zero-length array, and an absent field gives null.
        this.authenticationData = new ConstantByteVariable(ESEVariable.MQTT_AUTHENTICATION_DATA.getName(),
                connectPacket
                        .getAuthenticationData()
                        .map(bufferToBytes)
                        .orElse(null));
    }

    /**
     * Adds the five packet constants and the twelve general purpose variables, then returns the
     * same builder for chaining; nullValue is not added.
     */
    public @NotNull ImmutableMap.Builder<String, Variable> addVariables(final @NotNull ImmutableMap.Builder<String, Variable> builder) {
        return builder.put(ESEVariable.MQTT_CLIENTID.getName(), clientId)
                .put(ESEVariable.MQTT_PASSWORD.getName(), password)
                .put(ESEVariable.MQTT_USERNAME.getName(), username)
                .put(ESEVariable.MQTT_AUTHENTICATION_METHOD.getName(), authenticationMethod)
                .put(ESEVariable.MQTT_AUTHENTICATION_DATA.getName(), authenticationData)

                .put(ESEVariable.GP_BYTE_1.getName(), genericByte1)
                .put(ESEVariable.GP_BYTE_2.getName(), genericByte2)
                .put(ESEVariable.GP_BYTE_3.getName(), genericByte3)
                .put(ESEVariable.GP_BYTE_4.getName(), genericByte4)
                .put(ESEVariable.GP_BYTE_5.getName(), genericByte5)
                .put(ESEVariable.GP_BYTE_6.getName(), genericByte6)

                .put(ESEVariable.GP_STRING_1.getName(), genericString1)
                .put(ESEVariable.GP_STRING_2.getName(), genericString2)
                .put(ESEVariable.GP_STRING_3.getName(), genericString3)
                .put(ESEVariable.GP_STRING_4.getName(), genericString4)
                .put(ESEVariable.GP_STRING_5.getName(), genericString5)
                .put(ESEVariable.GP_STRING_6.getName(), genericString6);
    }
}

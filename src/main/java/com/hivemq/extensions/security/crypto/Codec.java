package com.hivemq.extensions.security.crypto;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.DecoderException;
import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link Codec} provides functions to convert byte arrays to and from encoded Strings.
 */
@XmlType(name = "encoding")
@XmlEnum
public enum  Codec {
    @XmlEnumValue("UTF8") UTF8,
    @XmlEnumValue("Base64") BASE64,
    @XmlEnumValue("Hex") HEX;

    private static final @NotNull Logger log = LoggerFactory.getLogger(Codec.class);

    /**
     * Encodes a byte array to a String depending on the used {@link Codec}.
     *
     * @param value to encode.
     * @param codec used for encoding.
     * @return the encoded String.
     * @throws IllegalStateException type not supported.
     */
    public static @NotNull String encode(final @NotNull byte[] value, final @NotNull Codec codec) {
        switch (codec) {
            case UTF8:
                return encodeUTF8(value);
            case BASE64:
                return encodeBase64(value);
            case HEX:
                return encodeHex(value);
            default:
                throw new IllegalStateException("Only " + Arrays.toString(values()) + " are supported for conversion.");
        }
    }

    /**
     * Decodes a String to an byte array depending on the used {@link Codec}.
     *
     * @param value encoded String.
     * @param codec used for decoding.
     * @return decoded byte array.
     * @throws IllegalStateException type not supported.
     */
    public static @NotNull byte[] decode(final @NotNull String value, final @NotNull Codec codec) {
        switch (codec) {
            case UTF8:
                return decodeUTF8(value);
            case BASE64:
                return decodeBase64(value);
            case HEX:
                return decodeHex(value);
            default:
                throw new IllegalStateException("Only " + Arrays.toString(values()) + " are supported for conversion.");
        }
    }

    /**
     * Decodes a Base64 String to a byte array.
     *
     * @param value base64 String.
     * @return decoded byte array, or an empty array if the String could not be decoded.
     */
    public static @NotNull byte[] decodeBase64(final @NotNull String value) {
        try {
            return Base64.decode(value);
        } catch (final DecoderException e) {
            log.error("Could not decode Base64 encoded byte array {}", value, e);
            return new byte[0];
        }
    }

    /**
     * Decodes a UTF8 String to a byte array.
     *
     * @param value UTF8 String.
     * @return decoded byte array.
     */
    public static @NotNull byte[] decodeUTF8(final @NotNull String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Decodes a Hex String to a byte array.
     *
     * @param value hex String.
     * @return decoded byte array, or an empty array if the String could not be decoded.
     */
    public static @NotNull byte[] decodeHex(final @NotNull String value) {
        try {
            return Hex.decode(value);
        } catch (final DecoderException e) {
            log.error("Could not decode Hex encoded byte array {}", value, e);
            return new byte[0];
        }
    }

    /**
     * Encodes a byte array to a Base64 String.
     *
     * @param value byte array.
     * @return the String.
     */
    public static @NotNull String encodeBase64(final @NotNull byte[] value) {
        return Base64.toBase64String(value);
    }

    /**
     * Encodes a byte array to a UTF8 String.
     *
     * @param value byte array.
     * @return the String.
     */
    public static @NotNull String encodeUTF8(final @NotNull byte[] value) {
        return new String(value, StandardCharsets.UTF_8);
    }

    /**
     * Encodes a byte array to a Hex String.
     *
     * @param value byte array.
     * @return the String.
     */
    private static @NotNull String encodeHex(final @NotNull byte[] value) {
        return Hex.toHexString(value);
    }
}

package com.hivemq.extensions.security.crypto;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * {@link HashFunction} defines the supported cryptographic hash functions to be applied on the password and salt of a
 * credential entity.
 */
@XmlType(name = "hash-function")
@XmlEnum
public enum HashFunction {
    /**
     * only the password is used, no salting
     */
    PLAIN,
    /**
     * Message Digest (version 5)
     */
    MD5,
    /**
     * Secure Hash Algorithm (512 bits)
     */
    SHA512,
    /**
     * BCrypt
     */
    BCRYPT,
    /**
     * Password-Based Key Derivation Function 2 as defined in PKCS#5: Password-Based Cryptography standard
     */
    PKCS5S2
}

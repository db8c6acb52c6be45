/*
 * Encrypts and decrypts strings with AES/CBC/PKCS5Padding using a fixed key and IV, carrying
 * ciphertext as Base64 text. Every call builds a fresh Cipher, so no cipher state is shared
 * between calls.
 */
package com.valmerix.ops.core.security

import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object PayloadCipher {
    private const val KEY = "YOUR_AES_KEY_16B"
    private const val IV = "YOUR_AES_IV_16BY"

    fun encrypt(plainText: String): String =
        Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(plainText.toByteArray(Charsets.UTF_8)))

    fun decrypt(cipherText: String): String =
        String(
            cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getMimeDecoder().decode(cipherText)),
            Charsets.UTF_8
        )

    /**
     * Key and IV come from the constants' ASCII bytes.
     */
    private fun cipher(mode: Int): Cipher =
        Cipher.getInstance("AES/CBC/PKCS5Padding").apply {
            init(
                mode,
                SecretKeySpec(KEY.toByteArray(Charsets.US_ASCII), "AES"),
                IvParameterSpec(IV.toByteArray(Charsets.US_ASCII))
            )
        }
}

package com.eldeza.app.data.security

import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * [CredentialCipher] with the 32-byte key from [DbKeyStore]: AES-256-GCM, the purpose as
 * associated data, stored as `yunx:enc:v1:` + Base64(IV ‖ ciphertext). A value stored under one
 * purpose does not decrypt under another. Values without the prefix are legacy plaintext and pass
 * through [decrypt] unchanged.
 */
class AesGcmCredentialCipher(key: ByteArray) : CredentialCipher {
    private val secret = SecretKeySpec(key.copyOf(), "AES")
    private val random = SecureRandom()

    init {
        require(key.size == 32) { "invalid credential key length" }
    }

    override fun encrypt(plaintext: String, purpose: String): String {
        val iv = ByteArray(IV_BYTES).also(random::nextBytes)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, secret, GCMParameterSpec(TAG_BITS, iv))
        cipher.updateAAD(purpose.toByteArray(Charsets.UTF_8))
        val ct = cipher.doFinal(plaintext.toByteArray(Charsets.UTF_8))
        return PREFIX + Base64.getEncoder().encodeToString(iv + ct)
    }

    override fun decrypt(stored: String, purpose: String): String {
        if (!isEncrypted(stored)) return stored
        val blob = Base64.getDecoder().decode(stored.removePrefix(PREFIX))
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, secret, GCMParameterSpec(TAG_BITS, blob, 0, IV_BYTES))
        cipher.updateAAD(purpose.toByteArray(Charsets.UTF_8))
        return String(cipher.doFinal(blob, IV_BYTES, blob.size - IV_BYTES), Charsets.UTF_8)
    }

    override fun isEncrypted(stored: String): Boolean = stored.startsWith(PREFIX)

    private companion object {
        const val PREFIX = "yunx:enc:v1:"
        const val IV_BYTES = 12
        const val TAG_BITS = 128
    }
}

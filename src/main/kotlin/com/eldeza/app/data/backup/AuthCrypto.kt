/*
 * Turns a string into password-protected text and back, keeping no state between calls. encrypt
 * draws a fresh salt and IV, derives the key through key and emits PREFIX plus Base64(salt ‖ IV ‖
 * ciphertext); decrypt cuts that blob at the same offsets and rebuilds the key from the stored
 * salt.
 */
package com.eldeza.app.data.backup

import java.security.SecureRandom
import java.util.Base64
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * 认证备份的口令加密：PBKDF2-HMAC-SHA256 由口令派生 AES-256 密钥，AES-GCM 加密。
 * 密文串为 `YUNX-AUTH-ENC:v1:` + Base64(salt ‖ iv ‖ ciphertext)。
 */
object AuthCrypto {
    private const val PREFIX = "YUNX-AUTH-ENC:v1:"
    private const val ITERATIONS = 210_000
    private const val SALT_BYTES = 16
    private const val IV_BYTES = 12
    /**
     * GCM appends this 16-byte tag to the ciphertext, so a 10-byte plaintext gives a 54-byte blob
     * (16 + 12 + 26) and 72 Base64 characters.
     */
    private const val TAG_BITS = 128

    /** 口令错误或内容被改动时由 [decrypt] 抛出。 */
    class WrongPasswordException : IllegalArgumentException("密码错误或备份文件已损坏")

    /** 内容是否为口令加密的备份（否则按明文 JSON 处理）。 */
    fun isEncrypted(content: String): Boolean = content.trimStart().startsWith(PREFIX)

    fun encrypt(plain: String, password: String): String {
        val random = SecureRandom()
        val salt = ByteArray(SALT_BYTES).also(random::nextBytes)
        val iv = ByteArray(IV_BYTES).also(random::nextBytes)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key(password, salt), GCMParameterSpec(TAG_BITS, iv))
        val ct = cipher.doFinal(plain.toByteArray(Charsets.UTF_8))
        return PREFIX + Base64.getEncoder().encodeToString(salt + iv + ct)
    }

    fun decrypt(content: String, password: String): String {
        val blob = Base64.getDecoder().decode(content.trim().removePrefix(PREFIX))
        val salt = blob.copyOfRange(0, SALT_BYTES)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The IV is read in place from blob bytes 16 to 27.
        cipher.init(Cipher.DECRYPT_MODE, key(password, salt), GCMParameterSpec(TAG_BITS, blob, SALT_BYTES, IV_BYTES))
        val head = SALT_BYTES + IV_BYTES
        val plain = try {
            // Only a tag mismatch, from a wrong password or altered bytes, becomes
            // WrongPasswordException; bad Base64 or a blob that is too short surfaces as the
            // library's own exception.
            cipher.doFinal(blob, head, blob.size - head)
        } catch (_: AEADBadTagException) {
            throw WrongPasswordException()
        }
        return String(plain, Charsets.UTF_8)
    }

    private fun key(password: String, salt: ByteArray): SecretKeySpec {
        val spec = PBEKeySpec(password.toCharArray(), salt, ITERATIONS, 256)
        return SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded, "AES")
    }
}

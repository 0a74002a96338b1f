package com.eldeza.app.data.security

/**
 * 敏感凭据加解密接口。
 */
interface CredentialCipher {
    /** 把 [plaintext] 加密为可落盘字符串。 */
    fun encrypt(plaintext: String, purpose: String): String

    /** 把落盘字符串解回明文。 */
    fun decrypt(stored: String, purpose: String): String

    /** 判断 [stored] 是否已是密文串。 */
    fun isEncrypted(stored: String): Boolean
}

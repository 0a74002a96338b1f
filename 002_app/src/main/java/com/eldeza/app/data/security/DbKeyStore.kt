/*
 * Keeps a 32-byte random key on disk, stored either as raw bytes or as a text blob that starts
 * with PREFIX plus a format tag. keyFile picks the path, loadOrCreate reads the key or generates
 * one, unwrap chooses the decoder from the blob's own tag, and writeWrapAtomically encodes the
 * key, checks it by reading it back, then renames it into place. NORMAL encrypts with AES-GCM
 * under a PBKDF2 key derived from a host fingerprint, with a fresh salt and IV on each write.
 * STRICT hands the key to Windows DPAPI through JNA.
 */
package com.eldeza.app.data.security

import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.Crypt32Util
import com.sun.jna.platform.win32.WinReg
import com.eldeza.app.util.Log
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * 桌面凭据/活动密钥生命周期管理器。
 * 活动密钥永远是 32 字节随机值，按档位选封装方式落盘：
 *   LOOSE  明文 raw
 *   NORMAL 机器密钥 AES-GCM（PBKDF2(MachineGuid+系统指纹)），跨次稳定；非抗本机取证
 *   STRICT Windows DPAPI（绑定当前用户凭据）
 */
object DbKeyStore {
    private const val TAG = "YunX-KeyStore"
    private const val PREFIX = "yunx:key:"
    const val KEY_FILE = "credential.key"

    private const val PBKDF2_ITERATIONS = 210_000
    private const val SALT_BYTES = 16
    private const val IV_BYTES = 12
    private const val GCM_TAG_BITS = 128

    /** dbDir 下的 credential.key 优先；不存在时，若 legacyDataDir 下已有且不是同一文件则用旧位置。 */
    fun keyFile(dbDir: File, legacyDataDir: File = dbDir): File {
        val new = File(dbDir, KEY_FILE)
        if (new.exists()) return new
        val old = File(legacyDataDir, KEY_FILE)
        // Comparing canonical paths stops the default legacyDataDir (equal to dbDir) from counting
        // as a separate legacy location. In that case the new path is returned even when it does
        // not exist.
        if (old.exists() && old.canonicalPath != new.canonicalPath) return old
        return new
    }

    /** 密钥文件是否为封装格式（区分于 LOOSE 明文）。 */
    fun isWrapped(file: File): Boolean = runCatching {
        // Any read failure gives false. Files of 4096 bytes or more are treated as unwrapped even
        // if they start with PREFIX.
        val bytes = file.readBytes()
        bytes.size < 4096 && String(bytes, Charsets.UTF_8).startsWith(PREFIX)
    }.getOrDefault(false)

    /** 读取（或按档首建）32 字节活动密钥。文件不存在则按给定档生成新密钥。 */
    fun loadOrCreate(file: File, level: DbEncryptionLevel): ByteArray {
        if (file.exists()) {
            val raw = file.readBytes()
            return if (!isWrapped(file)) {
                // A file that is not wrapped must hold exactly the 32 raw bytes. Any other size
                // throws instead of returning a key of the wrong length.
                require(raw.size == 32) { "invalid credential key file" }
                raw
            } else {
                unwrap(String(raw, Charsets.UTF_8), level)
            }
        }
        // The new key is written in the requested level's format, so a STRICTEST request fails
        // here before anything is returned.
        val key = ByteArray(32).also { java.security.SecureRandom().nextBytes(it) }
        file.parentFile?.mkdirs()
        writeWrapAtomically(file, key, level)
        return key
    }

    /** 切档：按 from 档读取（或新建）活动密钥，再以新档封装同一个密钥。 */
    fun switchLevel(file: File, from: DbEncryptionLevel, to: DbEncryptionLevel) {
        // The check runs before loadOrCreate, so an unsupported target leaves a missing file
        // uncreated. Switching to the same level still rewrites the file, which gives it a fresh
        // salt and IV under NORMAL.
        require(to.isSupported) { "该加密等级暂未支持：${to.label}" }
        val key = loadOrCreate(file, from)
        writeWrapAtomically(file, key, to)
    }

    /**
     * 解封装。**按密钥文件自身的格式解包**，而非配置里的档位；两者不一致时只记一条警告。
     */
    fun unwrap(wrapped: String, level: DbEncryptionLevel): ByteArray {
        val body = wrapped.removePrefix(PREFIX)
        // The order of the checks does not matter, because the two tags cannot both be prefixes of
        // the same body.
        val actual = when {
            body.startsWith("mk:v1:") -> DbEncryptionLevel.NORMAL
            body.startsWith("dpapi:v1:") -> DbEncryptionLevel.STRICT
            else -> error("未知的密钥封装格式")
        }
        if (actual != level) {
            Log.w(TAG, "密钥封装格式（${actual.label}）与配置档位（${level.label}）不一致，按文件实际格式解包")
        }
        val key = if (actual == DbEncryptionLevel.NORMAL) {
            unwrapMachineKey(body.removePrefix("mk:v1:"))
        } else {
            unwrapDpapi(body.removePrefix("dpapi:v1:"))
        }
        require(key.size == 32) { "invalid credential key length" }
        return key
    }

    private fun writeWrapAtomically(file: File, key: ByteArray, level: DbEncryptionLevel) {
        val content = when (level) {
            // LOOSE stores the key bytes unchanged, which is why isWrapped reads such a file as
            // raw.
            DbEncryptionLevel.LOOSE -> key
            DbEncryptionLevel.NORMAL -> wrapMachineKey(key).toByteArray(Charsets.UTF_8)
            DbEncryptionLevel.STRICT -> wrapDpapi(key).toByteArray(Charsets.UTF_8)
            DbEncryptionLevel.STRICTEST -> error("严格档需要 SQLCipher 支持，暂未实现")
        }
        file.parentFile?.mkdirs()
        // The temp file sits next to the target, so the later move stays within one directory.
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeBytes(content)
        if (level != DbEncryptionLevel.LOOSE) {
            // The key is decoded back from disk before the real file is replaced. A blob that does
            // not round-trip throws here and leaves the old file untouched.
            require(unwrap(String(tmp.readBytes(), Charsets.UTF_8), level).contentEquals(key)) {
                "密钥回读校验失败"
            }
        }
        // If the atomic move is refused, the code falls back to a plain replacing move.
        runCatching {
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        }.getOrElse {
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
        Log.i(TAG, "凭据密钥已按「${level.label}」档写入：${file.name}")
    }

    // ---- 机器密钥档（NORMAL）----
    private fun wrapMachineKey(key: ByteArray): String {
        val salt = ByteArray(SALT_BYTES).also { java.security.SecureRandom().nextBytes(it) }
        val iv = ByteArray(IV_BYTES).also { java.security.SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, machineKey(salt), GCMParameterSpec(GCM_TAG_BITS, iv))
        val ct = cipher.doFinal(key)
        val enc = Base64.getEncoder()
        // For example, a 16-byte salt encodes to 24 chars, a 12-byte IV to 16 chars, and the
        // 32-byte key plus a 16-byte GCM tag to 64 chars. Base64 never emits ':', so
        // unwrapMachineKey can split safely.
        return PREFIX + "mk:v1:" + enc.encodeToString(salt) + ":" + enc.encodeToString(iv) + ":" + enc.encodeToString(ct)
    }

    private fun unwrapMachineKey(body: String): ByteArray {
        val parts = body.split(":")
        require(parts.size == 3) { "malformed machine-key blob" }
        val dec = Base64.getDecoder()
        val salt = dec.decode(parts[0])
        val iv = dec.decode(parts[1])
        val ct = dec.decode(parts[2])
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, machineKey(salt), GCMParameterSpec(GCM_TAG_BITS, iv))
        // A wrong fingerprint or altered bytes make GCM tag verification throw here rather than
        // return a wrong key.
        return cipher.doFinal(ct)
    }

    private fun machineKey(salt: ByteArray): SecretKeySpec {
        // The 256-bit output becomes the AES key. The same fingerprint and salt always derive the
        // same key.
        val spec = PBEKeySpec(machineFingerprint().toCharArray(), salt, PBKDF2_ITERATIONS, 256)
        val material = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        return SecretKeySpec(material, "AES")
    }

    /**
     * MachineGuid 读不到时由机器指纹抛出，而不是退化成仅 os.name+os.arch 的固定指纹。
     */
    class MachineFingerprintUnavailable(message: String) : IllegalStateException(message)

    private fun machineFingerprint(): String = buildString {
        append("yunx-desktop|").append(System.getProperty("os.name").orEmpty())
        append('|').append(System.getProperty("os.arch").orEmpty())
        /**
         * With no usable MachineGuid, the fingerprint is never built, so both wrapping and
         * unwrapping under NORMAL throw MachineFingerprintUnavailable.
         */
        append('|').append(machineGuid() ?: throw MachineFingerprintUnavailable(
            "暂时读不到 MachineGuid，本次不做密钥解包（下次会重试）"))
    }

    /**
     * A blank value, a missing value and any exception from the registry call all come back as
     * null.
     */
    private fun machineGuid(): String? = try {
        Advapi32Util.registryGetStringValue(
            WinReg.HKEY_LOCAL_MACHINE, "SOFTWARE\\Microsoft\\Cryptography", "MachineGuid"
        ).takeIf { it.isNotBlank() }
    } catch (_: Throwable) {
        null
    }

    // ---- Windows DPAPI 档（STRICT）----
    private fun wrapDpapi(key: ByteArray): String {
        require(isWindows()) { "DPAPI 仅在 Windows 上可用" }
        // Only the Base64 of the blob returned by DPAPI is stored, with no salt or IV of its own.
        val blob = Crypt32Util.cryptProtectData(key)
        return PREFIX + "dpapi:v1:" + Base64.getEncoder().encodeToString(blob)
    }

    private fun unwrapDpapi(body: String): ByteArray {
        require(isWindows()) { "DPAPI 仅在 Windows 上可用" }
        val blob = Base64.getDecoder().decode(body)
        return Crypt32Util.cryptUnprotectData(blob)
    }

    /**
     * This is a case-insensitive substring test on os.name.
     */
    private fun isWindows(): Boolean = System.getProperty("os.name").orEmpty().lowercase().contains("win")
}

/*
 * Keeps a 32-byte database key on disk under one of several protection schemes and returns it in
 * plain form to callers. loadOrCreate returns an existing raw key as-is, sends a wrapped one
 * through unwrap, or generates a new key and passes it to writeKeyFile. writeKeyFile builds the
 * payload for the chosen level, checks it by unwrapping a temporary copy, and then moves that copy
 * over the target. unwrap picks its decoder from the marker inside the file, so the level argument
 * affects only newly written files and log messages.
 */
package com.eldeza.app.data.security

import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.Crypt32Util
import com.sun.jna.platform.win32.WinReg
import com.eldeza.app.util.Log
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * 桌面端：账户库 32 字节密钥存储。
 *
 * 按数据加密等级（[DbEncryptionLevel]）选择保护方式；本类只负责「按给定档落盘 / 读回」：
 * - 普通档（[DbEncryptionLevel.NORMAL]）：绑定本机机器指纹，PBKDF2 派生 AES-256 密钥，AES/GCM 封装
 *   （文件形如 `yunx:key:mk:v1:<salt>:<iv>:<ct>`）；
 * - 宽松档（[DbEncryptionLevel.LOOSE]）：明文 32 字节（不绑机器）；
 * - DPAPI 档（[DbEncryptionLevel.STRICT]）：Windows 当前用户 DPAPI 封装（文件形如
 *   `yunx:key:dpapi:v1:<blob>`）；非 Windows 调 [writeKeyFile] 抛 [IllegalArgumentException]；
 * - 最严档（[DbEncryptionLevel.STRICTEST]）：暂未实现，传入时抛 [IllegalStateException]。
 *
 * **兼容识别**靠文件实际格式而非当前配置等级：[unwrap] 按 `mk:v1:` / `dpapi:v1:` 前缀自动
 * 判桶解包。
 */
object DbKeyStore {
    private const val TAG = "YunX-KeyStore"
    const val KEY_FILE = "credential.key"
    /**
     * Every wrapped payload starts with this prefix. isWrapped uses it to tell wrapped files from
     * raw key bytes, and unwrap strips it before reading the scheme marker.
     */
    private const val PREFIX = "yunx:key:"

    /**
     * Each blob stores its own salt and IV but not the iteration count or tag length, so changing
     * these values makes existing NORMAL-level files undecryptable.
     */
    private const val PBKDF2_ITERATIONS = 210_000
    private const val SALT_BYTES = 16
    private const val IV_BYTES = 12
    private const val GCM_TAG_BITS = 128

    /**
     * 机器指纹（MachineGuid）暂不可用时抛出：本次不做密钥解包。
     */
    class MachineFingerprintUnavailable(msg: String) : IllegalStateException(msg)

    /**
     * 账户库密钥文件路径：优先落到**账户库目录**（与加密库同处）；
     * 若账户库目录尚无密钥，而 [legacyDataDir] 下有（且不是同一文件）→ 沿用旧文件。
     */
    fun keyFile(dbDir: File, legacyDataDir: File = dbDir): File {
        /**
         * With the default legacyDataDir, both candidates resolve to the same canonical path, so a
         * missing key always yields the path in dbDir.
         */
        val preferred = File(dbDir, KEY_FILE)
        if (preferred.exists()) return preferred
        val legacy = File(legacyDataDir, KEY_FILE)
        if (legacy.exists() && legacy.canonicalPath != preferred.canonicalPath) return legacy
        return preferred
    }

    /**
     * 判断 [file] 是不是已封装格式。**只看文件本身的格式**
     *（小于 4096 字节且带判别前缀），跟"当前配置等级"无关；读取失败视为未封装。
     */
    fun isWrapped(file: File): Boolean {
        return runCatching {
            val bytes = file.readBytes()
            // A raw 32-byte key is below the 4096-byte cap, so for such a file the text prefix
            // alone decides.
            bytes.size < 4096 && String(bytes).startsWith(PREFIX)
        }.getOrDefault(false)
    }

    /**
     * 读取或生成密钥文件；实际封装模式由文件已有格式决定，新文件按 [level] 写入。
     * 参数 [level] 只在新生成时影响写入方式；已有文件保持原格式。
     */
    fun loadOrCreate(file: File, level: DbEncryptionLevel): ByteArray {
        if (file.exists()) {
            val raw = file.readBytes()
            // A file that is not wrapped is accepted only if it is exactly 32 bytes, whatever
            // level is passed in.
            if (!isWrapped(file)) {
                // 未封装的明文 32B 密钥：原样返回
                require(raw.size == 32) { "invalid credential key file" }
                return raw
            }
            return unwrap(String(raw), level)
        }
        // A new key is returned only after writeKeyFile has stored it and, for levels other than
        // LOOSE, has verified it.
        val key = ByteArray(32).also { SecureRandom().nextBytes(it) }
        file.parentFile?.mkdirs()
        writeKeyFile(file, key, level)
        return key
    }

    /**
     * 把 [file] 从 [from] 档切换到 [to] 档（重新封装）：先读旧密钥字节，
     * 换封装后落到临时文件 → 回读校验 → rename 覆盖原文件。
     */
    fun switchLevel(file: File, from: DbEncryptionLevel, to: DbEncryptionLevel) {
        require(to.isSupported()) { "该加密等级暂未支持：${to.label}" }
        // If the file does not exist yet, loadOrCreate first creates it under from, and the next
        // line immediately rewrites it under to.
        val plain = loadOrCreate(file, from)
        writeKeyFile(file, plain, to)
    }

    /** 内部：按 [level] 把 [plain] 落盘到 [file]（含 .tmp + rename + 回读校验）。 */
    private fun writeKeyFile(file: File, plain: ByteArray, level: DbEncryptionLevel) {
        val payload: ByteArray = when (level) {
            DbEncryptionLevel.NORMAL -> encryptWithMachineKey(plain).toByteArray(Charsets.UTF_8)
            DbEncryptionLevel.LOOSE -> plain
            DbEncryptionLevel.STRICT -> protectWithDpapi(plain).toByteArray(Charsets.UTF_8)
            // This branch throws before any temporary file exists, so the current key file is left
            // unchanged.
            DbEncryptionLevel.STRICTEST -> error("严格档需要 SQLCipher 支持，暂未实现")
        }
        file.parentFile?.mkdirs()
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeBytes(payload)
        // 回读校验：LOOSE 是原生字节无需校验；其他档回读解包并比对
        if (level != DbEncryptionLevel.LOOSE) {
            // Unwrapping the temporary copy catches an unreadable blob before it can replace the
            // existing file. A failed check throws, and the target stays as it was.
            val check = unwrap(String(tmp.readBytes()), level)
            require(check.contentEquals(plain)) { "密钥回读校验失败" }
        }
        try {
            // The temporary file sits in the same directory as the target, which lets the atomic
            // move replace it in one step. Filesystems that refuse an atomic move fall back to a
            // plain replacing move.
            Files.move(
                tmp.toPath(), file.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE,
            )
        } catch (_: Throwable) {
            // 原子移动失败时退回普通覆盖
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
        Log.i(TAG, "凭证密钥已按「${level.label}」档写入：${file.name}")
    }

    /**
     * 解包 [wrapped] 成明文 32B key。**根据文件实际格式**分桶解包，[level] 仅用于不一致时的日志：
     * - `mk:v1:` 前缀 → 机器密钥派生 AES-GCM 解包（即 NORMAL 档文件）；
     * - `dpapi:v1:` 前缀 → DPAPI 解包（即 STRICT 档文件，Windows 当前用户）；
     * - 其他 → [IllegalStateException]（不识别）。
     */
    fun unwrap(wrapped: String, level: DbEncryptionLevel): ByteArray {
        // For example, "yunx:key:mk:v1:S:I:C" becomes "mk:v1:S:I:C", is detected as NORMAL, and
        // "S:I:C" goes to decryptMachineKeyBlob. Input without the prefix passes through
        // removePrefix unchanged and is still checked for a marker.
        val payload = wrapped.removePrefix(PREFIX)
        val detected = when {
            payload.startsWith("mk:v1:") -> DbEncryptionLevel.NORMAL
            payload.startsWith("dpapi:v1:") -> DbEncryptionLevel.STRICT
            else -> error("未知的密钥封装格式")
        }
        // A mismatch is only logged; the format found in the file decides how it is unpacked.
        if (detected != level) {
            Log.w(TAG, "密钥封装格式（${detected.label}）与配置档位（${level.label}）不一致，按文件实际格式解包")
        }
        // Here detected can only be NORMAL or STRICT, so the fallback branch handles DPAPI blobs.
        val out = when (detected) {
            DbEncryptionLevel.NORMAL -> decryptMachineKeyBlob(payload.removePrefix("mk:v1:"))
            else -> unprotectWithDpapi(payload.removePrefix("dpapi:v1:"))
        }
        require(out.size == 32) { "invalid credential key length" }
        return out
    }

    // --- 机器密钥封装（普通档） ---

    /**
     * 用机器密钥派生 AES-256，加密 [plain] 得到 `mk:v1:<salt>:<iv>:<ct>` 的 Base64 组合串
     *（Base64 本身不含 ':'，故以 ':' 分段安全）。
     */
    private fun encryptWithMachineKey(plain: ByteArray): String {
        // Fresh salt and IV on each call mean that wrapping the same key twice gives different
        // strings.
        val salt = ByteArray(SALT_BYTES).also { SecureRandom().nextBytes(it) }
        val iv = ByteArray(IV_BYTES).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, deriveAesKey(salt), GCMParameterSpec(GCM_TAG_BITS, iv))
        // With a 128-bit tag, a 32-byte key becomes 48 bytes of ciphertext plus tag, which is 64
        // Base64 characters.
        val ct = cipher.doFinal(plain)
        val b64 = Base64.getEncoder()
        return "${PREFIX}mk:v1:${b64.encodeToString(salt)}:${b64.encodeToString(iv)}:${b64.encodeToString(ct)}"
    }

    private fun decryptMachineKeyBlob(blob: String): ByteArray {
        val parts = blob.split(":")
        // Exactly three colon-separated fields (salt, IV and ciphertext) are accepted; any other
        // count is rejected before decoding.
        require(parts.size == 3) { "malformed machine-key blob" }
        val b64 = Base64.getDecoder()
        val salt = b64.decode(parts[0])
        val iv = b64.decode(parts[1])
        val ct = b64.decode(parts[2])
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, deriveAesKey(salt), GCMParameterSpec(GCM_TAG_BITS, iv))
        // The key is derived again from the stored salt and the current fingerprint. If the blob
        // or the machine differs, GCM tag verification makes doFinal throw instead of returning
        // wrong bytes.
        return cipher.doFinal(ct)
    }

    /** 由 salt + 机器指纹经 PBKDF2 派生 256-bit AES 密钥。 */
    private fun deriveAesKey(salt: ByteArray): SecretKeySpec {
        val fingerprint = buildMachineFingerprint().toCharArray()
        val spec = PBEKeySpec(fingerprint, salt, PBKDF2_ITERATIONS, 256)
        val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        val raw = factory.generateSecret(spec).encoded
        return SecretKeySpec(raw, "AES")
    }

    /**
     * 机器指纹：`yunx-desktop|os.name|os.arch|MachineGuid`（注册表读不到或为空白则抛
     * [MachineFingerprintUnavailable]，不回落为确定性弱指纹）。
     */
    private fun buildMachineFingerprint(): String {
        // Missing properties become empty strings. Because the OS name and architecture are part
        // of the fingerprint, a change in either derives a different key from the same
        // MachineGuid.
        val os = System.getProperty("os.name").orEmpty()
        val arch = System.getProperty("os.arch").orEmpty()
        val machineGuid = readMachineGuid()
            ?: throw MachineFingerprintUnavailable("暂时读不到 MachineGuid，本次不做密钥解包（下次会重试）")
        return "yunx-desktop|$os|$arch|$machineGuid"
    }

    /**
     * Any failure of the registry read, or a blank value, becomes null, and
     * buildMachineFingerprint turns that into MachineFingerprintUnavailable.
     */
    private fun readMachineGuid(): String? = runCatching {
        Advapi32Util.registryGetStringValue(
            WinReg.HKEY_LOCAL_MACHINE,
            "SOFTWARE\\Microsoft\\Cryptography",
            "MachineGuid",
        ).takeIf { it.isNotBlank() }
    }.getOrNull()

    // --- DPAPI 封装（Windows 限定，strict 档） ---

    /**
     * DPAPI 封装（由 [writeKeyFile] 的 STRICT 分支使用），绑定当前用户。
     */
    private fun protectWithDpapi(key: ByteArray): String {
        require(isWindows) { "DPAPI 仅在 Windows 上可用" }
        // DPAPI binds the result to the current Windows user, so unprotecting it needs that same
        // user context.
        val encrypted = Crypt32Util.cryptProtectData(key)
        return "${PREFIX}dpapi:v1:" + Base64.getEncoder().encodeToString(encrypted)
    }

    private fun unprotectWithDpapi(blob: String): ByteArray {
        require(isWindows) { "DPAPI 仅在 Windows 上可用" }
        // unwrap then checks that the decrypted bytes are 32 long.
        val raw = Base64.getDecoder().decode(blob)
        return Crypt32Util.cryptUnprotectData(raw)
    }

    private val isWindows: Boolean
        get() = System.getProperty("os.name").orEmpty().lowercase().contains("win")
}

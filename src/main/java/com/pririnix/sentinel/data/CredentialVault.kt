/*
 * Keeps four kinds of settings as JSON, each encrypted with AES-GCM under one Android Keystore key
 * and written to its own file in no-backup storage. A save serializes the value, then
 * encryptAndWrite calls doEncryptAndWrite, which frames the IV length, the IV and the ciphertext
 * and writes them through a temporary file. A load goes through readAndDecrypt and then decodes,
 * and any failure returns a default value. All public load, save and wipe methods synchronize on
 * the instance. Save errors never reach the caller and show up only in lastVaultError.
 */
package com.pririnix.sentinel.data

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import com.pririnix.sentinel.model.AiProviderConfig
import com.pririnix.sentinel.model.DeviceCredentials
import com.pririnix.sentinel.model.RouterProfile
import com.pririnix.sentinel.model.VpsSyncConfig
import java.io.File
import java.io.IOException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import java.security.KeyStore
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class CredentialVault(
    private val context: Context
) {

    /**
     * ignoreUnknownKeys lets a file with fields the model classes lack still decode.
     * encodeDefaults writes default-valued fields too, so every saved file holds each field.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /**
     * Volatile so that readers outside the synchronized methods see the newest value. It is
     * cleared after a successful write and holds the final failure message otherwise. Loads never
     * touch it.
     */
    @Volatile
    var lastVaultError: String? = null
        private set

    /**
     * Files in noBackupFilesDir are excluded from automatic backup. lazy defers the context lookup
     * until first use.
     */
    private val aiFile by lazy { File(context.noBackupFilesDir, "ai-provider.enc") }
    private val routersFile by lazy { File(context.noBackupFilesDir, "routers.enc") }
    private val deviceCredsFile by lazy { File(context.noBackupFilesDir, "device-creds.enc") }
    private val vpsFile by lazy { File(context.noBackupFilesDir, "vps-sync.enc") }

    /**
     * With forceRecreate the old entry is deleted first, so every file encrypted under the
     * previous key becomes undecryptable.
     */
    private fun getOrCreateMasterKey(forceRecreate: Boolean = false): SecretKey {
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        
        if (forceRecreate && keyStore.containsAlias(KEY_ALIAS)) {
            try {
                keyStore.deleteEntry(KEY_ALIAS)
            } catch (_: Throwable) {
            }
        }

        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }

        val keyGenerator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            ANDROID_KEYSTORE
        )
        // Randomized encryption means the caller cannot supply an IV. The cipher picks one, and
        // doEncryptAndWrite reads it back from cipher.iv.
        val spec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setKeySize(256)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .build()
        keyGenerator.init(spec)
        return keyGenerator.generateKey()
    }

    private fun encryptAndWrite(file: File, plaintext: String) {
        try {
            doEncryptAndWrite(file, plaintext, false)
            lastVaultError = null
        } catch (e: Exception) {
            // A key failure is retried once with a freshly generated key. A failed write (e.g. a
            // full disk) is not: a new key would leave every other saved file unreadable.
            try {
                // Rethrowing here lands in the catch below, so the IOException is still recorded
                // in lastVaultError before it propagates.
                if (e is IOException) throw e
                // Tự động làm mới khóa Keystore bị lỗi và thử ghi lại 1 lần nữa
                doEncryptAndWrite(file, plaintext, true)
                lastVaultError = null
            } catch (retryE: Exception) {
                lastVaultError = retryE.message ?: e.message ?: "Lỗi mã hóa Keystore"
                throw retryE
            }
        }
    }

    /**
     * Layout example: with a 12-byte IV and the 2-byte plaintext "{}", the ciphertext is 18 bytes
     * because it includes a 16-byte tag. The combined array is then 31 bytes, with 12 in byte 0.
     */
    private fun doEncryptAndWrite(file: File, plaintext: String, forceRecreate: Boolean) {
        val key = getOrCreateMasterKey(forceRecreate)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key)
        val iv = cipher.iv
        val ciphertext = cipher.doFinal(plaintext.toByteArray(Charsets.UTF_8))
        
        val combined = ByteArray(1 + iv.size + ciphertext.size)
        combined[0] = iv.size.toByte()
        System.arraycopy(iv, 0, combined, 1, iv.size)
        System.arraycopy(ciphertext, 0, combined, 1 + iv.size, ciphertext.size)
        
        file.parentFile?.mkdirs()
        // The new bytes reach the target name only through the rename and are never written into
        // the target in place.
        val tempFile = File(file.parentFile, file.name + ".tmp")
        tempFile.writeBytes(combined)
        tempFile.renameTo(file)
    }

    /**
     * Returns null for missing, too short or malformed-header files. A wrong key or altered bytes
     * make doFinal throw, and that is left to the callers.
     */
    private fun readAndDecrypt(file: File): String? {
        if (!file.exists()) return null
        val raw = file.readBytes()
        // 14 is one length byte, plus the 12-byte minimum IV, plus at least one ciphertext byte.
        if (raw.size < 14) return null

        val ivLen = raw[0].toInt() and 0xFF
        if (ivLen !in 12..16 || raw.size <= 1 + ivLen) return null

        val iv = raw.copyOfRange(1, 1 + ivLen)
        val ciphertext = raw.copyOfRange(1 + ivLen, raw.size)

        // If the alias is missing, this creates a fresh key, and the decrypt below then fails for
        // existing files.
        val key = getOrCreateMasterKey()
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // Decryption assumes a 128-bit authentication tag.
        val spec = GCMParameterSpec(128, iv)
        cipher.init(Cipher.DECRYPT_MODE, key, spec)
        
        val plaintext = cipher.doFinal(ciphertext)
        return String(plaintext, Charsets.UTF_8)
    }

    /**
     * The return inside the inline runCatching exits the method with a default config. Any decrypt
     * or parse exception also becomes the default through getOrDefault.
     */
    @Synchronized
    fun loadAiProvider(): AiProviderConfig = runCatching {
        val payload = readAndDecrypt(aiFile) ?: return AiProviderConfig()
        json.decodeFromString<AiProviderConfig>(payload)
    }.getOrDefault(AiProviderConfig())

    @Synchronized
    fun saveAiProvider(config: AiProviderConfig) {
        // Failure is discarded here. Callers can detect it only through lastVaultError.
        runCatching {
            encryptAndWrite(aiFile, json.encodeToString(AiProviderConfig.serializer(), config))
        }
    }

    @Synchronized
    fun loadRouters(): List<RouterProfile> = runCatching {
        val payload = readAndDecrypt(routersFile) ?: return emptyList()
        json.decodeFromString<List<RouterProfile>>(payload)
    }.getOrDefault(emptyList())

    @Synchronized
    fun saveRouters(routers: List<RouterProfile>) {
        runCatching {
            encryptAndWrite(routersFile, json.encodeToString(routers))
        }
    }

    @Synchronized
    fun loadDeviceCredentials(): Map<String, DeviceCredentials> = runCatching {
        val payload = readAndDecrypt(deviceCredsFile) ?: return emptyMap()
        // Keyed by ip. On duplicate ips, the later list entry wins.
        json.decodeFromString<List<DeviceCredentials>>(payload).associateBy { it.ip }
    }.getOrDefault(emptyMap())

    @Synchronized
    fun saveDeviceCredentials(creds: Map<String, DeviceCredentials>) {
        runCatching {
            // Only the values are stored. On load the keys are rebuilt from each value's ip, so a
            // map key that differs from its value's ip is not kept.
            encryptAndWrite(deviceCredsFile, json.encodeToString(creds.values.toList()))
        }
    }

    @Synchronized
    fun loadVpsConfig(): VpsSyncConfig = runCatching {
        val payload = readAndDecrypt(vpsFile) ?: return VpsSyncConfig()
        json.decodeFromString<VpsSyncConfig>(payload)
    }.getOrDefault(VpsSyncConfig())

    @Synchronized
    fun saveVpsConfig(config: VpsSyncConfig) {
        runCatching {
            encryptAndWrite(vpsFile, json.encodeToString(config))
        }
    }

    /**
     * Each delete runs in its own runCatching, so one failure does not stop the rest. The Keystore
     * key is left in place.
     */
    @Synchronized
    fun wipeAllSecrets() {
        runCatching { if (aiFile.exists()) aiFile.delete() }
        runCatching { if (routersFile.exists()) routersFile.delete() }
        runCatching { if (deviceCredsFile.exists()) deviceCredsFile.delete() }
        runCatching { if (vpsFile.exists()) vpsFile.delete() }
    }

    /**
     * Not synchronized. It reports only whether each file exists, not whether it decrypts.
     */
    fun vaultStatusSummary(): String {
        val parts = listOf(
            if (aiFile.exists()) "ai-provider.enc" else "chưa lưu AI",
            if (routersFile.exists()) "routers.enc" else "chưa lưu Router",
            if (vpsFile.exists()) "vps-sync.enc" else "chưa lưu VPS"
        )
        return "Android Keystore AES-256-GCM ($KEY_ALIAS) • noBackupFilesDir [${parts.joinToString(", ")}]"
    }

    companion object {
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        /**
         * All four files share this alias, so recreating the key affects every one of them.
         */
        private const val KEY_ALIAS = "netsentinel-vault-v1"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
    }
}

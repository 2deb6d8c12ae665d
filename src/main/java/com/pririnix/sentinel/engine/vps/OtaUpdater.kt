/*
 * Fetches an update manifest over HTTPS, decides whether it offers a newer build, and downloads
 * and checks the APK it points to. checkForUpdate validates the base URL and requests a fixed JSON
 * path. It parses the reply with parseUpdateManifest, then checks that the manifest's APK URL is
 * HTTPS. Callers pass the resulting OtaUpdateInfo to downloadAndVerifyApk. That method streams the
 * file into a temp file while hashing it. The file is renamed to its final name only when the
 * SHA-256 matches. Neither function throws: failures come back as a status message or as
 * Result.failure.
 */
package com.pririnix.sentinel.engine.vps

import android.content.Context
import com.pririnix.sentinel.data.SecurityConfigValidator
import com.pririnix.sentinel.model.OtaUpdateInfo
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

object OtaUpdater {
    /**
     * Extra fields in the manifest are ignored, but a missing required field or malformed JSON
     * still throws.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * info stays null when the check fails before the manifest is parsed or before its APK URL
     * passes validation.
     */
    data class UpdateCheckResult(
        val hasUpdate: Boolean,
        val info: OtaUpdateInfo? = null,
        val statusMessage: String
    )

    /**
     * Kiểm tra metadata phiên bản trên máy chủ cập nhật
     */
    suspend fun checkForUpdate(
        baseUrl: String = System.getProperty("netsentinel.ota.baseUrl", "https://soc.example"),
        currentVersionCode: Int = 5
    ): UpdateCheckResult = withContext(Dispatchers.IO) {
        /**
         * An invalid base URL returns here with the validator's error, before any network call.
         */
        val baseValidation = SecurityConfigValidator.validateHttpsUrl(baseUrl, "URL Cập nhật OTA")
        if (!baseValidation.ok) {
            return@withContext UpdateCheckResult(
                hasUpdate = false,
                statusMessage = baseValidation.error
            )
        }

        val updateJsonUrl = SecurityConfigValidator.normalizeBaseUrl(baseUrl) + 
                                "/api/v1/sentinel/update.json"

        try {
            val url = URL(updateJsonUrl)
            val connection = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                // Redirects are not followed here, so a 3xx reply falls into the non-2xx branch
                // below and is reported with its code.
                instanceFollowRedirects = false
                connectTimeout = 8000
                readTimeout = 10000
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", "NetSentinelOS/1.4.0-hyper4-soc")
            }
            
            // code is assigned inside the try so it can be read after finally. If responseCode
            // throws, the connection is still disconnected and the exception reaches the outer
            // catch.
            val code: Int
            val responseBody = try {
                code = connection.responseCode
                if (code in 200..299) {
                    connection.inputStream?.bufferedReader()?.readText().orEmpty()
                } else {
                    connection.errorStream?.bufferedReader()?.readText().orEmpty()
                }
            } finally {
                connection.disconnect()
            }

            if (code !in 200..299) {
                return@withContext UpdateCheckResult(
                    hasUpdate = false,
                    statusMessage = "Máy chủ cập nhật trả về HTTP $code"
                )
            }

            // Parse errors are caught by the outer catch and become a status message.
            val updateInfo = parseUpdateManifest(responseBody)

            // Kiểm tra URL tải APK hợp lệ (HTTPS)
            val apkUrlValidation = SecurityConfigValidator.validateHttpsUrl(updateInfo.apkUrl, "URL tải APK")
            if (!apkUrlValidation.ok) {
                return@withContext UpdateCheckResult(
                    hasUpdate = false,
                    statusMessage = apkUrlValidation.error
                )
            }

            // Only a strictly greater build counts as an update. With currentVersionCode 5, a
            // manifest build of 5 or 4 gives hasUpdate false but still returns the info.
            if (updateInfo.versionCode > currentVersionCode) {
                UpdateCheckResult(
                    hasUpdate = true,
                    info = updateInfo,
                    statusMessage = "Có bản cập nhật mới: v${updateInfo.versionName} (build ${updateInfo.versionCode})"
                )
            } else {
                UpdateCheckResult(
                    hasUpdate = false,
                    info = updateInfo,
                    statusMessage = "Đang dùng phiên bản mới nhất (v1.4.0-hyper4-soc • build $currentVersionCode)"
                )
            }
        } catch (e: Exception) {
            UpdateCheckResult(
                hasUpdate = false,
                statusMessage = "Không kiểm tra được cập nhật: ${e.message}"
            )
        }
    }

    fun parseUpdateManifest(rawJson: String): OtaUpdateInfo {
        return json.decodeFromString<OtaUpdateInfo>(rawJson)
    }

    /**
     * Tải xuống file APK kèm xác thực mã băm SHA-256 thật
     */
    suspend fun downloadAndVerifyApk(
        context: Context,
        info: OtaUpdateInfo,
        onProgress: (Float) -> Unit
    ): Result<File> = withContext(Dispatchers.IO) {
        var connection: HttpURLConnection? = null
        try {
            // A failed require throws IllegalArgumentException carrying the validator's message,
            // which the catch below turns into Result.failure.
            val urlValidation = SecurityConfigValidator.validateHttpsUrl(info.apkUrl, "URL tải APK")
            require(urlValidation.ok) { urlValidation.error }

            val exportDir = File(context.filesDir, "exports").apply { mkdirs() }
            // The temp name is fixed, so each download overwrites the previous partial file. The
            // final name is keyed by versionCode.
            val tempApkFile = File(exportDir, "NetSentinelOS_ota.apk.tmp")
            val finalApkFile = File(exportDir, "NetSentinelOS_v${info.versionCode}.apk")

            val url = URL(info.apkUrl)
            connection = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                instanceFollowRedirects = true
                connectTimeout = 10000
                readTimeout = 30000
                setRequestProperty("User-Agent", "NetSentinelOS/1.4.0-hyper4-soc")
            }

            val code = connection.responseCode
            if (code !in 200..299) {
                error("Tải APK thất bại (HTTP $code)")
            }

            // contentLengthLong is -1 when the server sends no length. Clamping it to 1 avoids
            // dividing by zero or a negative number, and progress then jumps to 1.0 after the
            // first chunk.
            val contentLength = connection.contentLengthLong.coerceAtLeast(1L)
            val digest = MessageDigest.getInstance("SHA-256")
            var downloadedBytes = 0L

            connection.inputStream.use { input ->
                FileOutputStream(tempApkFile).use { output ->
                    val buffer = ByteArray(16384) // Block size 16KB
                    var bytesRead: Int
                    while (input.read(buffer).also { bytesRead = it } > 0) {
                        output.write(buffer, 0, bytesRead)
                        // The hash is updated with exactly the bytes written, so it covers the
                        // file on disk.
                        digest.update(buffer, 0, bytesRead)
                        
                        downloadedBytes += bytesRead
                        // Giới hạn 120 MB
                        if (downloadedBytes > 125829120L) {
                            error("File APK vượt giới hạn an toàn 120 MB")
                        }
                        // Example: 16384 of 65536 bytes reports 0.25.
                        onProgress((downloadedBytes.toFloat() / contentLength).coerceIn(0.0f, 1.0f))
                    }
                }
            }

            // Each byte becomes two lowercase hex digits, giving 64 characters for SHA-256.
            val digestHex = digest.digest().joinToString("") { "%02x".format(it) }

            // Đối chiếu SHA-256 thật từ máy chủ
            if (info.sha256.isBlank() || !info.sha256.trim().equals(digestHex, ignoreCase = true)) {
                tempApkFile.delete()
                throw SecurityException("Sai mã kiểm tra SHA-256 của file APK! Đã hủy cài đặt để bảo vệ thiết bị.")
            }

            // Đổi tên file thành chính thức
            if (finalApkFile.exists()) finalApkFile.delete()
            tempApkFile.renameTo(finalApkFile)

            // Progress is set to 1.0 explicitly so callers see completion even when the length was
            // unknown.
            onProgress(1.0f)
            Result.success(finalApkFile)
        } catch (e: Throwable) {
            // Throwable is caught so that require, error and the hash mismatch all surface as
            // Result.failure.
            Result.failure(e)
        } finally {
            // connection is null if validation failed before it was opened.
            connection?.disconnect()
        }
    }
}

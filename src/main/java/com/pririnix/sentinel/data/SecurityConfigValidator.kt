/*
 * Checks user-entered AI provider and router connection settings, returning a ValidationResult
 * that holds either success or the message of the first rule that failed. Messages are in
 * Vietnamese. Both profile checks pass URL checking to validateHttpsUrl. Every check returns at
 * its first failure, so later rules are never reached. The object keeps no state, so calls can
 * come in any order.
 */
package com.pririnix.sentinel.data

import com.pririnix.sentinel.model.RouterConnectorType
import com.pririnix.sentinel.model.RouterProfile

import java.net.URI

object SecurityConfigValidator {
    /**
     * ok is true only together with an empty error; each failure carries a user-facing message.
     */
    data class ValidationResult(val ok: Boolean, val error: String = "")

    fun validateAiProvider(baseUrl: String, apiKey: String, model: String): ValidationResult {
        val httpsCheck = validateHttpsUrl(baseUrl, "URL API AI")
        if (!httpsCheck.ok) return httpsCheck

        if (apiKey.length > 512) return ValidationResult(false, "API Key quá dài (tối đa 512 ký tự)")
        if (apiKey.any { it == '\r' || it == '\n' }) return ValidationResult(false, "API Key không được chứa ký tự xuống dòng")
        if (model.length > 128) return ValidationResult(false, "Tên Model quá dài (tối đa 128 ký tự)")

        return ValidationResult(true, "")
    }

    fun validateRouterProfile(profile: RouterProfile): ValidationResult {
        if (profile.name.isBlank() || profile.name.length > 80) return ValidationResult(false, "Tên Router phải từ 1–80 ký tự")

        // REST connectors need a full HTTPS URL; the others only need a plain IP/host
        if (profile.connectorType == RouterConnectorType.MIKROTIK_REST_HTTPS || profile.connectorType == RouterConnectorType.UNIFI_REST_HTTPS) {
            val urlCheck = validateHttpsUrl(profile.urlOrHost, "URL Router/Controller HTTPS")
            if (!urlCheck.ok) return urlCheck
        } else {
            // Non-REST connectors pass with any non-blank host that has no spaces; no further
            // format check is made.
            if (profile.urlOrHost.isBlank() || profile.urlOrHost.contains(" ")) return ValidationResult(false, "IP/Host Router không hợp lệ")
        }

        if (profile.port !in 1..65535) return ValidationResult(false, "Cổng kết nối phải trong 1..65535")
        // A blank MAC is allowed. Otherwise the value is normalized by OuiDatabase.normalizeMac
        // first, and the result must be exactly six two-digit uppercase hex pairs joined by
        // colons.
        if (profile.mac.isNotBlank() && !Regex("^[0-9A-F]{2}(:[0-9A-F]{2}){5}$").matches(OuiDatabase.normalizeMac(profile.mac))) {
            return ValidationResult(false, "Địa chỉ MAC không đúng định dạng AA:BB:CC:DD:EE:FF")
        }
        if (profile.username.length > 128 || profile.password.length > 256) return ValidationResult(false, "Username/Password vượt quá giới hạn độ dài")

        return ValidationResult(true, "")
    }

    fun validateHttpsUrl(rawUrl: String, fieldName: String = "URL"): ValidationResult {
        // The 256-character limit and all later checks apply to the trimmed string.
        val trimmed = rawUrl.trim()
        if (trimmed.isEmpty()) return ValidationResult(false, "$fieldName không được để trống")
        if (trimmed.length > 256) return ValidationResult(false, "$fieldName quá dài (tối đa 256 ký tự)")

        val uri = try {
            URI(trimmed)
        } catch (e: Exception) {
            return ValidationResult(false, "$fieldName sai cú pháp URI")
        }

        // A bare "example.com" parses with a null scheme, and the nullable equals returns false,
        // so it fails here.
        if (!uri.scheme.equals("https", true)) {
            return ValidationResult(false, "$fieldName bắt buộc sử dụng giao thức HTTPS")
        }
        if (uri.host.isNullOrBlank()) {
            return ValidationResult(false, "$fieldName thiếu tên miền hoặc IP máy chủ")
        }
        if (!uri.rawUserInfo.isNullOrBlank()) {
            return ValidationResult(false, "$fieldName không được chứa username/password trong URL")
        }
        if (!uri.rawQuery.isNullOrBlank()) {
            return ValidationResult(false, "$fieldName không được chứa query string (?)")
        }
        if (!uri.rawFragment.isNullOrBlank()) {
            return ValidationResult(false, "$fieldName không được chứa fragment (#)")
        }
        return ValidationResult(true, "")
    }

    fun normalizeBaseUrl(rawUrl: String): String {
        return rawUrl.trim().trimEnd('/')
    }
}

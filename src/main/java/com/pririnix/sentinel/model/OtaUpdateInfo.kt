/*
 * Describes an available update as a serializable record.
 */
package com.pririnix.sentinel.model

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from decoded input; versionCode, versionName and apkUrl must
 * be present.
 */
@Serializable
data class OtaUpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val sha256: String = "",
    val releaseNotes: String = "",
    val mandatory: Boolean = false
)

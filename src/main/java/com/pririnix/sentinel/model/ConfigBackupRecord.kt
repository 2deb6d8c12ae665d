/*
 * Holds one device's saved configuration text, serializable, with a millisecond timestamp that
 * defaults to construction time.
 */
package com.pririnix.sentinel.model

import kotlinx.serialization.Serializable

@Serializable
data class ConfigBackupRecord(
    val id: String,
    val deviceIp: String,
    val deviceName: String,
    val source: String,
    val createdAtMs: Long = System.currentTimeMillis(),
    val content: String
)

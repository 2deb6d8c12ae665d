package com.pririnix.sentinel.model

import kotlinx.serialization.Serializable

/**
 * 企业分点（办公网络）画像 —— 安全基线。
 */
@Serializable
data class CompanySiteProfile(
    val id: String,                    // 分点 ID
    val name: String,                  // 分点名称
    val expectedSsid: String = "",
    val expectedBssid: String = "",
    val expectedGatewayIp: String = "",
    val expectedSubnetCidr: String = "",
    val notes: String = "",
    val createdAtMs: Long = System.currentTimeMillis(),
)

package com.pririnix.sentinel.model

import kotlinx.serialization.Serializable

/**
 * Profile of a company site (office network): its security baseline.
 */
@Serializable
data class CompanySiteProfile(
    val id: String,                    // site ID
    val name: String,                  // site name
    val expectedSsid: String = "",
    val expectedBssid: String = "",
    val expectedGatewayIp: String = "",
    val expectedSubnetCidr: String = "",
    val notes: String = "",
    val createdAtMs: Long = System.currentTimeMillis(),
)

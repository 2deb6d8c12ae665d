/*
 * Holds a router snapshot keyed by a required url; every other field is optional, and CPU load and
 * memory stay as strings.
 */
package com.pririnix.sentinel.model

/**
 * Counts are stored apart from their summary lists, so nothing here forces interfacesCount to
 * equal interfacesSummary's size.
 */
data class MikroTikRestSnapshot(
    val url: String,
    val identity: String = "",
    val version: String = "",
    val boardName: String = "",
    val uptime: String = "",
    val cpuLoad: String = "",
    val freeMemory: String = "",
    val totalMemory: String = "",
    val interfacesCount: Int = 0,
    val interfacesSummary: List<String> = emptyList(),
    val dhcpLeasesCount: Int = 0,
    val dhcpLeasesSummary: List<String> = emptyList(),
    val dhcpLeaseEntries: List<DhcpLeaseEntry> = emptyList(),
    val wifiClientsSummary: List<String> = emptyList(),
    val recentLogs: List<String> = emptyList(),
    val error: String? = null
)

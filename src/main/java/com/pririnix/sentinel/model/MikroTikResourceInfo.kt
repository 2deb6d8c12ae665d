/*
 * Holds one router's resource readings in an immutable data class where every field defaults to
 * blank, zero or empty.
 */
package com.pririnix.sentinel.model

/**
 * Interfaces, leases, connections and firewall rules are lists of string-to-string maps, so the
 * type fixes no column set.
 */
data class MikroTikResourceInfo(
    val identity: String = "",
    val boardName: String = "",
    val version: String = "",
    val uptime: String = "",
    val cpuLoadPercent: Int = 0,
    val freeMemoryBytes: Long = 0L,
    val totalMemoryBytes: Long = 0L,
    val interfaces: List<Map<String, String>> = emptyList(),
    val dhcpLeases: List<Map<String, String>> = emptyList(),
    val activeConnections: List<Map<String, String>> = emptyList(),
    val firewallRules: List<Map<String, String>> = emptyList(),
    val error: String? = null
)

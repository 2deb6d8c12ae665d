/*
 * Serializable DHCP lease record; hostname and status may be omitted.
 */
package com.pririnix.sentinel.model

import kotlinx.serialization.Serializable

@Serializable
data class DhcpLeaseEntry(
    val ip: String,
    val mac: String,
    val hostname: String = "",
    val status: String = ""
)

/*
 * Bundles one device's address with its SSH, MikroTik API, SNMP, ONVIF and web admin access
 * settings, serializable with kotlinx.serialization.
 */
package com.pririnix.sentinel.model

import kotlinx.serialization.Serializable

/**
 * Only ip is required; when decoding, any other field missing from the input takes the default
 * declared here.
 */
@Serializable
data class DeviceCredentials(
    val ip: String,
    val sshPort: Int = 22,
    val sshUser: String = "admin",
    val sshPassword: String = "",
    val mikrotikApiPort: Int = 8728,
    val mikrotikUser: String = "admin",
    val mikrotikPassword: String = "",
    val mikrotikUseTls: Boolean = false,
    val snmpPort: Int = 161,
    val snmpCommunity: String = "public",
    val onvifPort: Int = 80,
    val onvifUser: String = "admin",
    val onvifPassword: String = "",
    val webAdminUrl: String = ""
)

/*
 * Describes how to reach and log in to one router, as an immutable serializable record.
 */
package com.pririnix.sentinel.model

import kotlinx.serialization.Serializable

/**
 * Fields left unset fall back to MikroTik REST over HTTPS on port 443 with user admin.
 */
@Serializable
data class RouterProfile(
    val id: String,
    val name: String,
    val vendor: String = "MikroTik",
    val connectorType: RouterConnectorType = RouterConnectorType.MIKROTIK_REST_HTTPS,
    val urlOrHost: String,
    val port: Int = 443,
    val mac: String = "",
    val username: String = "admin",
    val password: String = "",
    val allowSelfSignedLan: Boolean = false,
    val siteId: String = "",
    val notes: String = "",
)

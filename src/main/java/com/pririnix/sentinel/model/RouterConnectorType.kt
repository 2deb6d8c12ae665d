/*
 * Serializable set of router connection methods; each constant carries a human-readable label, and
 * the enum serializes by constant name, not by label.
 */
package com.pririnix.sentinel.model

import kotlinx.serialization.Serializable

@Serializable
enum class RouterConnectorType(val labelVi: String) {
    MIKROTIK_REST_HTTPS("MikroTik REST HTTPS"),
    MIKROTIK_BINARY_API("MikroTik Binary API (8728/8729)"),
    UNIFI_REST_HTTPS("UniFi OS / Controller HTTPS"),
    OPENWRT_SSH("OpenWrt (ubus / uci SSH)"),
    SSH_CLI("SSHv2 CLI (Cisco/Aruba/Ruijie/Linux)"),
    WEB_ADMIN("Web Admin (Omada/DrayTek/pfSense)"),
}

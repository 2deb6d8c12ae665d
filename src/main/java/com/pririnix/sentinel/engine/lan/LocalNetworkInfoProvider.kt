/*
 * Builds a LocalNetworkSnapshot of the device's current LAN: transport, interface, IPv4 address
 * and subnet, gateway and its MAC, DNS servers and Wi-Fi link details. readSnapshot reads the
 * active network's link properties first and scans NetworkInterface when the address is blank or
 * starts with 10.215.0. For the gateway it tries default routes, then WifiManager DHCP info, then
 * a guessed .1 address. The gateway MAC is looked up in readArpTable, which merges /proc/net/arp
 * with `ip neigh show` output. Any exception in readSnapshot yields an empty default snapshot.
 */
package com.pririnix.sentinel.engine.lan

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import com.pririnix.sentinel.model.LocalNetworkSnapshot
import java.io.File
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Locale

object LocalNetworkInfoProvider {
    /**
     * Matches six colon-separated uppercase hex pairs; callers uppercase the MAC before matching.
     */
    private val MAC_REGEX = Regex("^[0-9A-F]{2}(:[0-9A-F]{2}){5}$")

    fun readSnapshot(context: Context): LocalNetworkSnapshot {
        return runCatching {
            // runCatching is inline, so these returns leave readSnapshot itself with an empty
            // snapshot.
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return LocalNetworkSnapshot()
            val network = cm.activeNetwork ?: return LocalNetworkSnapshot()
            val nc = cm.getNetworkCapabilities(network)
            val props = cm.getLinkProperties(network)

            // Order settles ties: a network listing both Ethernet and Wi-Fi reports ETHERNET, and
            // VPN is reported only when none of the earlier transports is present.
            val transport = when {
                nc == null -> "UNKNOWN"
                nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ETHERNET"
                nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WI-FI"
                nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "CELLULAR"
                nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "VPN"
                else -> "OTHER"
            }

            var interfaceName = props?.interfaceName.orEmpty()
            val linkAddresses = props?.linkAddresses.orEmpty()
            val ipv4Info = linkAddresses.firstOrNull { it.address is Inet4Address && !it.address.isLoopbackAddress }
            var localIp = ipv4Info?.address?.hostAddress.orEmpty()
            // Clamped to 8..30, so a /32 becomes /30; with no IPv4 address the prefix defaults to
            // 24.
            var prefixLength = ipv4Info?.prefixLength?.coerceIn(8, 30) ?: 24

            // The first qualifying interface address replaces address, prefix and name together;
            // if none is found the link-property values stay.
            if (localIp.isBlank() || localIp.startsWith("10.215.0.")) {
                val physical = findLanInterface()
                if (physical != null) {
                    localIp = physical.first
                    prefixLength = physical.second
                    interfaceName = physical.third
                }
            }

            var gateway = ""
            // Each matching default IPv4 route overwrites gateway, so the last one in the list
            // wins.
            props?.routes?.forEach { route ->
                if (route.isDefaultRoute && route.gateway is Inet4Address) {
                    val value = route.gateway?.hostAddress.orEmpty()
                    if (value.isNotBlank() && value != "0.0.0.0" && !value.startsWith("10.215.0.")) {
                        gateway = value
                    }
                }
            }

            val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            val dhcpInfo = runCatching { wifiManager?.dhcpInfo }.getOrNull()
            // A DhcpInfo gateway of 0 means none, and it is only consulted when the routes gave
            // nothing usable.
            if (gateway.isBlank() && dhcpInfo != null && dhcpInfo.gateway != 0) {
                gateway = intLeToIpv4(dhcpInfo.gateway)
            }
            if (gateway.isBlank() && localIp.contains(".")) {
                gateway = localIp.substringBeforeLast(".") + ".1"
            }

            val dnsServers = mutableListOf<String>()
            props?.dnsServers?.forEach { address ->
                if (address is Inet4Address) {
                    val value = address.hostAddress.orEmpty()
                    if (value.isNotBlank() && value != "10.215.0.2") {
                        dnsServers.add(value)
                    }
                }
            }
            // DHCP DNS servers are used only when link properties yielded no IPv4 DNS address.
            if (dnsServers.isEmpty() && dhcpInfo != null) {
                if (dhcpInfo.dns1 != 0) dnsServers.add(intLeToIpv4(dhcpInfo.dns1))
                if (dhcpInfo.dns2 != 0) dnsServers.add(intLeToIpv4(dhcpInfo.dns2))
            }

            val wifiInfo = runCatching { wifiManager?.connectionInfo }.getOrNull()
            // Surrounding quotes are stripped, and the "<unknown ssid>" marker becomes an empty
            // string.
            val wifiSsid = wifiInfo?.ssid
                ?.trim('"')
                ?.takeIf { it != "<unknown ssid>" }
                .orEmpty()
            val wifiBssid = wifiInfo?.bssid
                ?.takeIf { it != "02:00:00:00:00:00" }
                .orEmpty()
            // With no Wi-Fi info, RSSI, link speed and frequency are all 0.
            val wifiRssi = wifiInfo?.rssi ?: 0
            val linkSpeedMbps = wifiInfo?.linkSpeed ?: 0
            val channelFrequencyMhz = wifiInfo?.frequency ?: 0
            val arpTable = readArpTable()

            // isConnected depends only on having a local IPv4 address; gatewayMac is empty when
            // the gateway is absent from the neighbour table, and distinct keeps first-seen DNS
            // order.
            LocalNetworkSnapshot(
                isConnected = localIp.isNotBlank(),
                interfaceName = interfaceName,
                localIp = localIp,
                prefixLength = prefixLength,
                subnetMask = prefixToSubnetMask(prefixLength),
                subnetCidr = if (localIp.isNotBlank()) "${networkAddress(localIp, prefixLength)}/$prefixLength" else "",
                gatewayIp = gateway,
                gatewayMac = arpTable[gateway].orEmpty(),
                dnsServers = dnsServers.distinct(),
                wifiSsid = wifiSsid,
                wifiBssid = wifiBssid,
                rssiDbm = wifiRssi,
                linkSpeedMbps = linkSpeedMbps,
                frequencyMhz = channelFrequencyMhz,
                transportType = transport
            )
        }.getOrDefault(LocalNetworkSnapshot())
    }

    /**
     * Returns (ip, prefix, interface name) for the first non-loopback IPv4 address outside
     * 10.215.0. on an up interface whose name starts with neither tun nor rmnet. Sorting
     * descending on a Boolean moves wlan and eth interfaces ahead, and the stable sort keeps the
     * rest in enumeration order. The return inside forEach exits the whole function; any exception
     * gives null.
     */
    private fun findLanInterface(): Triple<String, Int, String>? {
        return try {
            val interfaces = NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
            interfaces
                .filter { iface ->
                    iface.isUp && !iface.isLoopback && !iface.name.startsWith("tun") && !iface.name.startsWith("rmnet")
                }
                .sortedByDescending { it.name.startsWith("wlan") || it.name.startsWith("eth") }
                .forEach { iface ->
                    iface.interfaceAddresses.forEach { ifAddr ->
                        val address = ifAddr.address
                        if (address is Inet4Address && !address.isLoopbackAddress) {
                            val ip = address.hostAddress.orEmpty()
                            if (ip.isNotBlank() && !ip.startsWith("10.215.0.")) {
                                val prefix = ifAddr.networkPrefixLength.toInt().coerceIn(8, 30)
                                return Triple(ip, prefix, iface.name)
                            }
                        }
                    }
                }
            null
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Maps IPv4 address to uppercase MAC, dropping malformed and all-zero MACs. /proc/net/arp is
     * read first, skipping its header line and taking the MAC from the fourth column; `ip neigh
     * show` entries then overwrite any same address. Each source is wrapped separately, so an
     * unreadable file or a failing command only leaves fewer entries.
     */
    fun readArpTable(): Map<String, String> {
        val result = mutableMapOf<String, String>()
        runCatching {
            val file = File("/proc/net/arp")
            if (file.exists() && file.canRead()) {
                file.readLines().drop(1).forEach { line ->
                    val parts = line.trim().split(Regex("\\s+"))
                    if (parts.size >= 4) {
                        val ip = parts[0]
                        val mac = parts[3].uppercase(Locale.ROOT)
                        if (mac.matches(MAC_REGEX) && mac != "00:00:00:00:00:00") {
                            result[ip] = mac
                        }
                    }
                }
            }
        }
        runCatching {
            // Merging stderr means error text goes through the same filters and is discarded.
            val process = ProcessBuilder("ip", "neigh", "show").redirectErrorStream(true).start()
            process.inputStream.bufferedReader().use { reader ->
                reader.lineSequence().forEach { line ->
                    val parts = line.trim().split(Regex("\\s+"))
                    // Only lines whose first token has exactly three dots are kept; the range
                    // check guarantees a token follows lladdr.
                    if (parts.isNotEmpty() && parts[0].count { it == '.' } == 3) {
                        val lladdrIndex = parts.indexOf("lladdr")
                        if (lladdrIndex in 0 until parts.lastIndex) {
                            val mac = parts[lladdrIndex + 1].uppercase(Locale.ROOT)
                            if (mac.matches(MAC_REGEX) && mac != "00:00:00:00:00:00") {
                                result[parts[0]] = mac
                            }
                        }
                    }
                }
            }
            process.destroy()
        }
        return result
    }

    /**
     * Example: prefix 24 gives -1 shl 8, printed as 255.255.255.0. Prefix 0 is special-cased
     * because an Int shift by 32 wraps to a shift by 0 and would leave all bits set.
     */
    fun prefixToSubnetMask(prefix: Int): String {
        val p = prefix.coerceIn(0, 32)
        val mask = if (p == 0) 0 else (-1 shl (32 - p))
        return "${(mask ushr 24) and 0xFF}.${(mask ushr 16) and 0xFF}.${(mask ushr 8) and 0xFF}.${mask and 0xFF}"
    }

    fun networkAddress(ip: String, prefix: Int): String {
        val parts = ip.split(".").mapNotNull { it.toIntOrNull() }
        if (parts.size != 4) return ip
        val ipInt = (parts[0] shl 24) or (parts[1] shl 16) or (parts[2] shl 8) or parts[3]
        val mask = if (prefix == 0) 0 else (-1 shl (32 - prefix.coerceIn(0, 32)))
        val network = ipInt and mask
        return "${(network ushr 24) and 0xFF}.${(network ushr 16) and 0xFF}.${(network ushr 8) and 0xFF}.${network and 0xFF}"
    }

    // DhcpInfo stores addresses in little-endian byte order
    private fun intLeToIpv4(ip: Int): String =
        "${ip and 0xFF}.${(ip ushr 8) and 0xFF}.${(ip ushr 16) and 0xFF}.${(ip ushr 24) and 0xFF}"
}

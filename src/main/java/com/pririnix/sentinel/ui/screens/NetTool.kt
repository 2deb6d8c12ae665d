/*
 * Enumerates nine network tool choices, each constant holding the display text for it in label.
 */
package com.pririnix.sentinel.ui.screens

enum class NetTool(val label: String) {
    PING("Ping Pro"), TRACEROUTE("Traceroute"), PORTS("Port Scan"), DNS_DIG("DNS Dig"), WHOIS("WHOIS"), SUBNET("CIDR / VLSM"), RAW_SOCKET("TCP/UDP Craft"), WOL("Wake-on-LAN"), OUI("MAC OUI")
}

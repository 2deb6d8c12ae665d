/*
 * Serializable enum of the protocol kinds a packet can be tagged with.
 */
package com.pririnix.sentinel.model

import kotlinx.serialization.Serializable

@Serializable
enum class PacketProtocol {
    TCP, UDP, DNS, TLS, HTTP, ICMP, SYSLOG, NETFLOW, OTHER
}

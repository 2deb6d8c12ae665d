/*
 * Three serializable labels for traffic direction: outbound, inbound or LAN-internal.
 */
package com.pririnix.sentinel.model

import kotlinx.serialization.Serializable

@Serializable
enum class TrafficDirection { OUTBOUND, INBOUND, LAN_INTERNAL }

/*
 * Lists the outcomes a packet can be given.
 */
package com.pririnix.sentinel.model

import kotlinx.serialization.Serializable

/**
 * Serialized by constant name, so renaming a constant changes its encoded value.
 */
@Serializable
enum class PacketAction { ALLOWED, FLAGGED, BLOCKED, RATE_LIMITED, ALERTED }

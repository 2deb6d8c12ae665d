/*
 * Lists the kinds of blocking rule, each with a Vietnamese display label.
 */
package com.pririnix.sentinel.model

import kotlinx.serialization.Serializable

@Serializable
enum class RuleType(val labelVi: String) {
    BLOCK_DOMAIN("Chặn Domain / SNI"),
    BLOCK_IP("Chặn IP / CIDR"),
    BLOCK_PORT("Chặn Cổng Đích"),
}

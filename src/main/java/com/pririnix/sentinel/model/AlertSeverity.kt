/*
 * Alert severity levels, INFO through CRITICAL, each with a Vietnamese display label.
 */
package com.pririnix.sentinel.model

import kotlinx.serialization.Serializable

@Serializable
enum class AlertSeverity(val labelVi: String) {
    INFO("Thông tin"),
    WARNING("Cảnh báo"),
    HIGH("Nguy hiểm"),
    CRITICAL("Khẩn cấp")
}

/*
 * Five serializable risk levels, each with a display label and a weight rising from 0 to 4.
 */
package com.pririnix.sentinel.model

import kotlinx.serialization.Serializable

@Serializable
enum class RiskLevel(val labelVi: String, val weight: Int) {
    SAFE("An toàn", 0),
    LOW("Thấp", 1),
    MEDIUM("Trung bình", 2),
    HIGH("Cao", 3),
    CRITICAL("Nghiêm trọng", 4);
}

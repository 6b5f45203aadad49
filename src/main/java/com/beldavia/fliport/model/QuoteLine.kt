/*
 * Models one priced quote entry and derives its total.
 */
package com.beldavia.fliport.model

data class QuoteLine(
    val label: String = "",
    val description: String = "",
    val quantity: Int = 1,
    val durationMinutes: Int = 1,
    val price: Double = 0.0,
) {
    /**
     * Recomputed on each read, e.g. 2 × 30 × 5.0 = 300.0.
     */
    val total: Double get() = quantity * durationMinutes * price
}

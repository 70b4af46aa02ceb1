/*
 * Derives an allowed removal time and two progress fractions from elapsed removal time and
 * required daily wear hours.
 */
package com.selbenor.android.domain

data class RemovalStatus(
    val elapsedMillis: Long,
    val dailyWearHours: Int,
) {
    /**
     * For example, 22 wear hours allow 2 hours, which is 7,200,000 ms.
     */
    val limitMillis: Long = (24 - dailyWearHours).coerceAtLeast(0) * 60L * 60L * 1000L
    val overLimit: Boolean = elapsedMillis > limitMillis
    val removalProgress: Float =
        (elapsedMillis.coerceAtLeast(0L).toDouble() / limitMillis.coerceAtLeast(1000L)).coerceIn(0.0, 1.0).toFloat()
    val wearProgress: Float =
        ((24 * 60 * 60 * 1000L - elapsedMillis).coerceAtLeast(0L).toDouble() / (dailyWearHours.coerceAtLeast(1).toDouble() * 60L * 60L * 1000L))
            .coerceIn(0.0, 1.0)
            .toFloat()
}

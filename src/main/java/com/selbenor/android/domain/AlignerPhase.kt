/*
 * Aligner phases, each pairing a stored key with a display title.
 */
package com.selbenor.android.domain

enum class AlignerPhase(val stored: String, val title: String) {
    SINGLE("single", "单膜"),
    SOFT("soft", "软膜"),
    HARD("hard", "硬膜")
}

/*
 * Playback speeds, each with a label and the seconds shown per photo.
 */
package com.selbenor.android.domain

enum class TimelapsePace(val label: String, val seconds: Float) {
    SLOW("慢", 1.0f),
    MEDIUM("适中", 0.7f),
    FAST("快", 0.4f),
}

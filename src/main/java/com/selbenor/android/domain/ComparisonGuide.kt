/*
 * Pairs each comparison guide with a display label and flags for which guide lines it draws.
 */
package com.selbenor.android.domain

enum class ComparisonGuide(val label: String, val vertical: Boolean, val horizontal: Boolean) {
    OFF("辅助线", false, false), VERTICAL("垂直线", true, false), HORIZONTAL("水平线", false, true),
    CROSS("十字线", true, true), RULER("刻度尺", false, false)
}

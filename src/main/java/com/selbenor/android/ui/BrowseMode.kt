/*
 * Enumerates the browse modes, each carrying the label shown for it.
 */
package com.selbenor.android.ui

internal enum class BrowseMode(val label: String) {
    CALENDAR("日历"),
    TIMELINE("时间轴"),
    LARGE("大图"),
    GRID("缩略图"),
}

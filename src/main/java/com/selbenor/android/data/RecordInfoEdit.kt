/*
 * Closed set of edit variants: stage text, optional aligner number and day, note text, or a
 * timestamp.
 */
package com.selbenor.android.data

sealed interface RecordInfoEdit {
    data class Stage(val text: String) : RecordInfoEdit
    data class Aligner(val number: Int?, val day: Int?) : RecordInfoEdit
    data class Note(val text: String) : RecordInfoEdit
    data class Time(val timestamp: Long) : RecordInfoEdit
}

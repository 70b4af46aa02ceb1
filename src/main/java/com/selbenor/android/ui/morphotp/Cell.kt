/*
 * Holds the five animated Driven channels plus the shown character and active and filled flags for
 * one box.
 */
package com.selbenor.android.ui.morphotp

/** Motion channels and state for one input box. */
internal class Cell {
    val focus = Driven(0f)
    val lit = Driven(0f)
    val leave = Driven(1f)
    val fill = Driven(0f)
    val roll = Driven(2f)

    var glyph: String = " "
    var active: Boolean = false
    var filled: Boolean = false
}

package com.selbenor.android.ui.welcome

/**
 * One orbit slot: an icon resource plus its two rim colours.
 */
internal data class Icon(
    val resource: Int,
    val rimA: Int,
    val rimB: Int,
)

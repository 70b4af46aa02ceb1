/*
 * Lists the comparison layouts, each with its display label.
 */
package com.selbenor.android.domain

enum class ComparisonMode(val label: String) { VERTICAL("上下"), SIDE_BY_SIDE("左右"), WIPE("滑动"), OVERLAY("叠加") }

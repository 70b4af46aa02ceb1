/*
 * Wear modes, single or dual, each with stored key and title.
 */
package com.selbenor.android.domain

enum class AlignerWearMode(val stored: String, val title: String) {
    SINGLE("single", "单膜模式"),
    DUAL("dual", "双膜模式")
}

/*
 * Holds a fixed flag that keeps pro features switched off.
 */
package com.selbenor.android.domain

object DevelopmentEntitlements {
    val proFeaturesEnabled = false
}

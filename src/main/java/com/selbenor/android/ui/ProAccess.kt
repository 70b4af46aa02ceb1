/*
 * The Pro gate of the screens. enabled holds while the verified entitlement allows Pro now;
 * require answers whether a Pro action may run and, when it may not, shows the plans.
 */
package com.selbenor.android.ui

import com.selbenor.android.billing.ProEntitlement
import com.selbenor.android.platform.AppRoute
import java.time.Instant

class ProAccess(private val entitlement: ProEntitlement?) {
    val enabled: Boolean
        get() = entitlement?.allows(Instant.now()) == true

    /** Opens the Pro purchase sheet through the app's "pro" route, as the expiry notice does. */
    fun showPlans() {
        AppRoute.pending.value = AppRoute.Destination("pro", null, System.nanoTime())
    }

    fun require(): Boolean = enabled.also { if (!it) showPlans() }
}

/*
 * Asks the server to delete the old session and ignores any failure.
 */
package com.selbenor.android.billing

internal suspend fun deleteSession(controller: BillingController, old: BillingSession) {
    runCatching {
        controller.api.request("/v1/auth/session", "DELETE", token = old.token)
    }
}

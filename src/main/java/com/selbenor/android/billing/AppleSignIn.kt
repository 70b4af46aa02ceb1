/*
 * Waits for an Apple sign-in to finish on the server, then builds a BillingSession from the final
 * reply, with its expiry stored as an absolute epoch second.
 */
package com.selbenor.android.billing

import java.time.Instant
import kotlinx.coroutines.delay
import org.json.JSONObject

// Polls the completion endpoint every 2.5 s until the sign-in is no longer pending.
suspend fun pollAppleSignIn(controller: BillingController, prefix: String, receipt: String): BillingSession {
    delay(2_500)
    var response = controller.authApi.request("$prefix/complete", "POST", JSONObject().put("receipt", receipt))
    while (response.getString("status") == "pending") {
        delay(2_500)
        response = controller.authApi.request("$prefix/complete", "POST", JSONObject().put("receipt", receipt))
    }
    // Any status that is neither pending nor complete ends the flow with a BillingFailure.
    if (response.getString("status") != "complete") throw BillingFailure("Apple 授权未完成，请重试")
    val ttl = response.getLong("expires_in")
    // The lifetime must be 1 to 2,592,000 seconds (30 days), or the call throws; for example, 3600
    // gives expiresAt = now + 3600.
    require(ttl in 1..2_592_000)
    return JSONObject()
        .put("accountId", response.getString("account_id"))
        .put("email", response.getString("email_hint"))
        .put("accessToken", response.getString("access_token"))
        .let(BillingCodec::session)
        .copy(expiresAt = Instant.now().epochSecond + ttl)
}

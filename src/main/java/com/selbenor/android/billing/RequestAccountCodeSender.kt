/*
 * Asks the server to email a code, either for account deletion or for a step of an email change,
 * and passes the challenge id and retry delay to the callback.
 */
package com.selbenor.android.billing

import org.json.JSONObject

internal suspend fun requestAccountCode(
    operation: String,
    captcha: String,
    newEmail: String,
    currentId: String,
    controller: BillingController,
    session: BillingSession,
    sent: (String, Int) -> Unit,
) {
    val deleting = operation == "delete"
    val json = JSONObject().put("captcha_verify_param", captcha)
    if (!deleting) json.put("step", operation).put("email", newEmail).put("current_challenge_id", currentId)
    val path = if (deleting) "account/delete/email/send" else "email/change/send"
    val data = controller.authApi.request("/api/production/android/$path", "POST", json, session.token)
    // A missing retry_after means 60 seconds, and negative values become 0.
    sent(data.getString("challenge_id"), data.optInt("retry_after", 60).coerceAtLeast(0))
}

/*
 * Exchanges an emailed challenge code for a session, builds the session with an absolute expiry
 * time and saves it in the store before returning it.
 */
package com.selbenor.android.billing

import java.time.Instant

import org.json.JSONObject

internal suspend fun verifyLoginEmail(id: String, code: String, controller: BillingController, email: String): BillingSession {
    val json = JSONObject().put("challenge_id", id).put("code", code)
    json.put("installation_id", controller.store.installationId())
    val data = controller.authApi.request("/api/production/android/auth/email/verify", "POST", json)
    val expiresIn = data.getLong("expires_in")
    // Lifetime in seconds, at most 30 days.
    require(expiresIn in 1..2_592_000L)

    // expiresAt is the current epoch second plus the lifetime, so a lifetime of 3600 expires one
    // hour from now; the email is stored trimmed.
    val session = BillingCodec.session(JSONObject()
        .put("accountId", data.getString("account_id")).put("email", email.trim())
        .put("accessToken", data.getString("access_token"))
    ).copy(expiresAt = Instant.now().epochSecond + expiresIn)
    controller.store.saveSession(session)
    return session
}

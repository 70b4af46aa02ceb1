/*
 * Sends a one-time email code to the server, then applies its local effect. Delete clears the
 * account, "new" saves the changed address in the session, the store and the UI state, and any
 * other operation only runs the callback.
 */
package com.selbenor.android.billing

import org.json.JSONObject

suspend fun applyVerifiedAccountCode(operation: String, currentId: String, challengeId: String, digits: String, controller: BillingController, session: BillingSession, newEmail: String, verified: () -> Unit) {
    val deleting = operation == "delete"
    // The new operation sends both challenge ids with the new code, and every other operation
    // sends one challenge id and its code.
    val body = if (operation == "new") JSONObject()
        .put("current_challenge_id", currentId)
        .put("new_challenge_id", challengeId)
        .put("new_code", digits)
    else JSONObject().put("challenge_id", challengeId).put("code", digits)
    val path = if (deleting) "account/delete/email/verify" else "email/change/verify"
    controller.authApi.request("/api/production/android/$path", "POST", body, session.token)
    if (deleting) controller.clearDeletedAccount(session)
    else if (operation == "new") {
        val updated = session.copy(email = newEmail.trim().lowercase())
        controller.store.saveSession(updated); controller.session = updated
        controller.mutable.value = controller.mutable.value.copy(email = updated.email, accountMessage = "绑定邮箱已更换")
    }
    verified()
}

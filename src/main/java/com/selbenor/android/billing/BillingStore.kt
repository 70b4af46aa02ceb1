/*
 * Keeps the signed-in session, the way it signed in, this installation's id and the campaign
 * receipts per account in the app's private preferences.
 */
package com.selbenor.android.billing

import android.content.Context
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

internal class BillingStore(context: Context) {
    private val preferences = context.getSharedPreferences("billing", Context.MODE_PRIVATE)

    /** The stored session, or null when none is stored or it has expired. */
    fun session(): BillingSession? {
        val json = preferences.getString("session", null) ?: return null
        val session = runCatching {
            JSONObject(json).let {
                BillingSession(it.getString("accountId"), it.getString("email"), it.getString("token"), if (it.isNull("expiresAt")) null else it.getLong("expiresAt"))
            }
        }.getOrNull()
        return session?.takeIf { (it.expiresAt ?: Long.MAX_VALUE) > Instant.now().epochSecond }
    }

    /** A null loginMethod keeps the stored one, so an email change keeps the way the account signs in. */
    fun saveSession(session: BillingSession, loginMethod: String? = null) {
        val json = JSONObject().put("accountId", session.accountId).put("email", session.email)
            .put("token", session.token).put("expiresAt", session.expiresAt ?: JSONObject.NULL)
        val editor = preferences.edit().putString("session", json.toString())
        if (loginMethod != null) editor.putString("loginMethod", loginMethod)
        editor.apply()
    }

    fun loginMethod(): String? = preferences.getString("loginMethod", null)

    fun clearSession() {
        preferences.edit().remove("session").remove("loginMethod").apply()
    }

    /** Made once per installation and sent with each sign-in. */
    @Synchronized
    fun installationId(): String = preferences.getString("installationId", null)
        ?: UUID.randomUUID().toString().also { preferences.edit().putString("installationId", it).apply() }

    fun campaignReceipts(accountId: String): List<CampaignReceipt> {
        val array = JSONArray(preferences.getString("receipts/$accountId", "[]"))
        return List(array.length()) { index ->
            array.getJSONObject(index).let {
                CampaignReceipt(
                    it.getString("grantId"), it.getString("reward"), it.getBoolean("testOnly"), it.getBoolean("lifetime"),
                    if (it.isNull("expiresAt")) null else Instant.parse(it.getString("expiresAt")),
                )
            }
        }
    }

    /** Puts the receipt first, replacing an earlier one of the same grant, and returns the list. */
    @Synchronized
    fun recordCampaignReceipt(accountId: String, receipt: CampaignReceipt): List<CampaignReceipt> {
        val receipts = listOf(receipt) + campaignReceipts(accountId).filter { it.grantId != receipt.grantId }
        val array = JSONArray()
        receipts.forEach {
            array.put(JSONObject().put("grantId", it.grantId).put("reward", it.reward).put("testOnly", it.testOnly)
                .put("lifetime", it.lifetime).put("expiresAt", it.expiresAt?.toString() ?: JSONObject.NULL))
        }
        preferences.edit().putString("receipts/$accountId", array.toString()).apply()
        return receipts
    }
}

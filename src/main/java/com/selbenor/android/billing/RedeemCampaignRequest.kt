/*
 * Redeems a campaign code for the active session. On success it records the receipt, updates the
 * held entitlement and the expiry reminder, reports success, and then refreshes the verified
 * entitlement. Any error other than cancellation or BillingFailure becomes one generic
 * BillingFailure. If the session changed during the request, the result is dropped and nothing is
 * stored or reported.
 */
package com.selbenor.android.billing

import java.time.Instant
import java.util.concurrent.CancellationException

import com.selbenor.android.platform.ProExpiryReminder

import org.json.JSONObject

internal suspend fun redeemCampaign(
    submittedCode: String,
    activeSession: BillingSession,
    controller: BillingController,
    onSuccess: (CampaignRedemption) -> Unit,
    onRefreshError: () -> Unit,
) {
    val redemption = try {
        val data = controller.authApi.request("/api/production/android/rewards/redeem", "POST", JSONObject().put("code", submittedCode), activeSession.token)
        val grantId = data.getString("grantId")
        val reward = data.getString("reward")
        // Any reward other than MONTH, YEAR or LIFETIME fails here, and the catch below turns that
        // failure into the generic message.
        require(grantId.isNotBlank() && reward in setOf("MONTH", "YEAR", "LIFETIME"))
        val entitlement = BillingCodec.entitlement(data.getJSONObject("entitlement"), activeSession.accountId, Instant.now())
        CampaignRedemption(
            CampaignReceipt(
                grantId, reward, data.getBoolean("testOnly"), entitlement?.lifetime == true, entitlement?.expiresAt,
            ),
            data.getBoolean("alreadyRedeemed"),
            entitlement,
        )
    } catch (error: CancellationException) {
        throw error
    } catch (error: BillingFailure) {
        throw error
    } catch (_: Exception) {
        throw BillingFailure("暂时无法兑换，请重试")
    }

    // The active session may have changed while the request was running.
    if (controller.session !== activeSession) return
    val receipts = controller.store.recordCampaignReceipt(activeSession.accountId, redemption.receipt)
    controller.mutable.value = controller.mutable.value.copy(entitlement = redemption.entitlement, campaignReceipts = receipts)
    ProExpiryReminder.update(controller.app, activeSession.accountId, redemption.entitlement?.expiresAt)
    onSuccess(redemption)
    // A failed refresh does not undo the redemption that was already stored; the error callback
    // runs only if the session is still active.
    try {
        controller.refreshVerifiedEntitlement(activeSession)
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        if (controller.session === activeSession) onRefreshError()
    }
}

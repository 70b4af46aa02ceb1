/*
 * Pairs a campaign receipt with its redemption flag and optional entitlement.
 */
package com.selbenor.android.billing

data class CampaignRedemption(
    val receipt: CampaignReceipt,
    val alreadyRedeemed: Boolean,
    val entitlement: ProEntitlement?,
)

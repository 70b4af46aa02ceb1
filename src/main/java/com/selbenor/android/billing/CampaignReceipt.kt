/*
 * Holds one campaign grant's reward, expiry and test and lifetime flags.
 */
package com.selbenor.android.billing

import java.time.Instant

data class CampaignReceipt(
    val grantId: String,
    val reward: String,
    val testOnly: Boolean,
    val lifetime: Boolean,
    val expiresAt: Instant?,
)

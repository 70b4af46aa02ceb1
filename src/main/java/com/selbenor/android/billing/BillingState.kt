/*
 * What the screens see of billing and the account: the signed-in account, the catalog, an open
 * order, the verified entitlement, campaign receipts, and the busy flag and message of the last job.
 */
package com.selbenor.android.billing

data class BillingState(
    val busy: Boolean = false,
    val message: String? = null,
    val accountMessage: String? = null,
    val email: String? = null,
    val sessionAccountId: String? = null,
    /** The account id once the server has confirmed the session; null until then. */
    val accountId: String? = null,
    val loginMethod: String? = null,
    val platformAccount: String? = null,
    val appleBound: Boolean = false,
    /** Outcome of the last email-code sign-in; null while none is pending. */
    val loginResult: Boolean? = null,
    /** True when the catalog loaded and payments are switched on. */
    val configured: Boolean = false,
    val catalog: BillingCatalog? = null,
    val order: BillingOrder? = null,
    val entitlement: ProEntitlement? = null,
    val campaignReceipts: List<CampaignReceipt> = emptyList(),
    val redeemingCampaign: Boolean = false,
)

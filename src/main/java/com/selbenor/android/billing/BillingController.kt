/*
 * Runs the billing and account jobs of the screens: the catalog, orders paid through WeChat, order
 * history, sign-in by email code, Apple or Google, logout, account codes, campaign codes and the
 * verified entitlement. Jobs run on the main thread's scope, set busy while they run and leave a
 * failure's text in the state's message; a refused session (401) signs out on this device.
 */
package com.selbenor.android.billing

import android.app.Application
import android.content.IntentSender
import android.net.Uri
import com.selbenor.android.BuildConfig
import com.selbenor.android.platform.ProExpiryReminder
import com.selbenor.android.ui.googleIdToken
import java.net.URLEncoder
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The controller keeps the session in memory and in the store, and publishes one state flow. Most
 * public actions run through job, which sets busy and turns a failure into the state's message.
 * Order history and campaign redemption report errors to their caller instead. Many async steps
 * compare the session by identity with the one they started with, so a reply that arrives after
 * logout or a new sign-in is dropped rather than written onto another account.
 */
class BillingController(val app: Application) {
    /** For the paths below the production base, such as /v1/billing/orders. */
    internal val api = BillingApi(BuildConfig.BILLING_BASE_URL)

    /** The base's host alone, for the paths that already start with /api/production. */
    internal val authApi = BillingApi(BillingCodec.endpoint(BuildConfig.BILLING_BASE_URL).resolve("/").toString())
    internal val store = BillingStore(app)
    /**
     * Read once at construction. The store returns null for a stored session whose expiresAt has
     * passed, so such a session starts signed out.
     */
    internal var session: BillingSession? = store.session()
    /**
     * The first state takes email and sessionAccountId from the stored session, but accountId
     * stays null until the server confirms the session.
     */
    internal val mutable = MutableStateFlow(accountState(session, BillingState()))
    val state: StateFlow<BillingState> = mutable.asStateFlow()
    private val scope = MainScope()
    /**
     * Holds the challenge id of the current email-code attempt. Both startSession and endSession
     * clear it, so a code is only checked against the latest send or hosted challenge.
     */
    private var emailChallenge: String? = null

    /** True while the verified entitlement allows Pro now. */
    val proEnabled: Boolean
        get() = state.value.entitlement?.allows(Instant.now()) == true

    /**
     * Keeps busy, message and the catalog from the base state. With a session it fills email, id,
     * login method and that account's stored receipts; with null every account field is reset.
     * Both cases clear accountId, entitlement, appleBound and the open order, so only
     * refreshVerifiedEntitlement fills those again.
     */
    private fun accountState(signed: BillingSession?, base: BillingState) = base.copy(
        email = signed?.email,
        sessionAccountId = signed?.accountId,
        accountId = null,
        loginMethod = signed?.let { store.loginMethod() },
        platformAccount = null,
        appleBound = false,
        order = null,
        entitlement = null,
        campaignReceipts = signed?.let { store.campaignReceipts(it.accountId) }.orEmpty(),
    )

    private fun job(block: suspend () -> Unit) {
        scope.launch {
            mutable.update { it.copy(busy = true, message = null) }
            try {
                block()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                fail(error)
            } finally {
                mutable.update { it.copy(busy = false) }
            }
        }
    }

    private fun fail(error: Exception) {
        // A 401 ends the session before the message is written. accountState leaves message
        // untouched, so the text survives the reset. Any error that is not a BillingFailure shows
        // the generic network text.
        if (error is BillingFailure && error.httpStatus == 401) endSession()
        mutable.update { it.copy(message = (error as? BillingFailure)?.messageKey ?: "网络或服务异常，请稍后重试") }
    }

    /**
     * Inside a job, the thrown failure becomes the state's message asking the user to sign in.
     */
    private fun signedIn(): BillingSession = session ?: throw BillingFailure("请先登录牙记账号")

    /**
     * The stored copy is removed first, so a crash partway through still leaves the device signed
     * out at the next start.
     */
    private fun endSession() {
        store.clearSession()
        session = null
        emailChallenge = null
        ProExpiryReminder.clear(app)
        mutable.update { accountState(null, it) }
    }

    /**
     * The session is saved and shown before the entitlement is fetched. If that fetch fails, the
     * user stays signed in and the job shows the failure.
     */
    private suspend fun startSession(signed: BillingSession, method: String) {
        store.saveSession(signed, method)
        session = signed
        emailChallenge = null
        mutable.update { accountState(signed, it).copy(loginResult = true) }
        refreshVerifiedEntitlement(signed)
    }

    /** Drops a session that expired while the app was away, then refreshes. */
    fun resume() {
        // This happens when memory still holds a session but its expiresAt has passed since it was
        // loaded, because the store then returns null.
        if (session != null && store.session() == null) {
            endSession()
            mutable.update { it.copy(message = "登录已过期，请重新登录") }
        }
        refresh()
    }

    /** Re-checks the session every minute while it runs; only a refused session is reported. */
    suspend fun monitorAndroidSession() {
        while (true) {
            // The delay comes first, so the first check runs a minute after start. Minutes with no
            // session are skipped, and the loop ends only when the caller's coroutine is
            // cancelled.
            delay(60_000)
            val current = session ?: continue
            try {
                refreshVerifiedEntitlement(current)
            } catch (error: CancellationException) {
                throw error
            } catch (error: BillingFailure) {
                // Only a 401 for the session that is still current goes to fail, which ends it. A
                // 401 for a session replaced meanwhile is ignored, as are network and other
                // errors, so background checks show no messages.
                if (error.httpStatus == 401 && session === current) fail(error)
            } catch (_: Exception) {
            }
        }
    }

    fun clearMessage() {
        mutable.update { it.copy(message = null) }
    }

    /**
     * The steps run in order and the job stops at the first exception. A failed entitlement check
     * therefore skips the catalog and the order check.
     */
    fun refresh() = job {
        session?.let { refreshVerifiedEntitlement(it) }
        loadCatalog()
        state.value.order?.let { settle(checkOrder(it)) }
    }

    fun refreshCatalog() = job { loadCatalog() }

    private suspend fun loadCatalog() {
        // Sent without a token, so the catalog loads while signed out too.
        val catalog = BillingCodec.catalog(api.request("/v1/billing/catalog"), BuildConfig.WECHAT_APP_ID)
        mutable.update { it.copy(catalog = catalog, configured = catalog.enabled) }
    }

    /** Places an order for the product and hands its payment to WeChat; the order stays open until paid. */
    fun buy(product: ProProduct) = job {
        val buyer = signedIn()
        val catalog = state.value.catalog ?: throw BillingFailure("支付暂时不可用")
        val reply = api.request("/v1/billing/orders", "POST", JSONObject().put("productId", product.id), buyer.token, UUID.randomUUID().toString())
        val order = BillingCodec.order(reply, buyer, product)
        // If the session changed while the order was being placed, the order is neither shown nor
        // paid.
        if (session !== buyer) return@job
        mutable.update { it.copy(order = order) }
        // A missing payment fails after the order is already in state. The pending order stays, so
        // it can still be refreshed or cancelled.
        WeChatWallet.launch(app, order.payment ?: throw BillingFailure("暂时无法调起微信支付"), catalog.merchantId)
    }

    private suspend fun checkOrder(order: BillingOrder): BillingOrder {
        val owner = signedIn()
        return BillingCodec.order(api.request("/v1/billing/orders/${order.id}", token = owner.token), owner, null, order.id)
    }

    /** Keeps a pending order open; a paid one refreshes the entitlement, a closed one is dropped. */
    private suspend fun settle(order: BillingOrder) {
        // Only a PENDING order stays in state. For example, a PAID reply clears the order and then
        // refreshes the entitlement; any other status just clears it.
        mutable.update { it.copy(order = order.takeIf { order.status == OrderStatus.PENDING }) }
        if (order.status == OrderStatus.PAID) refreshVerifiedEntitlement(signedIn())
    }

    fun refreshOrder() = job { state.value.order?.let { settle(checkOrder(it)) } }

    fun cancelOrder() = job {
        val order = state.value.order ?: return@job
        val owner = signedIn()
        settle(BillingCodec.order(api.request("/v1/billing/orders/${order.id}/cancel", "POST", token = owner.token), owner, null, order.id))
    }

    fun restore() = job {
        refreshVerifiedEntitlement(signedIn())
        // proEnabled reads the state that the refresh just wrote, so the message reflects the new
        // entitlement.
        mutable.update { it.copy(message = if (proEnabled) "已恢复 Pro" else "未找到可恢复的购买") }
    }

    /**
     * Runs in the caller's coroutine rather than through job, so busy and message are untouched
     * and failures reach the caller. A null cursor asks for the first page with no query string.
     */
    suspend fun orderHistory(cursor: String?): OrderHistoryPage {
        val owner = signedIn()
        val query = cursor?.let { "?cursor=" + URLEncoder.encode(it, "UTF-8") }.orEmpty()
        return try {
            BillingCodec.orderHistory(api.request("/v1/billing/orders$query", token = owner.token))
        } catch (error: BillingFailure) {
            if (error.httpStatus == 401 && session === owner) endSession()
            throw error
        }
    }

    /**
     * If the reply lacks challenge_id, getString throws and the job shows the generic message.
     * sent runs only after a challenge is stored.
     */
    fun sendProductionEmailCode(email: String, captcha: String, sent: () -> Unit) = job {
        val body = JSONObject().put("email", email.trim()).put("captcha_verify_param", captcha)
        emailChallenge = authApi.request("/api/production/auth/email/send", "POST", body).getString("challenge_id")
        mutable.update { it.copy(message = "验证码已发送，请查收邮箱", loginResult = null) }
        sent()
    }

    /** Takes the challenge that the hosted email page already sent a code for. */
    fun acceptHostedEmailChallenge(email: String, challenge: String) {
        emailChallenge = challenge
        mutable.update { it.copy(loginResult = null) }
    }

    fun loginWithEmailCode(email: String, code: String) = job {
        mutable.update { it.copy(loginResult = null) }
        // Any failure, including a missing challenge, sets loginResult to false and is then
        // rethrown so the job also shows its message.
        val signed = try {
            verifyLoginEmail(emailChallenge ?: throw BillingFailure("验证码无效或已过期"), code, this, email)
        } catch (error: Exception) {
            mutable.update { it.copy(loginResult = false) }
            throw error
        }
        startSession(signed, "email")
    }

    /** Opens Apple's page through the caller and waits until the server completes the sign-in. */
    fun signInWithApple(open: (Uri) -> Unit) = job {
        val prefix = "/api/production/android/auth/apple"
        val start = authApi.request("$prefix/start", "POST", JSONObject().put("installation_id", store.installationId()))
        // The caller opens the page, then the job waits on the receipt returned by start.
        open(Uri.parse(start.getString("url")))
        startSession(pollAppleSignIn(this, prefix, start.getString("receipt")), "apple")
    }

    /**
     * Credential Manager shows Google's picker itself, so launch is not needed; a cancelled picker
     * ends the job quietly.
     */
    @Suppress("UNUSED_PARAMETER")
    fun signInWithGoogle(launch: (IntentSender) -> Unit) = job {
        // 24 random bytes give 32 URL-safe characters without padding. The same nonce goes to the
        // picker and to the server.
        val nonce = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(24).also(SecureRandom()::nextBytes))
        // A null token ends the job with no message; the finally block in job still clears busy.
        val idToken = googleIdToken(app, nonce) ?: return@job
        val body = JSONObject().put("id_token", idToken).put("nonce", nonce).put("installation_id", store.installationId())
        val data = authApi.request("/api/production/android/auth/google/verify", "POST", body)
        val ttl = data.getLong("expires_in")
        // The lifetime must be between 1 and 2,592,000 seconds (30 days); otherwise require throws
        // and the job shows the generic message.
        require(ttl in 1..2_592_000)
        val signed = BillingCodec.session(
            JSONObject().put("accountId", data.getString("account_id")).put("email", data.getString("email"))
                .put("accessToken", data.getString("access_token")),
        ).copy(expiresAt = Instant.now().epochSecond + ttl)
        startSession(signed, "google")
    }

    fun logout() = job {
        val old = session ?: return@job
        // If the server call throws, the local session stays and the failure is shown. The
        // identity check keeps a sign-in made meanwhile.
        deleteSession(this, old)
        if (session === old) endSession()
    }

    fun requestAccountCode(operation: String, captcha: String, newEmail: String, currentId: String?, sent: (String, Int) -> Unit) = job {
        requestAccountCode(operation, captcha, newEmail, currentId.orEmpty(), this, signedIn(), sent)
    }

    fun verifyAccountCode(operation: String, challengeId: String, code: String, currentId: String?, newEmail: String, failed: () -> Unit, verified: () -> Unit) = job {
        try {
            // failed runs before the rethrow, and the job then shows the message as well.
            applyVerifiedAccountCode(operation, currentId.orEmpty(), challengeId, code, this, signedIn(), newEmail, verified)
        } catch (error: Exception) {
            failed()
            throw error
        }
    }

    /** Signs out locally after the server deleted the account. */
    fun clearDeletedAccount(deleted: BillingSession) {
        // The message is set even when another session has already replaced the deleted one.
        if (session === deleted) endSession()
        mutable.update { it.copy(message = "牙记账号已注销") }
    }

    fun redeemCampaignCode(code: String, onSuccess: (CampaignRedemption) -> Unit, onError: (String) -> Unit, onRefreshError: () -> Unit) {
        // With no session, onError runs at once and no coroutine starts.
        val redeemer = session ?: return onError("请先登录牙记账号")
        // When isRedeemIdle returns false, nothing happens and no callback runs.
        if (!isRedeemIdle(state.value, this, redeemer)) return
        scope.launch {
            mutable.update { it.copy(busy = true, redeemingCampaign = true, message = null) }
            try {
                redeemCampaign(code.trim(), redeemer, this@BillingController, onSuccess, onRefreshError)
            } catch (error: BillingFailure) {
                if (error.httpStatus == 401 && session === redeemer) endSession()
                // The error text goes to the caller rather than to the state's message.
                onError(error.messageKey)
            } finally {
                mutable.update { it.copy(busy = false, redeemingCampaign = false) }
            }
        }
    }

    fun refreshCampaignEntitlement(done: (Boolean) -> Unit) = job {
        try {
            refreshVerifiedEntitlement(signedIn())
        } catch (error: Exception) {
            done(false)
            throw error
        }
        // done(true) runs only when the refresh returned without throwing.
        done(true)
    }

    /** Asks the server for the account's entitlement, from Android purchases or else from Apple's. */
    internal suspend fun refreshVerifiedEntitlement(checked: BillingSession) {
        // A single instant is used so both parsers judge expiry at the same moment.
        val now = Instant.now()
        val android = BillingCodec.entitlement(authApi.request("/api/production/android/entitlement", token = checked.token), checked.accountId, now)
        // Both requests always run, because the second reply also supplies bound. Its entitlement
        // is used only when the first one parses to null.
        val apple = authApi.request("/api/production/android/apple/entitlement", token = checked.token)
        val entitlement = android ?: BillingCodec.appleEntitlement(apple, checked.accountId, now)
        // A reply for a session that has since been replaced changes neither the state nor the
        // reminder.
        if (session !== checked) return
        mutable.update { it.copy(accountId = checked.accountId, entitlement = entitlement, appleBound = apple.getBoolean("bound")) }
        // A null entitlement passes a null expiry.
        ProExpiryReminder.update(app, checked.accountId, entitlement?.expiresAt)
    }
}

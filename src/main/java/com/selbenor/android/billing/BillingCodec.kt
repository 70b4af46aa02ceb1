/*
 * Parses and checks the JSON replies of a billing service into the app's session, catalog,
 * entitlement, order and order-history models, and checks WeChat payment parameters before use.
 * Each function reads one reply and returns a model, or throws when the data breaks a rule. Failed
 * `require` checks throw IllegalArgumentException, and missing or mistyped fields throw
 * JSONException from org.json. `session` supplies the account id and `catalog` supplies the
 * product that `order` later checks against. The functions keep no state between calls.
 */
package com.selbenor.android.billing

import java.net.URI
import java.time.Instant
import kotlin.math.abs
import org.json.JSONObject

internal object BillingCodec {
    /**
     * Only an absolute https URI with a non-blank host and no user info, query or fragment passes.
     * For example, a URI with a `?x=1` suffix is rejected just like an http one.
     */
    fun endpoint(base: String): URI = URI(base).takeIf {
        it.scheme == "https" && !it.host.isNullOrBlank() && it.userInfo == null && it.query == null && it.fragment == null
    } ?: throw IllegalArgumentException("HTTPS billing endpoint required")

    fun session(j: JSONObject) = BillingSession(
        j.getString("accountId"),
        j.getString("email"),
        j.getString("accessToken"),
    ).also {
        // The token must be 20 to 4096 characters with no whitespace, and the email only has to
        // contain an '@'.
        require(
            it.accountId.matches(Regex("[A-Za-z0-9_-]{1,128}")) &&
                '@' in it.email &&
                it.token.length in 20..4096 &&
                it.token.none(Char::isWhitespace),
        )
    }

    fun catalog(j: JSONObject, expectedAppId: String): BillingCatalog {
        require(j.getString("appId") == expectedAppId)
        val merchant = j.getString("merchantId")
        require(merchant.matches(Regex("[0-9]{6,32}")))
        val array = j.getJSONArray("products")
        // The catalog can hold at most three products, and the kind check below allows three
        // kinds.
        require(array.length() <= 3)
        val products = buildList {
            for (index in 0 until array.length()) {
                val item = array.getJSONObject(index)
                val product = ProProduct(
                    item.getString("id"),
                    item.getString("kind"),
                    item.money(),
                )
                require(product.id.matches(Regex("[A-Za-z0-9_-]{1,64}")))
                require(product.kind in setOf("MONTH", "YEAR", "LIFETIME") && product.amountFen in 1..10_000_000)
                // Only one-time CNY products pass, so any product marked autoRenew makes the whole
                // catalog fail.
                require(item.getString("currency") == "CNY" && !item.getBoolean("autoRenew"))
                add(product)
            }
        }
        require(products.map { it.id }.distinct().size == products.size)
        // Requiring distinct kinds means the catalog has at most one product per kind, for example
        // one MONTH, one YEAR and one LIFETIME.
        require(products.map { it.kind }.distinct().size == products.size)
        return BillingCatalog(j.getBoolean("paymentsEnabled"), merchant, products)
    }

    /**
     * Returns null for an inactive entitlement. A reply marked active but not lifetime whose
     * expiresAt is at or before now throws instead of returning null.
     */
    fun entitlement(j: JSONObject, accountId: String, now: Instant): ProEntitlement? {
        require(j.getString("accountId") == accountId)
        if (!j.getBoolean("active")) return null
        val lifetime = j.getBoolean("lifetime")
        val expires = if (lifetime) null else Instant.parse(j.getString("expiresAt"))
        require(lifetime || expires?.isAfter(now) == true)
        return ProEntitlement(accountId, lifetime, expires, now)
    }

    // A lifetime purchase wins outright; otherwise the latest unexpired subscription is used.
    fun appleEntitlement(j: JSONObject, accountId: String, now: Instant): ProEntitlement? {
        // Any environment other than "Production", or an account that is not bound, yields no
        // entitlement rather than an error.
        if (j.getString("environment") != "Production" || !j.getBoolean("bound")) return null
        val array = j.getJSONArray("purchases")
        var latestSubscription: Instant? = null
        repeat(array.length()) { index ->
            val item = array.getJSONObject(index)
            if (item.getString("last_verified_state") != "active") return@repeat
            when (item.getString("product_id")) {
                "yaji.pro.lifetime" -> if (item.has("access_until") && item.isNull("access_until")) {
                    return ProEntitlement(accountId, true, null, now, 30L)
                }
                "yaji.pro.weekly", "yaji.pro.monthly", "yaji.pro.yearly" -> {
                    // A missing access_until becomes 0, which never passes the later-than-now
                    // test, so such a subscription is ignored.
                    val end = item.optLong("access_until", 0)
                    // With now at 1000 seconds and active subscriptions ending at 1200 and 1500,
                    // the loop keeps 1500. An end of 900 is skipped as already past.
                    if (end > now.epochSecond && (latestSubscription == null || end > latestSubscription!!.epochSecond)) {
                        latestSubscription = Instant.ofEpochSecond(end)
                    }
                }
            }
        }
        return latestSubscription?.let { ProEntitlement(accountId, false, it, now, 30L) }
    }

    fun order(
        j: JSONObject,
        session: BillingSession,
        product: ProProduct?,
        expectedId: String? = null,
    ): BillingOrder {
        // Fields are read before any checks run, so a missing field or an unknown status name
        // throws before the ownership checks. OrderStatus.valueOf throws IllegalArgumentException
        // for an unknown name.
        val item = BillingOrder(
            j.getString("orderId"),
            j.getString("accountId"),
            j.getString("productId"),
            j.money(),
            OrderStatus.valueOf(j.getString("status")),
            j.optJSONObject("wechat")?.let {
                WeChatParameters(
                    it.getString("appId"),
                    it.getString("merchantId"),
                    it.getString("prepayId"),
                    it.getString("nonceStr"),
                    it.getString("timeStamp"),
                    it.getString("paySign"),
                )
            },
        )
        require(item.id.matches(Regex("[A-Za-z0-9_-]{1,64}")) && item.accountId == session.accountId)
        // When the caller passes an expected id, such as the id of an order it is polling, the
        // reply must refer to that same order.
        expectedId?.let { require(item.id == it) }
        require(item.amountFen > 0 && j.getString("currency") == "CNY")
        // When a product is given, the order must match both its id and its price in fen. This
        // stops a reply from swapping in another product or amount.
        product?.let { require(item.productId == it.id && item.amountFen == it.amountFen) }
        return item
    }

    fun orderHistory(j: JSONObject): OrderHistoryPage {
        val array = j.getJSONArray("items")
        require(array.length() <= 50)
        val items = buildList {
            for (index in 0 until array.length()) {
                val item = array.getJSONObject(index)
                // Kind and status are uppercased, so "month" and "MONTH" read the same. Only the
                // currency is checked here.
                add(OrderHistoryItem(
                    orderId = item.getString("orderId"),
                    productId = item.getString("productId"),
                    productKind = item.getString("productKind").uppercase(),
                    amountFen = item.money(),
                    currency = item.getString("currency").also { require(it == "CNY") },
                    status = item.getString("status").uppercase(),
                    createdAt = Instant.parse(item.getString("createdAt")),
                    paidAt = item.nullableString("paidAt")?.let(Instant::parse),
                    transactionId = item.nullableString("transactionId"),
                    refundPending = item.getBoolean("refundPending"),
                    appVersion = item.nullableString("appVersion"),
                    buildNumber = if (item.isNull("buildNumber")) null else item.getInt("buildNumber"),
                    channel = item.nullableString("channel"),
                ))
            }
        }.distinctBy { it.orderId }
        return OrderHistoryPage(items, j.nullableString("nextCursor"))
    }

    private fun JSONObject.nullableString(name: String): String? =
        if (isNull(name)) null else getString(name).takeIf(String::isNotBlank)

    fun validatePayment(p: WeChatParameters, appId: String, merchantId: String, now: Instant) {
        require(p.appId == appId && p.merchantId == merchantId)
        require(
            p.prepayId.isNotBlank() && p.prepayId.length <= 64 &&
                p.nonce.length in 1..32 && p.timestamp.matches(Regex("[0-9]{10}")) &&
                abs(p.timestamp.toLong() - now.epochSecond) < 300 &&
                p.signature.length in 40..512,
        )
    }

    // Amount must be an integral JSON number (Int or Long) within 1..10,000,000 fen.
    private fun JSONObject.money(): Int {
        val value = get("amountFen")
        // A fractional value such as 12.5 is rejected even though it is a Number. Fen amounts must
        // be integers.
        require(value is Int || value is Long)
        val amount = (value as Number).toLong()
        require(amount in 1..10_000_000)
        // The range check above guarantees the value fits in an Int, so this conversion cannot
        // overflow.
        return amount.toInt()
    }
}

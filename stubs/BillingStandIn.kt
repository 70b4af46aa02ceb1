/*
 * Stand-in for the billing and account backend (not the real service): one small HTTPS server on
 * this machine, started by the tests, for auth.billing.example. It keeps accounts, email-code
 * challenges, Android sessions, the catalog, orders, order history and campaign codes in memory
 * and answers the endpoints that BillingApi and BillingCodec build and parse. Nothing is ever paid:
 * orders stay PENDING until cancelled, and only campaign codes that a test adds grant Pro. Its
 * certificate is made by keytool when it starts, and it makes this JVM trust that certificate;
 * the JVM's hosts file (-Djdk.net.hosts.file, see pom.xml) maps the host names to 127.0.0.1.
 * For apphost.example it also serves the release manifest that the update check reads, as the test
 * sets it in releaseManifest.
 */
package com.selbenor.android.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.util.UUID
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONArray
import org.json.JSONObject

class BillingStandIn private constructor(private val server: HttpsServer) {
    private class Fail(val status: Int, val detail: String? = null) : Exception()
    private class Account(val id: String, var email: String) {
        var token: String? = null
        var lifetime = false
        var until: Instant? = null
    }
    private class Challenge(val id: String, val email: String, val code: String, val purpose: String, val accountId: String?) {
        val expires: Instant = Instant.now().plusSeconds(300)
        var verified = false
    }
    private class Order(val id: String, val account: Account, val product: JSONObject, val key: String?) {
        val createdAt: Instant = Instant.now()
        var status = "PENDING"
    }
    private class Campaign(val reward: String, val startsAt: Instant, val endsAt: Instant, val testOnly: Boolean) {
        var redeemedBy: Account? = null
        val grantId = "grant-" + UUID.randomUUID()
    }

    private val random = SecureRandom()
    private val accounts = mutableListOf<Account>()
    private val challenges = mutableMapOf<String, Challenge>()
    private val orders = mutableListOf<Order>()
    private val campaigns = mutableMapOf<String, Campaign>()
    private val appleReceipts = mutableMapOf<String, String?>()

    /** The last code mailed to each address: the tests read their "mail" here. */
    val mailbox = mutableMapOf<String, String>()

    /** The body of apphost.example/downloads/android-latest.json, as a test sets it; null answers 404. */
    @Volatile var releaseManifest: String? = null

    /** Orders per history page. */
    @Volatile var pageSize = 20

    private val merchantId = "1900000109"
    private val products = listOf(
        JSONObject().put("id", "pro_month").put("kind", "MONTH").put("amountFen", 1200),
        JSONObject().put("id", "pro_year").put("kind", "YEAR").put("amountFen", 6800),
        JSONObject().put("id", "pro_lifetime").put("kind", "LIFETIME").put("amountFen", 12800),
    )

    /** Only tests add campaign codes, so only they can lead to a grant. */
    @Synchronized
    fun addCampaignCode(code: String, reward: String, startsAt: Instant, endsAt: Instant, testOnly: Boolean = true) {
        campaigns[code.uppercase()] = Campaign(reward, startsAt, endsAt, testOnly)
    }

    fun stop() = server.stop(0)

    private fun token() = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private fun sixDigits() = "%06d".format(random.nextInt(1_000_000))

    private fun mail(email: String, purpose: String, accountId: String?): Challenge {
        val challenge = Challenge(UUID.randomUUID().toString(), email, sixDigits(), purpose, accountId)
        challenges[challenge.id] = challenge
        mailbox[email] = challenge.code
        return challenge
    }

    private fun checkCode(id: String, code: String, purpose: String): Challenge {
        val challenge = challenges[id]?.takeIf { it.purpose == purpose && it.expires.isAfter(Instant.now()) } ?: throw Fail(400)
        if (challenge.code != code) throw Fail(400)
        return challenge
    }

    private fun signIn(account: Account): JSONObject {
        // One Android session per account: signing in here ends the one on the other device.
        account.token = token()
        return JSONObject().put("account_id", account.id).put("access_token", account.token).put("expires_in", 2_592_000)
    }

    private fun accountFor(email: String) = accounts.firstOrNull { it.email == email }
        ?: Account("acct_" + token().take(16), email).also(accounts::add)

    private fun entitlement(account: Account): JSONObject {
        val active = account.lifetime || account.until?.isAfter(Instant.now()) == true
        return JSONObject().put("accountId", account.id).put("active", active).put("lifetime", account.lifetime)
            .put("expiresAt", if (active && !account.lifetime) account.until.toString() else JSONObject.NULL)
    }

    private fun orderJson(order: Order): JSONObject {
        val json = JSONObject().put("orderId", order.id).put("accountId", order.account.id)
            .put("productId", order.product.getString("id")).put("amountFen", order.product.getInt("amountFen"))
            .put("currency", "CNY").put("status", order.status)
        // The WeChat fields are only shaped like WeChat Pay's. prepayId is "wx" plus the last 20
        // characters of the order id, and nonceStr is 32 random hex characters. paySign is two
        // random tokens, 96 hex characters, rather than a signature over appId, timeStamp,
        // nonceStr and the prepay package. WeChat Pay issues the prepay id itself and checks that
        // signature.
        if (order.status == "PENDING") json.put("wechat", JSONObject().put("appId", "YOUR_WECHAT_APP_ID").put("merchantId", merchantId)
            .put("prepayId", "wx" + order.id.takeLast(20)).put("nonceStr", token().take(32))
            .put("timeStamp", Instant.now().epochSecond.toString()).put("paySign", token() + token()))
        return json
    }

    @Synchronized
    private fun answer(method: String, path: String, query: Map<String, String>, bearer: String?, key: String?, body: JSONObject): JSONObject? {
        val account by lazy { accounts.firstOrNull { bearer != null && it.token == bearer } ?: throw Fail(401) }
        val api = "/api/production"
        return when {
            method == "GET" && path == "$api/v1/billing/catalog" -> JSONObject().put("appId", "YOUR_WECHAT_APP_ID")
                .put("merchantId", merchantId).put("paymentsEnabled", true)
                .put("products", JSONArray(products.map { JSONObject(it.toString()).put("currency", "CNY").put("autoRenew", false) }))
            method == "POST" && path == "$api/auth/email/send" -> {
                if (body.optString("captcha_verify_param").isBlank()) throw Fail(403)
                val email = body.optString("email").trim().lowercase()
                if (!email.matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))) throw Fail(422)
                JSONObject().put("challenge_id", mail(email, "login", null).id).put("retry_after", 60)
            }
            method == "POST" && path == "$api/android/auth/email/verify" -> {
                val challenge = checkCode(body.getString("challenge_id"), body.getString("code"), "login")
                challenges.remove(challenge.id)
                signIn(accountFor(challenge.email))
            }
            method == "POST" && path == "$api/android/auth/apple/start" -> {
                val receipt = token()
                appleReceipts[receipt] = null
                JSONObject().put("url", "https://auth.billing.example/apple/authorize?receipt=$receipt").put("receipt", receipt)
            }
            // Stands in for Apple's page: opening it approves the sign-in for a relay address.
            method == "GET" && path == "/apple/authorize" && query["receipt"] in appleReceipts -> {
                // Each receipt yields a fresh address: "apple-" plus the receipt's first 8 hex
                // characters. So every Apple sign-in through this stub creates a new account in
                // accountFor. Apple's private relay instead gives the same user the same address
                // for the same app, so a repeat sign-in finds the old account.
                appleReceipts[query.getValue("receipt")] = "apple-${query.getValue("receipt").take(8)}@relay.example"
                JSONObject().put("status", "approved")
            }
            method == "POST" && path == "$api/android/auth/apple/complete" -> {
                val receipt = body.getString("receipt")
                if (receipt !in appleReceipts) throw Fail(410)
                val email = appleReceipts[receipt] ?: return JSONObject().put("status", "pending")
                appleReceipts.remove(receipt)
                val account = accountFor(email)
                signIn(account).put("status", "complete").put("email_hint", email)
            }
            // Google's tokens cannot be checked here.
            path == "$api/android/auth/google/verify" -> throw Fail(503)
            method == "DELETE" && path == "$api/v1/auth/session" -> { account.token = null; null }
            method == "GET" && path == "$api/android/entitlement" -> entitlement(account)
            method == "GET" && path == "$api/android/apple/entitlement" ->
                JSONObject().put("environment", "Production").put("bound", false).put("purchases", JSONArray())
            method == "POST" && path == "$api/v1/billing/orders" -> {
                orders.firstOrNull { it.account === account && key != null && it.key == key }?.let { return orderJson(it) }
                val product = products.firstOrNull { it.getString("id") == body.optString("productId") } ?: throw Fail(422)
                if (account.lifetime) throw Fail(409, "永久会员无需重复购买")
                if (orders.any { it.account === account && it.status == "PENDING" }) throw Fail(409, "请先处理待付款订单")
                orderJson(Order("ord_" + token().take(24), account, product, key).also(orders::add))
            }
            method == "GET" && path == "$api/v1/billing/orders" -> {
                val own = orders.filter { it.account === account }.reversed()
                val start = query["cursor"]?.let { cursor -> own.indexOfFirst { it.id == cursor } + 1 } ?: 0
                val page = own.drop(start).take(pageSize)
                JSONObject().put("items", JSONArray(page.map {
                    JSONObject().put("orderId", it.id).put("productId", it.product.getString("id"))
                        .put("productKind", it.product.getString("kind")).put("amountFen", it.product.getInt("amountFen"))
                        .put("currency", "CNY").put("status", it.status).put("createdAt", it.createdAt.toString())
                        .put("paidAt", JSONObject.NULL).put("transactionId", JSONObject.NULL).put("refundPending", false)
                        .put("appVersion", JSONObject.NULL).put("buildNumber", JSONObject.NULL).put("channel", JSONObject.NULL)
                })).put("nextCursor", if (start + page.size < own.size) page.last().id else JSONObject.NULL)
            }
            path.startsWith("$api/v1/billing/orders/") -> {
                val parts = path.removePrefix("$api/v1/billing/orders/").split('/')
                val order = orders.firstOrNull { it.id == parts[0] && it.account === account } ?: throw Fail(404)
                when {
                    method == "GET" && parts.size == 1 -> orderJson(order)
                    method == "POST" && parts.getOrNull(1) == "cancel" && parts.size == 2 -> {
                        if (order.status == "PENDING") order.status = "CLOSED"
                        orderJson(order)
                    }
                    else -> throw Fail(404)
                }
            }
            method == "POST" && path == "$api/android/rewards/redeem" -> redeem(account, body.optString("code").trim())
            method == "POST" && path == "$api/android/account/delete/email/send" -> {
                if (body.optString("captcha_verify_param").isBlank()) throw Fail(403)
                JSONObject().put("challenge_id", mail(account.email, "delete", account.id).id).put("retry_after", 60)
            }
            method == "POST" && path == "$api/android/account/delete/email/verify" -> {
                val challenge = checkCode(body.getString("challenge_id"), body.getString("code"), "delete")
                if (challenge.accountId != account.id) throw Fail(409)
                accounts.remove(account)
                null
            }
            method == "POST" && path == "$api/android/email/change/send" -> {
                if (body.optString("captcha_verify_param").isBlank()) throw Fail(403)
                val challenge = if (body.getString("step") == "new") {
                    val current = challenges[body.optString("current_challenge_id")]
                    if (current?.verified != true || current.accountId != account.id) throw Fail(410)
                    val email = body.getString("email").trim().lowercase()
                    if (accounts.any { it.email == email }) throw Fail(409)
                    mail(email, "new", account.id)
                } else mail(account.email, "current", account.id)
                JSONObject().put("challenge_id", challenge.id).put("retry_after", 60)
            }
            method == "POST" && path == "$api/android/email/change/verify" -> {
                if (body.has("new_challenge_id")) {
                    val current = challenges[body.getString("current_challenge_id")]
                    if (current?.verified != true || current.accountId != account.id) throw Fail(410)
                    val next = checkCode(body.getString("new_challenge_id"), body.getString("new_code"), "new")
                    if (next.accountId != account.id) throw Fail(409)
                    account.email = next.email
                    challenges.remove(current.id); challenges.remove(next.id)
                } else checkCode(body.getString("challenge_id"), body.getString("code"), "current").verified = true
                null
            }
            else -> throw Fail(404)
        }
    }

    private fun redeem(account: Account, code: String): JSONObject {
        if (!code.matches(Regex("[A-Za-z0-9-]{1,64}"))) throw Fail(422)
        val campaign = campaigns[code.uppercase()] ?: throw Fail(400, "INVALID_REWARD_CODE")
        val now = Instant.now()
        if (now.isBefore(campaign.startsAt)) throw Fail(400, "REWARD_NOT_STARTED")
        if (!now.isBefore(campaign.endsAt)) throw Fail(400, "REWARD_CODE_EXPIRED")
        val owner = campaign.redeemedBy
        if (owner != null && owner !== account) throw Fail(409, "REWARD_CODE_USED")
        if (owner == null) {
            campaign.redeemedBy = account
            // The reward runs from now and keeps a longer entitlement that the account already has.
            if (campaign.reward == "LIFETIME") account.lifetime = true
            else {
                val end = now.plus(Duration.ofDays(if (campaign.reward == "YEAR") 365 else 30))
                account.until = listOfNotNull(account.until, end).max()
            }
        }
        return JSONObject().put("grantId", campaign.grantId).put("reward", campaign.reward).put("testOnly", campaign.testOnly)
            .put("alreadyRedeemed", owner != null).put("entitlement", entitlement(account))
    }

    private fun handle(exchange: HttpExchange) {
        exchange.use {
            if (exchange.requestHeaders.getFirst("Host")?.substringBefore(':') == "apphost.example") {
                val manifest = releaseManifest?.takeIf { exchange.requestURI.path == "/downloads/android-latest.json" }?.toByteArray()
                exchange.sendResponseHeaders(if (manifest == null) 404 else 200, manifest?.size?.toLong() ?: -1)
                manifest?.let { exchange.responseBody.write(it) }
                return
            }
            val (status, reply) = try {
                val uri = exchange.requestURI
                val query = uri.rawQuery.orEmpty().split('&').filter { '=' in it }
                    .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
                val text = exchange.requestBody.readBytes().decodeToString()
                val reply = answer(
                    exchange.requestMethod, uri.path, query,
                    exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer "),
                    exchange.requestHeaders.getFirst("Idempotency-Key"),
                    if (text.isBlank()) JSONObject() else JSONObject(text),
                )
                if (reply == null) 204 to null else 200 to reply
            } catch (fail: Fail) {
                fail.status to JSONObject().put("detail", fail.detail ?: JSONObject.NULL)
            } catch (_: Exception) {
                400 to JSONObject().put("detail", "bad request")
            }
            val bytes = reply?.toString()?.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(status, bytes?.size?.toLong() ?: -1)
            bytes?.let { exchange.responseBody.write(it) }
        }
    }

    companion object {
        private const val PASSWORD = "stand-in"

        /** Makes a key and certificate with keytool, serves on port 443 of this machine and trusts it in this JVM. */
        fun start(): BillingStandIn {
            val store = File.createTempFile("stand-in", ".p12").apply { delete(); deleteOnExit() }
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val made = ProcessBuilder(
                keytool, "-genkeypair", "-keystore", store.path, "-storetype", "PKCS12", "-storepass", PASSWORD,
                "-alias", "stand-in", "-keyalg", "EC", "-validity", "2", "-dname", "CN=auth.billing.example",
                "-ext", "SAN=dns:auth.billing.example,dns:apphost.example",
            ).redirectErrorStream(true).start()
            check(made.waitFor() == 0) { made.inputStream.readBytes().decodeToString() }
            val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, PASSWORD.toCharArray()) } }
            val trusted = KeyStore.getInstance("PKCS12").apply {
                load(null, null)
                setCertificateEntry("stand-in", keys.getCertificate("stand-in"))
            }
            // The JDK's own TLS on both ends; making an engine here sets up its TLS classes before a
            // test's sandbox may put Conscrypt first among the providers (tests run with it off).
            val context = SSLContext.getInstance("TLS", "SunJSSE")
            context.init(
                KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, PASSWORD.toCharArray()) }.keyManagers,
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trusted) }.trustManagers,
                null,
            )
            context.createSSLEngine()
            HttpsURLConnection.setDefaultSSLSocketFactory(context.socketFactory)
            // Bound where the hosts file sends the host names (127.0.0.1 in stubs/hosts).
            val server = HttpsServer.create(InetSocketAddress(InetAddress.getByName("auth.billing.example"), 443), 0)
            server.httpsConfigurator = HttpsConfigurator(context)
            val standIn = BillingStandIn(server)
            server.createContext("/", standIn::handle)
            server.start()
            return standIn
        }
    }
}

/*
 * Sends JSON requests to a billing and account backend over HttpURLConnection on the IO
 * dispatcher, and turns each reply into a JSONObject. The request method builds the URL from a
 * base plus path and adds an optional bearer token, idempotency key and JSON body. It then maps
 * non-2xx status codes to BillingFailure messages chosen by route and code. The route checks run
 * in a fixed order and the first matching throw wins, so the generic 401 and fallback messages
 * apply only when no earlier branch matched.
 */
package com.selbenor.android.billing

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class BillingApi(private val base: String) {
    /**
     * Every call opens its own connection and no state is kept between calls; the idempotency key
     * is passed through unchanged as a header.
     */
    suspend fun request(path: String, method: String = "GET", body: JSONObject? = null, token: String? = null, idempotencyKey: String? = null): JSONObject {
        return withContext(Dispatchers.IO) {
            BillingCodec.endpoint(base)
            // trimEnd removes trailing slashes so a path starting with a slash yields exactly one,
            // e.g. base "h//" plus "/v1/x" gives "h/v1/x".
            val connection = URL(base.trimEnd('/') + path).openConnection() as HttpURLConnection
            try {
                // Redirects are not followed, so a 3xx status reaches the checks below and ends in
                // the generic failure; both timeouts are 15 seconds.
                connection.instanceFollowRedirects = false; connection.connectTimeout = 15_000; connection.readTimeout = 15_000
                connection.requestMethod = method; connection.setRequestProperty("Accept", "application/json"); connection.setRequestProperty("Cache-Control", "no-store")
                if (token != null) connection.setRequestProperty("Authorization", "Bearer $token")
                if (idempotencyKey != null) connection.setRequestProperty("Idempotency-Key", idempotencyKey)
                // toByteArray encodes UTF-8, matching the charset declared in Content-Type.
                if (body != null) { connection.doOutput = true; connection.setRequestProperty("Content-Type", "application/json; charset=utf-8"); connection.outputStream.use { it.write(body.toString().toByteArray()) } }
                // Reading responseCode sends the request; every branch below depends on it.
                val code = connection.responseCode
                // Redeem failures carry the status code, and only 400 and 409 pass the server's
                // error detail into the message.
                if (path == "/api/production/android/rewards/redeem" && code !in 200..299) {
                    throw BillingFailure(campaignRedeemError(code, if (code == 400 || code == 409) connection.errorDetail() else null), code)
                }
                // This branch precedes the generic 401 check, so Google verification gets its own
                // 401 message.
                if (path.endsWith("/auth/google/verify")) when (code) {
                    400 -> throw BillingFailure("Google 登录验证已失效，请重试")
                    401 -> throw BillingFailure("Google 授权无效，请重新授权")
                    409 -> throw BillingFailure("此邮箱已有牙记账号，请使用原登录方式")
                    422 -> throw BillingFailure("Google 未提供可用于注册的已验证邮箱")
                    503 -> throw BillingFailure("Google 登录服务暂不可用")
                }
                if (path.contains("/account/delete/google/")) when (code) {
                    400 -> throw BillingFailure("注销验证已过期，请重试")
                    409 -> throw BillingFailure("牙记账号状态已变化，请重新确认注销")
                    503 -> throw BillingFailure("Google 身份验证暂不可用，请稍后重试")
                    403 -> throw BillingFailure("请使用原来登录牙记的 Google 账号验证")
                    404 -> throw BillingFailure("Google 注销接口暂不可用，请稍后重试")
                }
                if (path == "/api/production/auth/email/send" || path.endsWith("/account/delete/email/send") || path.endsWith("/email/change/send")) {
                    when (code) {
                        403 -> throw BillingFailure("安全验证未通过，请重试")
                        422 -> throw BillingFailure("请核对邮箱地址后重试")
                        429 -> throw BillingFailure("请求过于频繁，请稍后重试")
                        // Only two known detail texts are passed through; any other detail, a
                        // missing error body or unparsable JSON falls back to a fixed message.
                        503 -> {
                            // Only the first chunk (up to 2048 chars) of the error body is inspected
                            val errorText = connection.errorStream?.bufferedReader()?.use { reader ->
                                val buffer = CharArray(2048)
                                val read = reader.read(buffer)
                                if (read > 0) String(buffer, 0, read) else ""
                            }
                            // An empty or truncated body makes JSONObject throw, which runCatching
                            // turns into a null detail.
                            val d = runCatching { JSONObject(errorText ?: "").optString("detail") }.getOrNull()
                            throw BillingFailure(d.takeIf { it == "邮件发送失败，请稍后重试" || it == "人机验证服务暂不可用，请稍后重试" } ?: "邮箱验证码服务暂不可用，请稍后重试")
                        }
                    }
                }
                // Android paths called with a token get a session-ended message; every other 401,
                // including tokenless Android calls, gets the login-expired one.
                if (code == 401) {
                    throw BillingFailure(if (path.startsWith("/api/production/android/") && token != null) "安卓会话已结束，请重新登录" else "登录已过期，请重新登录", code)
                }
                if (path.endsWith("/auth/email/verify")) when (code) { 400, 422 -> throw BillingFailure("验证码无效或已过期"); 409 -> throw BillingFailure("请使用原来的 Apple 或 Google 方式登录牙记"); 429 -> throw BillingFailure("操作过于频繁，请稍后重试") }
                if (path.contains("/account/delete/email/") || path.contains("/email/change/")) when (code) {
                    // On these routes a 400 on a path ending in /verify means a bad code; on any
                    // other path it means a failed security check.
                    400 -> throw BillingFailure(if (path.endsWith("/verify")) "验证码无效或已过期" else "安全验证失败，请重试")
                    422 -> throw BillingFailure("请核对邮箱和六位验证码")
                    429 -> throw BillingFailure("操作过于频繁，请稍后重试")
                    409 -> throw BillingFailure("账号状态或绑定邮箱有冲突，请核对后重试")
                    410 -> throw BillingFailure("当前邮箱验证已过期，请返回后重新验证")
                }
                if (path.endsWith("/auth/apple/complete")) when (code) {
                    409 -> throw BillingFailure("此邮箱已有牙记账号，请使用原登录方式")
                    410 -> throw BillingFailure("Apple 登录已过期，请重试")
                    422 -> throw BillingFailure("Apple 未提供可用于注册的已验证邮箱")
                }
                // Only a POST to the orders path maps 409 to an order-conflict message; other
                // methods fall through to the generic failure.
                if (path == "/v1/billing/orders" && method == "POST" && code == 409) {
                    throw BillingFailure(billingOrderConflict(connection.errorDetail()), code)
                }
                // Any non-2xx status not thrown above ends here with only the fallback message.
                if (code !in 200..299) throw BillingFailure("服务暂不可用，请稍后重试")
                // A 204 has no body, so an empty object is returned instead of parsing.
                if (code == 204) return@withContext JSONObject()
                // Response bodies are capped at 1 MiB
                val bytes = connection.inputStream.use { input ->
                    val output = ByteArrayOutputStream()
                    val buffer = ByteArray(8192)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        // The check runs before each write, so an oversized body fails with
                        // IllegalArgumentException as soon as the limit would be crossed, not
                        // after the full download.
                        require(output.size() + read <= 1_048_576)
                        output.write(buffer, 0, read)
                    }
                    output.toByteArray()
                }
                require(bytes.size <= 1_048_576)
                // decodeToString decodes UTF-8; a body that is not a JSON object throws
                // JSONException here.
                JSONObject(bytes.decodeToString())
            } finally {
                // disconnect runs on every path, including each throw above.
                connection.disconnect()
            }
        }
    }
}

/*
 * Turns error responses from reward-code redemption and billing order requests into user-facing
 * messages. errorDetail reads the optional "detail" field from a connection's error body, and that
 * value fits the detail parameter of campaignRedeemError and billingOrderConflict. Those functions
 * choose a message from the status and detail, and fall back to a generic retry message.
 */
package com.selbenor.android.billing

import java.net.HttpURLConnection
import org.json.JSONObject

internal const val campaignRedeemPath = "/api/production/android/rewards/redeem"
internal const val billingOrdersPath = "/v1/billing/orders"
const val campaignRedeemUnavailable = "暂时无法兑换，请重试"
private const val billingUnavailable = "服务暂不可用，请稍后重试"

/**
 * Only 409 and 400 look at detail. A null or unknown detail, like any unlisted status, yields
 * campaignRedeemUnavailable.
 */
fun campaignRedeemError(status: Int, detail: String?): String {
    return when (status) {
        401 ->
            "安卓会话已结束，请重新登录"
        409 ->
            when (detail) {
                "REWARD_CODE_USED" ->
                    "活动码已被使用"
                "REWARD_REVOKED" ->
                    "该奖励已撤销，请联系官方"
                "REWARD_TIER_ALREADY_CLAIMED" ->
                    "当前账号已领取过本期该档奖励"
                else -> campaignRedeemUnavailable
            }
        400 ->
            when (detail) {
                "REWARD_NOT_STARTED" ->
                    "活动码尚未到可兑换时间"
                "REWARD_CODE_EXPIRED" ->
                    "活动码已过期，请联系官方"
                "INVALID_REWARD_CODE" ->
                    "活动码无效或不属于当前账号，请核对邮箱并联系官方"
                else -> campaignRedeemUnavailable
            }
        422 -> "请检查活动码格式"
        429 -> "操作频繁，请稍后重试"
        else -> campaignRedeemUnavailable
    }
}

internal fun HttpURLConnection.errorDetail(): String? {
    // Any read or JSON parse failure becomes null instead of propagating.
    return runCatching {
        errorStream
            ?.bufferedReader()
            ?.use { reader ->
                // Read at most 2049 chars; a body that fills the whole buffer is treated as too long.
                val buffer = CharArray(2049)
                var length = 0
                while (length < buffer.size) {
                    val read = reader.read(buffer, length, buffer.size - length)
                    if (read < 0) break
                    length += read
                }
                // For example, 0 chars (empty body) or 2049 chars both give null, while 30 chars
                // of JSON is parsed. A JSON object without "detail" gives an empty string rather
                // than null.
                if (length in 1 until buffer.size) {
                    JSONObject(String(buffer, 0, length)).optString("detail")
                } else {
                    null
                }
            }
    }.getOrNull()
}

/**
 * Matches detail only against exact server strings. Null or anything else falls back to the
 * private billingUnavailable message.
 */
fun billingOrderConflict(detail: String?): String =
    when (detail) {
        "请先处理待付款订单" ->
            "有一笔待确认订单，请先查询或处理该订单。"
        "永久会员无需重复购买" ->
            "永久 Pro 已开通"
        else -> billingUnavailable
    }

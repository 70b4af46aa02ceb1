/*
 * Starts a WeChat Pay request once every check has passed: launch validates the parameters with
 * BillingCodec, requires a matching signing certificate, then maps WeChatParameters onto a PayReq
 * and sends it. Each failed step throws BillingFailure, so callers must catch it.
 */
package com.selbenor.android.billing

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import java.security.MessageDigest
import java.time.Instant

object WeChatWallet {
    /**
     * Compared with a lowercase hex string that has no separators, so this value must keep that
     * form.
     */
    private const val REGISTERED_CERTIFICATE_MD5 = "b41f996c82115aee8d1c8f5ad80533eb"

    // True when one of the APK signing certificates has the MD5 registered with WeChat.
    fun signatureMatches(context: Context): Boolean {
        // API 28 and later read signing-certificate info; older releases fall back to the
        // deprecated signatures field.
        val packageInfo = if (Build.VERSION.SDK_INT >= 28) {
            context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
        } else {
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
        }
        val contents = if (Build.VERSION.SDK_INT >= 28) {
            packageInfo.signingInfo?.apkContentsSigners
        } else {
            @Suppress("DEPRECATION")
            packageInfo.signatures
        }
        // Each byte becomes two hex digits, so a 16-byte digest gives 32 characters. A null signer
        // array gives null, which fails the == true test.
        return contents?.any { signature ->
            MessageDigest.getInstance("MD5").digest(signature.toByteArray())
                .joinToString("") { "%02x".format(it) } == REGISTERED_CERTIFICATE_MD5
        } == true
    }

    fun launch(context: Context, p: WeChatParameters, merchant: String) {
        // Runs before the signature check, so bad parameters are reported first.
        BillingCodec.validatePayment(p, "YOUR_WECHAT_APP_ID", merchant, Instant.now())
        if (!signatureMatches(context)) {
            throw BillingFailure("当前为测试签名，请使用正式签名包验证支付")
        }
        val wechat = WXAPIFactory.createWXAPI(context.applicationContext, "YOUR_WECHAT_APP_ID", true)
        try {
            if (!wechat.isWXAppInstalled) throw BillingFailure("请先安装微信")
            if (!wechat.registerApp("YOUR_WECHAT_APP_ID")) {
                throw BillingFailure("暂时无法调起微信支付")
            }
            val request = PayReq().apply {
                appId = p.appId
                partnerId = p.merchantId
                prepayId = p.prepayId
                nonceStr = p.nonce
                timeStamp = p.timestamp
                sign = p.signature
                packageValue = "Sign=WXPay"
            }
            if (!wechat.sendReq(request)) throw BillingFailure("暂时无法调起微信支付")
        } finally {
            // Sits in finally, so the handle is released on every exit, including each throw
            // above.
            wechat.detach()
        }
    }
}

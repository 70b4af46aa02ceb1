/*
 * Opens the app's listing in the store that matches the build flavor and returns whether any
 * activity was started. Each flavor tries intents aimed at a specific store package first and
 * falls through with || to the next candidate. Any other flavor opens nothing and returns false.
 */
package com.selbenor.android.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.core.content.pm.PackageInfoCompat
import com.selbenor.android.BuildConfig

fun openChannelStore(context: Context, autoUpdate: Boolean = false): Boolean =
    when (BuildConfig.DISTRIBUTION_CHANNEL) {
        "vivo" -> {
            val details = Uri.parse("vivomarket://details").buildUpon()
                .appendQueryParameter("id", "com.selbenor.android")
            // The self-update query parameters are added only when the caller asks for them and
            // canUseVivoStoreUpdate passes; otherwise a plain details link is used.
            if (autoUpdate && canUseVivoStoreUpdate(context)) {
                details.appendQueryParameter("th_name", "self_update")
                    .appendQueryParameter("th_update_delay", "1")
            }
            val marketUri = details.build()

            // If the store app cannot take the intent, the web page opens with no package set, so
            // any app that handles the link may show it.
            openStoreIntent(context, marketUri, "com.bbk.appstore") ||
                openStoreIntent(context, Uri.parse(vivoStorePage))
        }
        "oppo" -> {
            val uri = Uri.parse("market://details")
                .buildUpon()
                .appendQueryParameter("id", "com.selbenor.android")
                .build()
            // Tries com.heytap.market first, then com.oppo.market, with the same URI.
            openStoreIntent(context, uri, "com.heytap.market") ||
                openStoreIntent(context, uri, "com.oppo.market")
        }
        else -> false
    }

/**
 * True only when com.bbk.appstore is installed and enabled and its version code is at least 3100;
 * a missing package gives false.
 */
fun canUseVivoStoreUpdate(context: Context): Boolean = try {
    val info = context.packageManager.getPackageInfo("com.bbk.appstore", 0)
    PackageInfoCompat.getLongVersionCode(info) >= 3100L &&
        info.applicationInfo != null && info.applicationInfo!!.enabled
} catch (_: PackageManager.NameNotFoundException) {
    false
}

/**
 * Returns false instead of throwing when no activity matches or the launch is refused. A null
 * storePackage leaves the intent open to any handler, and FLAG_ACTIVITY_NEW_TASK lets a
 * non-activity context start it.
 */
private fun openStoreIntent(context: Context, uri: Uri, storePackage: String? = null): Boolean =
    try {
        val intent = Intent(Intent.ACTION_VIEW, uri)
            .setPackage(storePackage)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        context.startActivity(intent)
        true
    } catch (_: ActivityNotFoundException) {
        false
    } catch (_: SecurityException) {
        false
    }

private const val vivoStorePage =
    "https://h5coml.vivo.com.cn/h5coml/appdetail_h5/browser_v2/index.html?appId=YOUR_VIVO_APP_ID"
private const val vivoStorePackage = "com.bbk.appstore"

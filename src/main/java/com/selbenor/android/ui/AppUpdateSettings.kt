/*
 * Fetches a remote JSON release manifest and drives the settings screen's update dialogs from it.
 * fetchAndroidRelease runs on the IO dispatcher, validates the manifest and either returns an
 * AndroidRelease or throws. AppUpdateSettings launches that fetch from a remembered coroutine
 * scope and turns the outcome into Compose state: release holds an update offer, and message holds
 * every other result. The checking flag keeps checks from overlapping, and the message dialog
 * compares its text with updateCheckFailure to decide which buttons to show.
 */
package com.selbenor.android.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Also serves as a marker: the message dialog compares its content with this value to offer retry
 * and a secondary action instead of a plain acknowledgement.
 */
private val updateCheckFailure = "暂时无法检查更新，请检查网络后重试。"

/**
 * Every failure is thrown, including a non-200 status, an oversized body, malformed JSON, a
 * missing key or a failed check. The vivo variant sends the device release and model as query
 * parameters, ignores apkUrl and minSdk (minSdk is fixed at 1), and instead requires channel to be
 * "vivo".
 */
private suspend fun fetchAndroidRelease(vivo: Boolean): AndroidRelease = withContext(Dispatchers.IO) {
    val endpoint = if (vivo) {
        Uri.parse("https://apphost.example/downloads/android-vivo-latest.json").buildUpon()
            .appendQueryParameter("androidVersion", Build.VERSION.RELEASE)
            .appendQueryParameter("model", Build.MODEL)
            .build().toString()
    } else {
        "https://apphost.example/downloads/android-latest.json"
    }
    val connection = URL(endpoint).openConnection() as HttpURLConnection
    try {
        connection.connectTimeout = 10_000
        connection.readTimeout = 10_000
        // Redirects are not followed, so a 3xx reply fails the status check below instead of
        // fetching from another location.
        connection.instanceFollowRedirects = false
        connection.useCaches = false
        connection.setRequestProperty("Cache-Control", "no-cache")
        // Reading responseCode sends the request, so the timeouts and header must be set before
        // this line.
        if (connection.responseCode != HttpURLConnection.HTTP_OK) error("Check failed.")
        val manifest = connection.inputStream.use { stream ->
            val bytes = ByteArrayOutputStream()
            val buffer = ByteArray(4096)
            while (true) {
                val read = stream.read(buffer)
                if (read == -1) break
                // Refuse manifests larger than 64 KiB.
                if (bytes.size() + read > 64 * 1024) error("Check failed.")
                bytes.write(buffer, 0, read)
            }
            JSONObject(bytes.toByteArray().toString(Charsets.UTF_8))
        }
        if (manifest.getInt("schemaVersion") != 1 || manifest.getString("packageName") != "com.selbenor.android") error("Check failed.")
        val apkUrl = if (vivo) null else {
            // Only accept APKs served over plain HTTPS from the download path of the update host.
            val parsed = Uri.parse(manifest.getString("apkUrl"))
            // Uri.getPort returns -1 only when the URL has no explicit port, so any stated port,
            // even 443, is rejected.
            if (parsed.scheme != "https" || parsed.host != "apphost.example" || parsed.port != -1 || parsed.userInfo != null ||
                parsed.path?.startsWith("/downloads/") != true || parsed.path?.endsWith(".apk") != true) error("Check failed.")
            parsed
        }
        if (vivo && manifest.getString("channel") != "vivo") error("Check failed.")
        val versionCode = manifest.getLong("versionCode")
        val versionName = manifest.getString("versionName")
        val minSdk = if (vivo) 1 else manifest.getInt("minSdk")
        // A blank versionName or a non-positive versionCode or minSdk fails the same way as a
        // missing field.
        if (versionCode <= 0 || versionName.isBlank() || minSdk < 1) error("Check failed.")
        AndroidRelease(versionCode, versionName, minSdk, apkUrl?.toString(), manifest.optString("releaseNotes"))
    } finally { connection.disconnect() }
}

@Composable
fun AppUpdateSettings() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var checking by remember { mutableStateOf(false) }
    var release by remember { mutableStateOf<AndroidRelease?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    val channel = "official"
    val preinstalledStore = channel == "vivo" || channel == "oppo"

    // Clearing release closes the offer dialog. If the store cannot be opened, an error message is
    // shown instead.
    fun openStore(vivo: Boolean = false) { release = null; message = if (openChannelStore(context, vivo)) null else "无法打开应用商店" }

    // Both dialogs are cleared before the view intent starts. If no activity can handle the URL, a
    // fallback message replaces them.
    fun openDownload(url: String) { release = null; message = null; try { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (_: ActivityNotFoundException) { message = "无法打开下载链接，请通过浏览器访问 apphost.example 下载。" } }

    fun checkForUpdate() {
        // Guards against re-entry, because the retry button calls this directly and not only
        // through the disabled link.
        if (checking) return
        // Store channels without an in-app update check go straight to the store.
        if (channel == "oppo" || channel == "vivo" && !canUseVivoStoreUpdate(context)) { openStore(); return }
        message = null; checking = true
        scope.launch {
            // Cancellation is rethrown so that leaving composition stops the coroutine without
            // showing the failure message. The finally block clears checking on every path.
            try {
                // A versionCode at or below the hard-coded current value gives the up-to-date
                // message. A minSdk above SDK_INT gives the unsupported message. Otherwise the
                // release is stored, which opens the offer dialog; for example, versionCode 87
                // with minSdk 26 on SDK 34 opens it.
                val latest = fetchAndroidRelease(channel == "vivo"); val current = 86L
                if (latest.versionCode <= current) message = "当前已是最新版本"
                else if (latest.minSdk > Build.VERSION.SDK_INT) message = "有新版本，但当前 Android 系统版本暂不支持。"
                else release = latest
            } catch (error: CancellationException) { throw error } catch (_: Exception) { message = updateCheckFailure } finally { checking = false }
        }
    }

    SettingsGroup("应用更新") {
        // The label changes during a check, and the link is disabled so a tap cannot start a
        // second check.
        SettingsLink(if (checking) "正在检查更新…" else "检查更新", "v0.20.36", enabled = !checking) {
            checkForUpdate()
        }
    }
    // Confirming opens the manifest's APK URL. Vivo releases carry no URL, so they fall back to
    // openStore(true).
    release?.let { latest ->
        AlertDialog(
            onDismissRequest = { release = null },
            confirmButton = {
                TextButton({ latest.apkUrl?.let { openDownload(it) } ?: openStore(true) }) {
                    Text(L("更新"))
                }
            },
            dismissButton = { TextButton({ release = null }) { Text(L("取消")) } },
            title = { Text(L("发现新版本") + " " + latest.versionName) },
            text = { Text(latest.notes.ifBlank { L("修复问题并优化使用体验。") }) }
        )
    }
    // Only the failure text gets a retry button plus either an app-store or a manual-download
    // button. Any other message gets a single button that clears it.
    message?.let { content ->
        AlertDialog(
            onDismissRequest = { message = null },
            confirmButton = {
                if (content == updateCheckFailure) TextButton({ checkForUpdate() }) { Text(L("重试")) }
                else TextButton({ message = null }) { Text(L("好")) }
            },
            dismissButton = {
                if (content == updateCheckFailure && preinstalledStore) TextButton({ openStore() }) { Text(L("打开应用商店")) }
                else if (content == updateCheckFailure) TextButton({
                    // Maps the Simplified and Traditional Chinese language codes to the site's
                    // path form. Any other code is used unchanged.
                    val language = when (val code = AppLanguage.code()) { "zh-Hans" -> "zh-cn"; "zh-Hant" -> "zh-tw"; else -> code }
                    openDownload("https://apphost.example/$language/download")
                }) { Text(L("手动下载")) }
            },
            title = { Text(L("应用更新")) },
            text = { Text(L(content)) }
        )
    }
}

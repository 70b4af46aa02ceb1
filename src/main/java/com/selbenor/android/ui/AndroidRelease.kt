/*
 * Holds one Android release's version code and name, minimum SDK, optional APK URL and notes.
 */
package com.selbenor.android.ui

data class AndroidRelease(
    val versionCode: Long,
    val versionName: String,
    val minSdk: Int,
    val apkUrl: String?,
    val notes: String,
)

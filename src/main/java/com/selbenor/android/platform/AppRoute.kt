/*
 * Stores the route extra and an optional appointmentId from incoming Intents as a StateFlow value
 * for the UI to collect.
 */
package com.selbenor.android.platform

import android.content.Intent

import kotlinx.coroutines.flow.MutableStateFlow

/** 应用内路由入口。 */
object AppRoute {
    data class Destination(val page: String, val id: String?, val token: Long)
    /** 保留最近一次入口，token 区分重复的同一入口。 */
    val pending = MutableStateFlow<Destination?>(null)

    /** 读取 route 附加参数；缺失时忽略该入口。 */
    fun accept(intent: Intent?) {
        val page = intent?.getStringExtra("route") ?: return
        pending.value = Destination(page, intent.getStringExtra("appointmentId"), System.nanoTime())
    }
}

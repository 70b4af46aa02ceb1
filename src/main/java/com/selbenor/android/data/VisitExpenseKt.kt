@file:JvmName("VisitExpenseKt")

package com.selbenor.android.data

import java.time.Instant
import java.time.ZoneId

/** True when the timestamp falls on the given ISO date in the given zone. */
fun visitPhotoMatches(timestamp: Long, date: String, zone: ZoneId = ZoneId.systemDefault()): Boolean =
    Instant.ofEpochMilli(timestamp).atZone(zone).toLocalDate().toString() == date

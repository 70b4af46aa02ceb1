/*
 * Creates and returns a new draft record dated at local midnight of today or a past day, refusing
 * future dates and a second draft.
 */
package com.selbenor.android.data

import com.selbenor.android.ui.AppLanguage
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID

internal suspend fun RecordRepository.startDraftOnDate(date: LocalDate): RecordWithPhotos {
    require(date <= LocalDate.now())
    // Only one draft may exist at a time.
    check(dao.all().none { it.record.isDraft })
    val entity = RecordEntity(
        id = UUID.randomUUID().toString(),
        createdAt = date.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(),
        contentLanguage = AppLanguage.code()
    )
    dao.insert(entity)
    return requireNotNull(dao.get(entity.id))
}

/*
 * Deletes every record, drafts included, one DAO call per row.
 */
package com.selbenor.android.data

internal suspend fun RecordRepository.deleteAllBlock() {
    dao.all().forEach { dao.delete(it.record.id) }
}

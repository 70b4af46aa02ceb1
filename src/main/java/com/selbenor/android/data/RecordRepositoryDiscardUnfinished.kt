/*
 * Deletes draft records one by one, leaving finished records untouched.
 */
package com.selbenor.android.data

internal suspend fun RecordRepository.discardUnfinishedBlock() {
    dao.all().filter { it.record.isDraft }.forEach { dao.delete(it.record.id) }
}

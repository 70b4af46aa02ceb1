/*
 * Removes one record row by id through the DAO, draft or not.
 */
package com.selbenor.android.data

internal suspend fun RecordRepository.deleteBlock(id: String) {
    dao.delete(id)
}

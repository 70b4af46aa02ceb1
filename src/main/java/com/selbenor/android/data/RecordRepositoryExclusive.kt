/*
 * Passes the repository's DAO to the block and returns its result unchanged.
 */
package com.selbenor.android.data

internal suspend fun <T> RecordRepository.exclusiveBlock(block: suspend (RecordDao) -> T): T = block(dao)

/*
 * Exposes rollback as recoverRollback, passing the same dao through unchanged.
 */
package com.selbenor.android.data

internal suspend fun PortableBackup.recoverRollback(dao: RecordDao) {
    this.rollback(dao)
}

/*
 * Hands the stored record DAO to the backup's rollback when run is called.
 */
package com.selbenor.android.data

import kotlinx.coroutines.CoroutineScope

class PortableBackupRollback(
    private val backup: PortableBackup,
    private val dao: RecordDao
) {
    suspend fun run(scope: CoroutineScope) {
        backup.rollback(dao)
    }
}

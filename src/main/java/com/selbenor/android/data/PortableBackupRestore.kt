/*
 * Replays staged records and their photos into the DAO, then saves appointments to reminder
 * preferences, then restores settings from the prepared backup.
 */
package com.selbenor.android.data

class PortableBackupRestore(
    private val staged: List<RecordWithPhotos>,
    private val prefs: ReminderPreferences,
    private val localVisits: List<Appointment>,
    private val visits: List<Appointment>,
    private val backup: PortableBackup,
    private val prepared: PortableBackup.Prepared,
    private val replaceSettings: Boolean,
    private val dao: RecordDao
) {
    suspend fun run() {
        for (item in staged) {
            dao.insert(item.record)
            for (photo in item.photos) dao.insertPhoto(photo)
        }
        // The written list puts local visits first, followed by the incoming ones, with no
        // deduplication.
        prefs.write(localVisits + visits)
        PortableSettings.restore(backup.context, prepared.settings, replaceSettings)
    }
}

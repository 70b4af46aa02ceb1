/*
 * Loads a saved record by id, rejects drafts, validates the one edit variant and writes back a
 * copy with only its fields changed.
 */
package com.selbenor.android.data

/** Apply one info edit to a saved (non-draft) record. */
suspend fun RecordRepository.applyRecordInfoEdit(id: String, edit: RecordInfoEdit) {
    val current = dao.get(id) ?: throw IllegalArgumentException("Required value was null.")
    val record = current.record
    check(!record.isDraft)
    val updated = when (edit) {
        is RecordInfoEdit.Time -> {
            // The timestamp must be positive and no later than the device clock at call time.
            require(edit.timestamp > 0L && edit.timestamp <= System.currentTimeMillis())
            record.copy(createdAt = edit.timestamp)
        }
        is RecordInfoEdit.Note -> record.copy(note = edit.text.trim())
        is RecordInfoEdit.Aligner -> {
            val number = edit.number
            val day = edit.day
            number?.let { require(it in 1..1000) }
            // A day is only valid together with an aligner number.
            day?.let {
                require(number != null)
                require(it in 1..10_000)
            }
            // Passing null for both fields clears the aligner number and day together.
            record.copy(alignerNumber = number, alignerDay = day)
        }
        is RecordInfoEdit.Stage -> {
            require(edit.text.trim().length <= 200)
            // The 200-character limit applies after trimming, and blank text is stored as null.
            record.copy(treatmentStage = edit.text.trim().takeIf { it.isNotEmpty() })
        }
    }
    dao.update(updated)
}

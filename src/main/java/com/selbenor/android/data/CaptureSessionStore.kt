/*
 * Keeps one in-progress capture session as a single JSON string in private shared preferences.
 * load restores that session only when it belongs to the requested record; otherwise it builds a
 * starting session from the record's existing photos. save writes every session field back under
 * the same key, so saving a session for another record replaces the previous one.
 */
package com.selbenor.android.data

import android.content.Context
import android.content.SharedPreferences
import com.selbenor.android.domain.CaptureTarget
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

class CaptureSessionStore(context: Context) {
    private val prefs = context.getSharedPreferences("capture-session", Context.MODE_PRIVATE)

    fun load(record: RecordWithPhotos): CaptureSession {
        // A missing or unparseable value yields null here, because the empty default cannot be
        // parsed as a JSON object.
        val saved = kotlin.runCatching { JSONObject(prefs.getString("session", "")!!) }.getOrNull()
        if (saved != null && saved.optString("record") == record.record.id) {
            // Unknown names in the selected list are dropped one by one. A bad current or step
            // value, or a missing required key, discards the whole saved state in favour of a
            // default session for this record. When frontCamera was never stored, it is true only
            // if current is FRONT_BITE.
            return kotlin.runCatching {
                CaptureSession(
                    recordId = record.record.id,
                    targets = saved.getJSONArray("selected").let { selected ->
                        (0 until selected.length()).mapNotNull { index ->
                            CaptureTarget.entries.find { it.name == selected.getString(index) }
                        }
                    }.toSet(),
                    current = CaptureTarget.valueOf(saved.getString("current")),
                    step = CaptureStep.valueOf(saved.getString("step")),
                    pending = saved.optString("pending").takeIf { it.isNotEmpty() },
                    source = saved.optString("source", "PHOTO_LIBRARY"),
                    guideMirrored = saved.optBoolean("guideMirrored"),
                    returnToReview = saved.optBoolean("returnToReview"),
                    frontCamera = saved.optBoolean("frontCamera", saved.getString("current") == "FRONT_BITE"),
                    cameraChoices = saved.optJSONObject("cameraChoices")?.let { choices ->
                        choices.keys().asSequence().associateWith(choices::getBoolean)
                    }.orEmpty()
                )
            }.getOrDefault(CaptureSession(record.record.id))
        }
        // No saved progress for this record: derive the selection from the photos already taken
        val captured = CaptureTarget.entries.filter { target -> record.photos.any { it.targetId == target.stableId } }.toSet()
        // For example, a record with no photos starts at SELECT with FRONT_BITE chosen, while a
        // record with photos goes straight to REVIEW.
        return CaptureSession(
            record.record.id,
            captured.ifEmpty { setOf(CaptureTarget.FRONT_BITE) },
            step = if (record.photos.isEmpty()) CaptureStep.SELECT else CaptureStep.REVIEW
        )
    }

    fun save(session: CaptureSession) {
        val json = JSONObject()
            .put("record", session.recordId)
            .put("selected", JSONArray(session.targets.map(CaptureTarget::name)))
            .put("current", session.current.name)
            .put("step", session.step.name)
            .put("pending", session.pending.orEmpty())
            .put("source", session.source)
            .put("guideMirrored", session.guideMirrored)
            .put("returnToReview", session.returnToReview)
            .put("frontCamera", session.frontCamera)
            .put("cameraChoices", JSONObject(session.cameraChoices))
        // commit writes synchronously and returns false on failure, which is raised to the caller
        // as IOException.
        if (!prefs.edit().putString("session", json.toString()).commit()) {
            throw IOException("Cannot save capture progress")
        }
    }
}

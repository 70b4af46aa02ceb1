/*
 * Converts record observations to and from a JSON array string with org.json, each object holding
 * id, categoryID, title, location, note and requiresAttention. encode needs unique ids, while
 * views separately serializes a list of ids.
 */
package com.selbenor.android.data

import com.selbenor.android.domain.RecordObservation
import com.selbenor.android.domain.validated
import org.json.JSONArray
import org.json.JSONObject

object RecordMetadata {
    fun encode(observations: List<RecordObservation>, preserveText: Boolean = false): String {
        // Duplicate ids fail with IllegalArgumentException: ids a, b, a give 2 distinct ids
        // against 3 entries.
        require(observations.map(RecordObservation::id).distinct().size == observations.size)
        val array = JSONArray()
        // Validation runs either way; with preserveText the original observation is written unchanged.
        observations.map { if (preserveText) it.also { observation -> observation.validated() } else it.validated() }.forEach {
            array.put(
                JSONObject()
                    .put("id", it.id)
                    .put("categoryID", it.categoryId)
                    .put("title", it.title)
                    .put("location", it.location)
                    .put("note", it.note)
                    .put("requiresAttention", it.requiresAttention)
            )
        }
        return array.toString()
    }

    fun decode(json: String): List<RecordObservation> = JSONArray(json).let { array ->
        List(array.length()) {
            val item = array.getJSONObject(it)
            RecordObservation(
                item.getString("id"),
                item.getString("categoryID"),
                item.getString("title"),
                item.optString("location"),
                item.optString("note"),
                item.optBoolean("requiresAttention")
            )
        }
    }

    /**
     * distinct keeps the first occurrence of each id, so [x, y, x] becomes ["x","y"].
     */
    fun views(ids: List<String>): String = JSONArray(ids.distinct()).toString()
}

/*
 * Keeps a treatment type and a number in the private "treatment" file; the type is stored as the
 * string "aligner" or "braces", and any other stored value reads as BRACES.
 */
package com.selbenor.android.data

import android.content.Context
import com.selbenor.android.domain.TreatmentType
import java.io.IOException

class TreatmentPreferences(context: Context) {
    private val prefs = context.getSharedPreferences("treatment", Context.MODE_PRIVATE)
    val type: TreatmentType
        get() = if (prefs.getString("type", "braces") ==
            "aligner") TreatmentType.ALIGNER else TreatmentType.BRACES
    val number: Int get() = prefs.getInt("number", 0).coerceIn(0, 1_000)

    /**
     * An out-of-range number fails with IllegalArgumentException before anything is written, and a
     * failed commit throws IOException.
     */
    fun save(type: TreatmentType, number: Int) {
        require(number in 0..1_000)
        if (!prefs.edit()
                .putString("type", if (type == TreatmentType.ALIGNER) "aligner" else "braces")
                .putInt("number", number)
                .commit()
        ) throw IOException("Could not save treatment preferences")
    }
}

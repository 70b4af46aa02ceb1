/*
 * Defines observation categories keyed by stored string ids, with a fallback for unknown ids and a
 * pick list for each treatment type.
 */
package com.selbenor.android.domain

enum class ObservationCategory(val id: String) {
    SENSATION("sensation"),
    GUM("gum"),
    SURFACE("surface"),
    APPLIANCE("appliance"),
    ALIGNER_FIT("alignerFit"),
    ATTACHMENT("attachment"),
    ALIGNER_CARE("alignerCare"),
    WEAR("wear"),
    MILESTONE("milestone"),
    OTHER("other");

    companion object {
        /**
         * An unknown id falls back to OTHER rather than failing, so any stored string maps to a
         * category.
         */
        fun fromId(id: String): ObservationCategory = entries.firstOrNull { it.id == id } ?: OTHER

        /**
         * Braces get APPLIANCE, and every other treatment type gets the aligner-specific
         * categories instead.
         */
        fun selectable(type: TreatmentType): List<ObservationCategory> =
            if (type == TreatmentType.BRACES) {
                listOf(SENSATION, GUM, SURFACE, APPLIANCE, MILESTONE, OTHER)
            } else {
                listOf(SENSATION, GUM, SURFACE, ALIGNER_FIT, ATTACHMENT, ALIGNER_CARE, WEAR, MILESTONE, OTHER)
            }
    }
}

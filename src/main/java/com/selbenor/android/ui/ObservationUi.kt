/*
 * Maps each ObservationCategory to the resources the UI uses to show it: a label string, an array
 * of suggestions, a display color and an icon drawable. The four functions are separate lookups
 * with no shared state. Each is an exhaustive when with no else branch, so a new category will not
 * compile until it is added to all four.
 */
package com.selbenor.android.ui

import androidx.annotation.ArrayRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.compose.ui.graphics.Color
import com.selbenor.android.R
import com.selbenor.android.domain.ObservationCategory

/**
 * Returns a string resource ID rather than text, so the caller must resolve it, for example
 * against a Context or with stringResource in composition.
 */
@StringRes
fun ObservationCategory.label(): Int = when (this) {
    ObservationCategory.SENSATION -> R.string.category_sensation
    ObservationCategory.GUM -> R.string.category_gum
    ObservationCategory.SURFACE -> R.string.category_surface
    ObservationCategory.APPLIANCE -> R.string.category_appliance
    ObservationCategory.ALIGNER_FIT -> R.string.category_aligner_fit
    ObservationCategory.ATTACHMENT -> R.string.category_attachment
    ObservationCategory.ALIGNER_CARE -> R.string.category_aligner_care
    ObservationCategory.WEAR -> R.string.category_wear
    ObservationCategory.MILESTONE -> R.string.category_milestone
    ObservationCategory.OTHER -> R.string.category_other
}

/**
 * Returns the ID of an array resource holding this category's suggestions, so callers read it as a
 * resource array, not as a single string.
 */
@ArrayRes
fun ObservationCategory.suggestions(): Int = when (this) {
    ObservationCategory.SENSATION -> R.array.suggestions_sensation
    ObservationCategory.GUM -> R.array.suggestions_gum
    ObservationCategory.SURFACE -> R.array.suggestions_surface
    ObservationCategory.APPLIANCE -> R.array.suggestions_appliance
    ObservationCategory.ALIGNER_FIT -> R.array.suggestions_aligner_fit
    ObservationCategory.ATTACHMENT -> R.array.suggestions_attachment
    ObservationCategory.ALIGNER_CARE -> R.array.suggestions_aligner_care
    ObservationCategory.WEAR -> R.array.suggestions_wear
    ObservationCategory.MILESTONE -> R.array.suggestions_milestone
    ObservationCategory.OTHER -> R.array.suggestions_other
}

/**
 * Color reads each literal as ARGB, so the leading FF alpha byte makes every category color fully
 * opaque.
 */
fun ObservationCategory.color(): Color = when (this) {
    ObservationCategory.SENSATION -> Color(0xFFAF52DE)
    ObservationCategory.GUM -> Color(0xFFFF2D55)
    ObservationCategory.SURFACE -> Color(0xFFAF8500)
    ObservationCategory.APPLIANCE -> Color(0xFFDC7200)
    ObservationCategory.ALIGNER_FIT -> Color(0xFF168D91)
    ObservationCategory.ATTACHMENT -> Color(0xFF238F7B)
    ObservationCategory.ALIGNER_CARE -> Color(0xFF5856D6)
    ObservationCategory.WEAR -> Color(0xFF007AFF)
    ObservationCategory.MILESTONE -> Color(0xFF0F6B66)
    ObservationCategory.OTHER -> Color(0xFF808080)
}

/**
 * Returns a drawable resource ID, so callers load the icon through a resource lookup and never get
 * a bitmap from this function.
 */
@DrawableRes
fun ObservationCategory.icon(): Int = when (this) {
    ObservationCategory.SENSATION -> R.drawable.ic_category_sensation
    ObservationCategory.GUM -> R.drawable.ic_category_gum
    ObservationCategory.SURFACE -> R.drawable.ic_category_surface
    ObservationCategory.APPLIANCE -> R.drawable.ic_category_appliance
    ObservationCategory.ALIGNER_FIT -> R.drawable.ic_category_aligner_fit
    ObservationCategory.ATTACHMENT -> R.drawable.ic_category_attachment
    ObservationCategory.ALIGNER_CARE -> R.drawable.ic_category_aligner_care
    ObservationCategory.WEAR -> R.drawable.ic_category_wear
    ObservationCategory.MILESTONE -> R.drawable.ic_category_milestone
    ObservationCategory.OTHER -> R.drawable.ic_category_other
}

/*
 * The two kinds of treatment: braces or aligner.
 */
package com.selbenor.android.domain

enum class TreatmentType { BRACES, ALIGNER }

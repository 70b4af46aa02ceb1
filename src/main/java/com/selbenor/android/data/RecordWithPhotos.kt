package com.selbenor.android.data

/** A record together with its photos. */
data class RecordWithPhotos(
    val record: RecordEntity,
    val photos: List<PhotoEntity>,
)

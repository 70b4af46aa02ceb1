/*
 * Lists the selectable aligner brands, pairing each stored key with a display title, including
 * unspecified and other choices.
 */
package com.selbenor.android.domain

enum class AlignerBrand(val stored: String, val title: String) {
    UNSPECIFIED("", "暂不填写"),
    INVISALIGN("invisalign", "隐适美"),
    ANGELALIGN("angelalign", "时代天使"),
    CLEARCORRECT("clearcorrect", "ClearCorrect"),
    SMARTEE("smartee", "正雅"),
    SPARK("spark", "Spark"),
    SURESMILE("suresmile", "SureSmile"),
    OTHER("other", "其他品牌")
}

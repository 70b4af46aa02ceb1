/*
 * Records when Pro access was verified and decides whether access still holds.
 */
package com.selbenor.android.billing

import java.time.Instant

data class ProEntitlement(
    val accountId: String,
    val lifetime: Boolean,
    val expiresAt: Instant?,
    val verifiedAt: Instant,
    val maxAgeSeconds: Long = 3600L,
) {
    /**
     * True only within maxAgeSeconds of verifiedAt (12:00 plus 3600 ends before 13:00), and only
     * if lifetime or expiresAt is later.
     */
    fun allows(now: Instant): Boolean {
        val oldestUsable = verifiedAt.plusSeconds(maxAgeSeconds)
        if (now.isBefore(verifiedAt) || !now.isBefore(oldestUsable)) {
            return false
        }
        return lifetime || expiresAt?.isAfter(now) == true
    }
}

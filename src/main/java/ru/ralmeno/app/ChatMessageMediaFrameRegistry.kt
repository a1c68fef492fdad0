/*
 * Keeps one locked display frame per media key so that a message's media keeps the same geometry
 * each time it is resolved. The first resolve for a key stores the normalized candidate. Later
 * resolves return that stored frame and report how far the new candidate's height would have moved
 * it. An entry stored with FALLBACK evidence can be replaced by a TRUSTED candidate only when the
 * caller allows promotion and markDetached has run since the lock. All public methods synchronize
 * on the instance and share one access-ordered map, which is trimmed once it grows past the
 * maximum.
 */
package ru.ralmeno.app

import java.security.MessageDigest
import java.util.Locale

/**
 * Trimming clamps maximumEntries to at least 1 and targetEntries into 1..maximum; with the
 * defaults, inserting the 513th key drops the 129 least recently used entries, leaving 384.
 */
internal class ChatMessageMediaFrameRegistry(
    private val maximumEntries: Int = DEFAULT_MAXIMUM_ENTRIES,
    private val targetEntries: Int = DEFAULT_TARGET_ENTRIES
) {
    // Access-ordered so that trimming drops the least recently used frames first.
    private val frames = LinkedHashMap<Key, Entry>(16, 0.75f, true)

    /**
     * Only FALLBACK entries track detachment, and only they can later be replaced.
     */
    enum class CandidateEvidence {
        FALLBACK,
        TRUSTED
    }

    enum class PromotionDecision {
        NONE,
        BLOCKED_UNTIL_DETACH,
        APPLIED_AFTER_DETACH
    }

    data class Key(
        val ownerAppUserId: Long,
        val identityKind: String,
        val identityValue: Long,
        val sourceFingerprint: String,
        val targetWidthPx: Int
    )

    data class Resolution(
        val frame: ChatStableMediaGeometryPolicy.Frame,
        val cacheHit: Boolean,
        val candidateHeightPx: Int,
        val preventedHeightDeltaPx: Int,
        val previousLockedHeightPx: Int,
        val promotionDecision: PromotionDecision
    )

    @Synchronized
    fun resolve(
        key: Key,
        candidate: ChatStableMediaGeometryPolicy.Frame,
        candidateEvidence: CandidateEvidence = CandidateEvidence.TRUSTED,
        allowFallbackPromotion: Boolean = false
    ): Resolution {
        /**
         * Non-positive sizes become 1, so a 0x-5 candidate is stored and compared as 1x1.
         */
        val normalizedCandidate = ChatStableMediaGeometryPolicy.Frame(
            widthPx = candidate.widthPx.coerceAtLeast(1),
            heightPx = candidate.heightPx.coerceAtLeast(1)
        )
        /**
         * A read on the access-ordered map also marks the entry as most recently used, so frequent
         * hits are trimmed last.
         */
        val existing = frames[key]
        if (existing != null) {
            // A promotion requires all three conditions: the caller allows it, the stored entry is
            // FALLBACK, and the new candidate is TRUSTED.
            val promotionRequested = allowFallbackPromotion &&
                existing.evidence == CandidateEvidence.FALLBACK &&
                candidateEvidence == CandidateEvidence.TRUSTED
            // The detach flag is only ever set on FALLBACK entries, and the replacement clears it.
            if (promotionRequested && existing.detachedSinceLock) {
                frames[key] = Entry(
                    frame = normalizedCandidate,
                    evidence = CandidateEvidence.TRUSTED,
                    detachedSinceLock = false
                )
                return Resolution(
                    frame = normalizedCandidate,
                    cacheHit = true,
                    candidateHeightPx = normalizedCandidate.heightPx,
                    preventedHeightDeltaPx = 0,
                    previousLockedHeightPx = existing.frame.heightPx,
                    promotionDecision = PromotionDecision.APPLIED_AFTER_DETACH
                )
            }
            // The reported delta is candidate height minus locked height; for example, locked 200
            // and candidate 260 gives 60, and a shrinking candidate gives a negative value.
            return Resolution(
                frame = existing.frame,
                cacheHit = true,
                candidateHeightPx = normalizedCandidate.heightPx,
                preventedHeightDeltaPx = normalizedCandidate.heightPx - existing.frame.heightPx,
                previousLockedHeightPx = existing.frame.heightPx,
                promotionDecision = if (promotionRequested) {
                    PromotionDecision.BLOCKED_UNTIL_DETACH
                } else {
                    PromotionDecision.NONE
                }
            )
        }

        /**
         * A miss locks the candidate with whatever evidence the caller supplied.
         */
        frames[key] = Entry(
            frame = normalizedCandidate,
            evidence = candidateEvidence,
            detachedSinceLock = false
        )
        /**
         * Trimming runs after the insert; the new key is the most recent and the target is at
         * least 1, so it always survives.
         */
        trimLocked()
        return Resolution(
            frame = normalizedCandidate,
            cacheHit = false,
            candidateHeightPx = normalizedCandidate.heightPx,
            preventedHeightDeltaPx = 0,
            previousLockedHeightPx = 0,
            promotionDecision = PromotionDecision.NONE
        )
    }

    @Synchronized
    fun markAttached(key: Key) {
        // Keys that are not stored are ignored.
        val existing = frames[key] ?: return
        if (
            existing.evidence == CandidateEvidence.FALLBACK &&
            existing.detachedSinceLock
        ) {
            // Re-attaching cancels a pending promotion until the next detach.
            frames[key] = existing.copy(detachedSinceLock = false)
        }
    }

    @Synchronized
    fun markDetached(key: Key) {
        val existing = frames[key] ?: return
        if (
            existing.evidence == CandidateEvidence.FALLBACK &&
            !existing.detachedSinceLock
        ) {
            // Marks a FALLBACK entry so that the next promotable resolve replaces it.
            frames[key] = existing.copy(detachedSinceLock = true)
        }
    }

    @Synchronized
    fun clear() {
        frames.clear()
    }

    @Synchronized
    internal fun sizeForTest(): Int = frames.size

    private data class Entry(
        val frame: ChatStableMediaGeometryPolicy.Frame,
        val evidence: CandidateEvidence,
        val detachedSinceLock: Boolean
    )

    /**
     * The name implies the caller already holds the monitor; the only call comes from resolve.
     */
    private fun trimLocked() {
        val maximum = maximumEntries.coerceAtLeast(1)
        if (frames.size <= maximum) return
        val target = targetEntries.coerceIn(1, maximum)
        val iterator = frames.entries.iterator()
        /**
         * Iteration follows access order, so removal starts with the least recently used entry.
         */
        while (frames.size > target && iterator.hasNext()) {
            iterator.next()
            iterator.remove()
        }
    }

    companion object {
        private const val DEFAULT_MAXIMUM_ENTRIES = 512
        private const val DEFAULT_TARGET_ENTRIES = 384

        fun key(
            ownerAppUserId: Long,
            messageId: Long,
            mediaId: Long,
            canonicalSourceUrl: String,
            targetWidthPx: Int
        ): Key {
            // A mediaId of 0 or less falls back to the message identity.
            val hasMediaIdentity = mediaId > 0L
            val identityValue = if (hasMediaIdentity) mediaId else messageId
            return Key(
                ownerAppUserId = ownerAppUserId.coerceAtLeast(0L),
                identityKind = if (hasMediaIdentity) "media" else "message",
                identityValue = identityValue,
                sourceFingerprint = if (identityValue != 0L) {
                    ""
                } else {
                    // The URL is hashed only when the chosen identity is exactly 0, so a negative
                    // messageId still gets an empty fingerprint.
                    sha256(canonicalSourceUrl.trim())
                },
                targetWidthPx = targetWidthPx.coerceAtLeast(1)
            )
        }

        private fun sha256(value: String): String {
            val digest = MessageDigest.getInstance("SHA-256")
                .digest(value.toByteArray(Charsets.UTF_8))
            // Each byte becomes two lowercase hex digits, giving 64 characters for SHA-256.
            return buildString(digest.size * 2) {
                digest.forEach { byte ->
                    append(String.format(Locale.US, "%02x", byte.toInt() and 0xff))
                }
            }
        }
    }
}

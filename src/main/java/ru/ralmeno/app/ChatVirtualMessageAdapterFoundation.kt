/*
 * Turns an ordered message list into a Snapshot of per-message keys and hashes, records
 * consistency violations, and summarizes how one snapshot differs from the next. buildSnapshot
 * derives each Item's stable id from its message id and fingerprints caller-supplied signature
 * strings. diff matches items across snapshots by stable id and pairs removed local items with
 * inserted server items as promotions. ShadowValidator keeps the last snapshot per target, so
 * successive accept calls yield a diff. Anchors store a stable id, so a scroll position captured
 * against one snapshot can be found by index in a later one.
 */
package ru.ralmeno.app

internal object ChatVirtualMessageAdapterFoundation {
    private const val FNV_OFFSET_BASIS = -3750763034362895579L
    private const val FNV_PRIME = 1099511628211L
    /**
     * Fallback stable ids start here and count up by list index. They are negative and lie in the
     * same range as ids mapped from negative message ids.
     */
    private const val FALLBACK_ID_BASE = Long.MIN_VALUE / 2

    /**
     * One row of a snapshot. contentVersion and promotionKey are 64-bit fingerprints of caller
     * strings, and the two grouped flags come from the caller's predicate.
     */
    data class Item(
        val messageId: Long,
        val stableId: Long,
        val contentVersion: Long,
        val promotionKey: Long,
        val dateKey: String,
        val groupedWithPrevious: Boolean,
        val groupedWithNext: Boolean
    )

    data class Snapshot(
        val targetKey: String,
        val items: List<Item>,
        val indexByStableId: Map<Long, Int>
    ) {
        /**
         * Returns null when no item has this stable id. With duplicate stable ids the map holds
         * the last index written.
         */
        fun indexOfStableId(stableId: Long): Int? = indexByStableId[stableId]

        fun itemForMessageId(messageId: Long): Item? {
            // Zero and Long.MIN_VALUE have no stable id, so items that received a fallback id
            // cannot be found by message id.
            val stableId = stableIdForMessageId(messageId) ?: return null
            return indexByStableId[stableId]?.let(items::get)
        }
    }

    data class Promotion(
        val localMessageId: Long,
        val localStableId: Long,
        val serverMessageId: Long,
        val serverStableId: Long
    )

    /**
     * Counts for one diff. Inserted and removed leave out items that were paired as promotions.
     */
    data class DiffSummary(
        val inserted: Int,
        val removed: Int,
        val moved: Int,
        val contentChanged: Int,
        val presentationChanged: Int,
        val promotions: List<Promotion>
    ) {
        companion object {
            val EMPTY = DiffSummary(
                inserted = 0,
                removed = 0,
                moved = 0,
                contentChanged = 0,
                presentationChanged = 0,
                promotions = emptyList()
            )
        }
    }

    data class ValidationReport(
        val targetKey: String,
        val itemCount: Int,
        val violations: List<String>,
        val diff: DiffSummary,
        val snapshot: Snapshot
    ) {
        /**
         * True only when buildSnapshot recorded no violations. The diff does not affect it.
         */
        val valid: Boolean
            get() = violations.isEmpty()
    }

    data class SnapshotBuild(
        val snapshot: Snapshot,
        val violations: List<String>
    )

    data class Anchor(
        val stableId: Long,
        val offsetFromViewportStartPx: Int,
        val alignBottom: Boolean
    )

    data class AnchorResolution(
        val adapterIndex: Int,
        val offsetFromViewportStartPx: Int,
        val alignBottom: Boolean
    )

    /**
     * Holds one baseline snapshot. Each accept replaces it, and clear drops it so the next accept
     * reports DiffSummary.EMPTY.
     */
    class ShadowValidator {
        private var previousTargetKey: String? = null
        private var previousSnapshot: Snapshot? = null

        fun <T> accept(
            targetKey: String,
            messages: List<T>,
            messageIdOf: (T) -> Long,
            contentSignatureOf: (T) -> String,
            promotionSignatureOf: (T) -> String,
            dateKeyOf: (T) -> String,
            groupedWithPrevious: (T?, T?) -> Boolean
        ): ValidationReport {
            val build = buildSnapshot(
                targetKey = targetKey,
                messages = messages,
                messageIdOf = messageIdOf,
                contentSignatureOf = contentSignatureOf,
                promotionSignatureOf = promotionSignatureOf,
                dateKeyOf = dateKeyOf,
                groupedWithPrevious = groupedWithPrevious
            )
            // Only diff against the previous snapshot when it belongs to the same target.
            val previous = previousSnapshot?.takeIf { previousTargetKey == targetKey }
            // The first call, a call after clear, or a call with a new targetKey has nothing to
            // diff against and reports DiffSummary.EMPTY.
            val diff = previous?.let { diff(it, build.snapshot) } ?: DiffSummary.EMPTY
            // The baseline is replaced even when violations were found, so the next call diffs
            // against this snapshot.
            previousTargetKey = targetKey
            previousSnapshot = build.snapshot
            return ValidationReport(
                targetKey = targetKey,
                itemCount = build.snapshot.items.size,
                violations = build.violations,
                diff = diff,
                snapshot = build.snapshot
            )
        }

        fun clear() {
            previousTargetKey = null
            previousSnapshot = null
        }
    }

    /**
     * Violations are collected, not thrown, and every message still yields exactly one Item in
     * list order.
     */
    internal fun <T> buildSnapshot(
        targetKey: String,
        messages: List<T>,
        messageIdOf: (T) -> Long,
        contentSignatureOf: (T) -> String,
        promotionSignatureOf: (T) -> String,
        dateKeyOf: (T) -> String,
        groupedWithPrevious: (T?, T?) -> Boolean
    ): SnapshotBuild {
        val violations = ArrayList<String>()
        val items = ArrayList<Item>(messages.size)
        val seenMessageIds = HashSet<Long>(messages.size * 2)
        val seenStableIds = HashSet<Long>(messages.size * 2)
        messages.forEachIndexed { index, message ->
            val messageId = messageIdOf(message)
            val stableId = stableIdForMessageId(messageId)
            // Both zero and Long.MIN_VALUE yield a null stableId, so both are reported under this
            // label.
            if (messageId == 0L || stableId == null) violations += "message_id_zero:index=$index"
            // The item is still added; only the violation records the repeat.
            if (!seenMessageIds.add(messageId)) violations += "duplicate_message_id:id=$messageId:index=$index"
            // An id with no stable id falls back to one derived from its index, for example index
            // 3 gives Long.MIN_VALUE / 2 + 3. The set below reports it if that value was already
            // taken.
            val stable = stableId ?: fallbackStableId(index)
            if (!seenStableIds.add(stable)) violations += "duplicate_stable_id:id=$stable:index=$index"
            val previous = messages.getOrNull(index - 1)
            val next = messages.getOrNull(index + 1)
            // The predicate gets (previous, current). For the first item previous is null, and for
            // the last item next is null in the call below.
            val groupedPrevious = groupedWithPrevious(previous, message)
            // This is the same argument pair that the next item uses for its groupedWithPrevious,
            // so both flags of a boundary come from identical calls.
            val groupedNext = groupedWithPrevious(message, next)
            if (index == 0 && groupedPrevious) violations += "first_item_grouped_with_previous"
            if (index == messages.lastIndex && groupedNext) violations += "last_item_grouped_with_next"
            items += Item(
                messageId = messageId,
                stableId = stable,
                contentVersion = fingerprint64(contentSignatureOf(message)),
                promotionKey = fingerprint64(promotionSignatureOf(message)),
                dateKey = dateKeyOf(message),
                groupedWithPrevious = groupedPrevious,
                groupedWithNext = groupedNext
            )
        }

        // Both sides of each boundary come from the same argument pair, so a mismatch here means
        // the predicate gave different answers for the same messages.
        for (index in 1 until items.size) {
            if (items[index - 1].groupedWithNext != items[index].groupedWithPrevious) {
                violations += "group_boundary_mismatch:index=$index"
            }
        }

        val indexByStableId = LinkedHashMap<Long, Int>(items.size * 2)
        // With duplicate stable ids the later index overwrites the earlier one, so the map can be
        // smaller than items.
        items.forEachIndexed { index, item -> indexByStableId[item.stableId] = index }
        return SnapshotBuild(
            snapshot = Snapshot(
                targetKey = targetKey,
                items = items,
                indexByStableId = indexByStableId
            ),
            violations = violations
        )
    }

    internal fun diff(old: Snapshot, new: Snapshot): DiffSummary {
        // Snapshots of different targets are never compared.
        if (old.targetKey != new.targetKey) return DiffSummary.EMPTY
        val oldIds = old.indexByStableId.keys
        val newIds = new.indexByStableId.keys
        // Membership is by stable id only, so a message whose content changed stays matched rather
        // than counting as removed and inserted.
        val removed = old.items.filterNot { it.stableId in newIds }
        val inserted = new.items.filterNot { it.stableId in oldIds }
        val promotions = detectPromotions(removed, inserted)
        val promotedLocalIds = promotions.mapTo(HashSet()) { it.localStableId }
        val promotedServerIds = promotions.mapTo(HashSet()) { it.serverStableId }
        var moved = 0
        var contentChanged = 0
        var presentationChanged = 0
        // Only items present in both snapshots are compared. Promoted pairs have different stable
        // ids, so their content is not compared here.
        new.items.forEachIndexed { newIndex, newItem ->
            val oldIndex = old.indexByStableId[newItem.stableId] ?: return@forEachIndexed
            val oldItem = old.items[oldIndex]
            // Index shifts count as moves: old [A, B] and new [X, A, B] give inserted 1 and moved
            // 2.
            if (oldIndex != newIndex) moved += 1
            if (oldItem.contentVersion != newItem.contentVersion) contentChanged += 1
            // Presentation covers the date key and neighbor grouping flags, separate from the
            // content fingerprint.
            if (oldItem.dateKey != newItem.dateKey ||
                oldItem.groupedWithPrevious != newItem.groupedWithPrevious ||
                oldItem.groupedWithNext != newItem.groupedWithNext
            ) {
                presentationChanged += 1
            }
        }
        // Promoted pairs count neither as inserted nor as removed.
        return DiffSummary(
            inserted = inserted.count { it.stableId !in promotedServerIds },
            removed = removed.count { it.stableId !in promotedLocalIds },
            moved = moved,
            contentChanged = contentChanged,
            presentationChanged = presentationChanged,
            promotions = promotions
        )
    }

    // Pairs a removed local (negative id) message with an inserted server (positive id) message
    // when exactly one of each shares the same promotion key.
    private fun detectPromotions(removed: List<Item>, inserted: List<Item>): List<Promotion> {
        // Zero ids fall on neither side. Items sharing a key are grouped, and a key held by two or
        // more items on either side yields no promotion.
        val removedLocals = removed.filter { it.messageId < 0L }.groupBy { it.promotionKey }
        val insertedServers = inserted.filter { it.messageId > 0L }.groupBy { it.promotionKey }
        val promotions = ArrayList<Promotion>()
        removedLocals.forEach { (key, locals) ->
            if (locals.size != 1) return@forEach
            val servers = insertedServers[key].orEmpty()
            if (servers.size != 1) return@forEach
            val local = locals.single()
            val server = servers.single()
            promotions += Promotion(
                localMessageId = local.messageId,
                localStableId = local.stableId,
                serverMessageId = server.messageId,
                serverStableId = server.stableId
            )
        }
        return promotions
    }

    internal fun captureAnchor(
        messageId: Long,
        offsetFromViewportStartPx: Int,
        alignBottom: Boolean
    ): Anchor? {
        // Zero and Long.MIN_VALUE give no anchor.
        val stableId = stableIdForMessageId(messageId) ?: return null
        return Anchor(
            stableId = stableId,
            offsetFromViewportStartPx = offsetFromViewportStartPx,
            alignBottom = alignBottom
        )
    }

    internal fun resolveAnchor(snapshot: Snapshot, anchor: Anchor?): AnchorResolution? {
        anchor ?: return null
        // Null when the anchored item is gone from this snapshot. A local message promoted to a
        // server id gets a new stable id, so an anchor captured on it no longer resolves.
        val index = snapshot.indexOfStableId(anchor.stableId) ?: return null
        return AnchorResolution(
            adapterIndex = index,
            offsetFromViewportStartPx = anchor.offsetFromViewportStartPx,
            alignBottom = anchor.alignBottom
        )
    }

    // Positive ids are used as is; negative ids are mapped to Long.MIN_VALUE - id; zero and MIN_VALUE have none.
    internal fun stableIdForMessageId(messageId: Long): Long? {
        return when {
            messageId > 0L -> messageId
            // For example, -1 maps to Long.MIN_VALUE + 1, and Long.MIN_VALUE + 1 maps to -1.
            // Negative ids therefore map one-to-one onto negative stable ids and never meet
            // positive ones.
            messageId < 0L && messageId != Long.MIN_VALUE -> Long.MIN_VALUE - messageId
            else -> null
        }
    }

    // 64-bit FNV-1a over the UTF-16 chars of the value.
    internal fun fingerprint64(value: String): Long {
        // An empty string returns the offset basis unchanged.
        var hash = FNV_OFFSET_BASIS
        value.forEach { char ->
            hash = hash xor char.code.toLong()
            // Long multiplication wraps on overflow, which gives the modulo 2^64 product the hash
            // relies on.
            hash *= FNV_PRIME
        }
        return hash
    }

    /**
     * Depends only on position, so the same fallback item at a different index gets a different
     * stable id and shows as removed plus inserted in diff.
     */
    private fun fallbackStableId(index: Int): Long = FALLBACK_ID_BASE + index.toLong()
}

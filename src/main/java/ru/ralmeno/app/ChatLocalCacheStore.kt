/*
 * Keeps a per-user chat cache in SQLite across three tables: message rows, one state row per
 * conversation (pagination bounds, pinned message, delete-journal cursor) and tombstones for
 * deleted messages, all keyed by owner, target type, room and room chat. Public suspend methods
 * move to Dispatchers.IO, validate the target, and most writes open a transaction and call
 * SQLiteDatabase extension helpers ending in Locked that share it. Every read hides tombstoned
 * messages with a NOT EXISTS subquery. Before a write trusts the stored state row,
 * readTargetIntegrityLocked compares that row with the rows actually visible. Deletion-delta pages
 * must arrive in cursor order against a trusted cursor, while a rebase wipes a conversation and
 * rewrites it whole.
 */
package ru.ralmeno.app

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The constructor is internal, so code outside the module goes through getInstance, which keeps
 * one store per database path; the database parameter defaults to the shared
 * ChatLocalCacheDatabase built from the application context.
 */
class ChatLocalCacheStore internal constructor(
    context: Context,
    internal val database: ChatLocalCacheDatabase = ChatLocalCacheDatabase.getInstance(context.applicationContext)
) {

    /**
     * Reads the readable database's version on the IO dispatcher, which opens the database as a
     * side effect; the returned number is just that version.
     */
    suspend fun ensureCreated(): Int = withContext(Dispatchers.IO) {
        database.readableDatabase.version
    }

    suspend fun upsertMessages(
        target: ChatLocalCacheTarget,
        records: List<ChatCachedMessageRecord>
    ): Int = withContext(Dispatchers.IO) {
        // Keeps only records that belong to the target, have a positive id and have no tombstone,
        // querying the tombstone table once per record before any transaction starts. Example:
        // three records with ids 0, 7 and 9, where 9 has a tombstone, leave only 7. If nothing
        // survives, or the target itself fails validation, 0 is returned without opening the
        // writable database.
        val normalized = records
            .filter { record ->
                target.validate() &&
                    record.matchesTarget(target) &&
                    record.messageId > 0L &&
                    !database.readableDatabase.hasTombstoneLocked(target, record.messageId)
            }
            .ifEmpty { return@withContext 0 }
        val db = database.writableDatabase
        var written = 0
        // All inserts share one transaction, so an exception partway through rolls back every row
        // written so far in this call.
        db.beginTransaction()
        try {
            // CONFLICT_REPLACE replaces a row that collides on a uniqueness constraint, so
            // re-sending a message overwrites its cached copy instead of failing.
            normalized.forEach { record ->
                val rowId = db.insertWithOnConflict(
                    "chat_cached_messages",
                    null,
                    record.toContentValues(),
                    SQLiteDatabase.CONFLICT_REPLACE
                )
                // insertWithOnConflict returns -1 when the insert fails; such records are left out
                // of the count instead of aborting the batch.
                if (rowId != -1L) {
                    written += 1
                }
            }
            // endTransaction in the finally block commits only when this mark has been set, so any
            // exception before it discards the whole batch.
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        written
    }

    /**
     * Returns up to limit of the newest visible messages in ascending id order, with no lower
     * bound on ids.
     */
    suspend fun latestMessages(
        target: ChatLocalCacheTarget,
        limit: Int
    ): List<ChatCachedMessageRecord> = withContext(Dispatchers.IO) {
        // An invalid target never reaches SQL and yields an empty list.
        if (!target.validate()) return@withContext emptyList()
        database.readableDatabase.queryMessagesLocked(
            target = target,
            beforeMessageId = null,
            limit = limit
        )
    }

    /**
     * Pages backwards from beforeMessageId (exclusive), returning up to limit visible messages
     * older than it in ascending order.
     */
    suspend fun messagesBefore(
        target: ChatLocalCacheTarget,
        beforeMessageId: Long,
        limit: Int
    ): List<ChatCachedMessageRecord> = withContext(Dispatchers.IO) {
        // A non-positive cursor is rejected, because the query would only compare it against
        // positive ids and return nothing meaningful.
        if (!target.validate() || beforeMessageId <= 0L) return@withContext emptyList()
        database.readableDatabase.queryMessagesLocked(
            target = target,
            beforeMessageId = beforeMessageId,
            limit = limit
        )
    }

    /**
     * Returns the single state row for the target, or null when the target is invalid or has no
     * row.
     */
    suspend fun getTargetState(target: ChatLocalCacheTarget): ChatCachedTargetState? =
        withContext(Dispatchers.IO) {
            if (!target.validate()) return@withContext null
            database.readableDatabase.query(
                "chat_cached_target_state",
                null,
                TARGET_WHERE,
                target.whereArgs(),
                null,
                null,
                null,
                "1"
            ).use { cursor ->
                if (cursor.moveToFirst()) cursor.readTargetState() else null
            }
        }

    /**
     * Reads messages, state and integrity inside one transaction, so all three describe the same
     * database contents. The integrity value is computed from the bounds of every visible row of
     * the target, not only the limit rows returned here.
     */
    internal suspend fun readConversationSnapshot(
        target: ChatLocalCacheTarget,
        limit: Int
    ): ChatCachedConversationSnapshot = withContext(Dispatchers.IO) {
        // An invalid target yields an empty NO_CACHE snapshot without touching the database.
        if (!target.validate()) {
            return@withContext ChatCachedConversationSnapshot(
                target = target,
                messages = emptyList(),
                targetState = null,
                integrity = ChatCachedConversationSnapshot.Integrity.NO_CACHE
            )
        }
        val db = database.readableDatabase
        db.beginTransaction()
        try {
            val messages = db.queryMessagesLocked(
                target = target,
                beforeMessageId = null,
                limit = limit
            )
            val targetState = db.readTargetStateLocked(target)
            ChatCachedConversationSnapshot(
                target = target,
                messages = messages,
                targetState = targetState,
                integrity = db.readTargetIntegrityLocked(target, targetState)
            )
        } finally {
            // Only reads happen here, so ending the transaction without marking it successful
            // discards nothing.
            db.endTransaction()
        }
    }

    /**
     * Replaces the whole state row in a single insert outside any transaction; the target rebuilt
     * from the state's key fields must validate first.
     */
    suspend fun upsertTargetState(state: ChatCachedTargetState): Boolean = withContext(Dispatchers.IO) {
        if (
            !ChatLocalCacheTarget(
                ownerAppUserId = state.ownerAppUserId,
                targetType = state.targetType,
                roomId = state.roomId,
                roomChatId = state.roomChatId
            ).validate()
        ) {
            // An invalid key yields false and writes nothing.
            return@withContext false
        }
        // The state's own delete-cursor check also has to pass before anything is written.
        if (!state.hasValidDeleteCursorState()) {
            return@withContext false
        }
        // CONFLICT_REPLACE overwrites every column of an existing row for the same target with the
        // values from state.
        val rowId = database.writableDatabase.insertWithOnConflict(
            "chat_cached_target_state",
            null,
            state.toContentValues(),
            SQLiteDatabase.CONFLICT_REPLACE
        )
        rowId != -1L
    }

    /**
     * Sets only the pinned message columns and cache_updated_at, creating a placeholder state row
     * first if none exists. A pinnedMessageId of 0 is accepted, while negative ids are rejected.
     */
    internal suspend fun updatePinnedState(
        target: ChatLocalCacheTarget,
        pinnedMessageId: Long,
        pinnedAuthor: String,
        pinnedText: String,
        cacheUpdatedAt: Long
    ): Boolean = withContext(Dispatchers.IO) {
        if (!target.validate() || pinnedMessageId < 0L) return@withContext false
        // This same set is reused for the update below, so an existing row keeps every other
        // column unchanged.
        val pinnedValues = ContentValues().apply {
            put("pinned_message_id", pinnedMessageId)
            put("pinned_author", pinnedAuthor)
            put("pinned_text", pinnedText)
            put("cache_updated_at", cacheUpdatedAt)
        }
        // Creates an empty state row if none exists yet, then only touches the pinned columns
        val values = ContentValues(pinnedValues).apply {
            put("owner_app_user_id", target.ownerAppUserId)
            put("target_type", target.targetType)
            put("room_id", target.roomId)
            put("room_chat_id", target.roomChatId)
            put("has_more_older", 0)
            put("oldest_loaded_message_id", 0L)
            put("newest_loaded_message_id", 0L)
            // A zero latest_snapshot_at makes classifyBoundsIntegrity rate a placeholder row
            // INCOMPLETE, so snapshot writes will not treat it as trusted state.
            put("latest_snapshot_at", 0L)
            put("older_end_reached", 0)
            put("delete_journal_version", 0)
            put("delete_cursor", 0L)
            // A new placeholder row starts with an untrusted delete cursor, so deletion deltas are
            // rejected for it until a rebase sets a trusted cursor.
            put("delete_cursor_trusted", 0)
        }
        val db = database.writableDatabase
        // CONFLICT_IGNORE leaves an existing row untouched; the insert and the update are two
        // separate statements with no transaction around them.
        db.insertWithOnConflict(
            "chat_cached_target_state",
            null,
            values,
            SQLiteDatabase.CONFLICT_IGNORE
        )
        // Returns true when the update changed at least one row, which holds once the row exists.
        db.update(
            "chat_cached_target_state",
            pinnedValues,
            TARGET_WHERE,
            target.whereArgs()
        ) != 0
    }

    /**
     * Writes the newest page from the server together with the recomputed state row in one
     * transaction. When the stored state is trusted the page is merged into the cache; otherwise
     * the conversation's messages are replaced.
     */
    internal suspend fun writeLatestSnapshotAtomically(
        target: ChatLocalCacheTarget,
        records: List<ChatCachedMessageRecord>,
        serverSeenAt: Long,
        cacheUpdatedAt: Long,
        hasMoreOlder: Boolean,
        pinnedMessageId: Long,
        pinnedMessageSenderName: String,
        pinnedMessageContent: String
    ): ChatLocalCacheAtomicWriteResult = withContext(Dispatchers.IO) {
        // An invalid target returns a zero-count result with targetStateWritten false and touches
        // nothing.
        if (!target.validate()) {
            return@withContext ChatLocalCacheAtomicWriteResult(0, false)
        }
        // Normalizes the page: records from other targets and non-positive ids are dropped, the
        // first record for each id wins, and the rest are sorted ascending. Example: ids 12, 10,
        // 12 become 10, 12.
        val normalized = records
            .filter { record -> record.matchesTarget(target) && record.messageId > 0L }
            .distinctBy { record -> record.messageId }
            .sortedBy { record -> record.messageId }
        val db = database.writableDatabase
        db.beginTransaction()
        try {
            // State and integrity are read inside the transaction, before any write, so the
            // decisions below describe the cache as it was before this page.
            val existing = db.readTargetStateLocked(target)
            val existingIntegrity = db.readTargetIntegrityLocked(target, existing)
            val firstMessageId = normalized.minOfOrNull { record -> record.messageId }
            // True when a trusted cache receives a page that starts at or below its stored oldest
            // id. Example: stored oldest 100 and page ids 95 to 120 give true.
            val appliedOlderReplay = normalized.isNotEmpty() &&
                existingIntegrity == ChatCachedConversationSnapshot.Integrity.CONSISTENT &&
                existing != null &&
                existing.oldestLoadedMessageId > 0L &&
                firstMessageId != null &&
                firstMessageId <= existing.oldestLoadedMessageId
            // An empty page cannot be checked against an untrusted cache, so this flag leaves both
            // messages and state exactly as they are.
            val skipUntrustedEmptySnapshot = normalized.isEmpty() &&
                existingIntegrity != ChatCachedConversationSnapshot.Integrity.CONSISTENT
            // Because appliedOlderReplay requires CONSISTENT, this ends up true exactly when the
            // stored state is not CONSISTENT and the page is non-empty. In that case the old rows
            // are deleted and the page replaces them.
            val shouldClearBeforeReplace = !appliedOlderReplay &&
                !skipUntrustedEmptySnapshot &&
                existingIntegrity != ChatCachedConversationSnapshot.Integrity.CONSISTENT
            val recordsToWrite = if (skipUntrustedEmptySnapshot) {
                emptyList()
            } else {
                normalized
            }
            // The delete covers tombstoned rows of the target as well, since it filters only on
            // the target key.
            val messagesDeleted = if (shouldClearBeforeReplace) {
                db.delete(
                    "chat_cached_messages",
                    TARGET_WHERE,
                    target.whereArgs()
                )
            } else {
                0
            }
            // Each record is stamped with this write's serverSeenAt and cacheUpdatedAt before the
            // replace-insert, whatever timestamps it arrived with.
            val messagesWritten = recordsToWrite.count { record ->
                val actualRecord = record.copy(serverSeenAt = serverSeenAt, cacheUpdatedAt = cacheUpdatedAt)
                val rowId = db.insertWithOnConflict(
                    "chat_cached_messages",
                    null,
                    actualRecord.toContentValues(),
                    SQLiteDatabase.CONFLICT_REPLACE
                )
                rowId != -1L
            }
            // In the skip case the state row is not rewritten, and the branch counts as success so
            // the transaction still commits.
            val targetStateUpdated = if (skipUntrustedEmptySnapshot) {
                true
            } else {
                // Bounds are read after the inserts, so the untrusted branch of buildLatestState
                // sees only the rows that are now visible.
                val actualBounds = db.readActualMessageBoundsLocked(target)
                val state = buildLatestState(
                    target = target,
                    records = recordsToWrite,
                    existing = existing,
                    existingIntegrity = existingIntegrity,
                    actualBounds = actualBounds,
                    serverSeenAt = serverSeenAt,
                    cacheUpdatedAt = cacheUpdatedAt,
                    hasMoreOlder = hasMoreOlder,
                    pinnedMessageId = pinnedMessageId,
                    pinnedMessageSenderName = pinnedMessageSenderName,
                    pinnedMessageContent = pinnedMessageContent
                )
                // Returns false instead of throwing when the built state fails validation.
                db.upsertTargetStateLocked(state)
            }
            if (!targetStateUpdated) {
                // Throwing here skips setTransactionSuccessful, so the message inserts and deletes
                // are rolled back along with the state.
                throw SQLiteException("Failed to update chat cache target state")
            }
            db.setTransactionSuccessful()
            ChatLocalCacheAtomicWriteResult(
                writtenMessages = messagesWritten,
                targetStateWritten = true
            )
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Appends an older page and updates the state row in one transaction. Tombstoned ids are
     * excluded, but unlike the latest-snapshot path nothing is deduplicated, sorted or deleted.
     */
    internal suspend fun writeOlderPageAtomically(
        target: ChatLocalCacheTarget,
        records: List<ChatCachedMessageRecord>,
        serverSeenAt: Long,
        cacheUpdatedAt: Long,
        hasMoreOlder: Boolean
    ): ChatLocalCacheAtomicWriteResult = withContext(Dispatchers.IO) {
        if (!target.validate()) {
            return@withContext ChatLocalCacheAtomicWriteResult(0, false)
        }
        // The tombstone check runs once per record before the transaction begins.
        val normalized = records.filter { record ->
            record.matchesTarget(target) &&
                record.messageId > 0L &&
                !database.writableDatabase.hasTombstoneLocked(target, record.messageId)
        }
        val db = database.writableDatabase
        db.beginTransaction()
        try {
            // Integrity is judged before the inserts, so buildOlderState decides whether to extend
            // the stored bounds or rebuild them from the rows on disk.
            val existing = db.readTargetStateLocked(target)
            val existingIntegrity = db.readTargetIntegrityLocked(target, existing)
            // Records are stamped with this write's timestamps and replace-inserted; the count
            // leaves out failed inserts.
            val messagesWritten = normalized.count { record ->
                val actualRecord = record.copy(serverSeenAt = serverSeenAt, cacheUpdatedAt = cacheUpdatedAt)
                val rowId = db.insertWithOnConflict(
                    "chat_cached_messages",
                    null,
                    actualRecord.toContentValues(),
                    SQLiteDatabase.CONFLICT_REPLACE
                )
                rowId != -1L
            }
            // Bounds read after the inserts feed the untrusted branch of buildOlderState.
            val actualBounds = db.readActualMessageBoundsLocked(target)
            val state = buildOlderState(
                target = target,
                records = normalized,
                existing = existing,
                existingIntegrity = existingIntegrity,
                actualBounds = actualBounds,
                cacheUpdatedAt = cacheUpdatedAt,
                hasMoreOlder = hasMoreOlder
            )
            // A state that fails validation aborts the transaction, so the page's messages are
            // rolled back as well.
            val targetStateUpdated = db.upsertTargetStateLocked(state)
            if (!targetStateUpdated) {
                throw SQLiteException("Failed to update chat cache target state")
            }
            db.setTransactionSuccessful()
            ChatLocalCacheAtomicWriteResult(
                writtenMessages = messagesWritten,
                targetStateWritten = true
            )
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Records one deletion: the tombstone keeps the later of the stored and incoming deletedAt,
     * the cached row is removed, and the state row is reconciled, all in one transaction.
     */
    suspend fun applyTombstone(
        tombstone: ChatMessageTombstone
    ): Boolean = withContext(Dispatchers.IO) {
        // The target is rebuilt from the tombstone's own key fields, so the tombstone decides
        // which conversation is affected.
        val target = tombstone.target()
        if (!target.validate() || tombstone.messageId <= 0L) {
            return@withContext false
        }
        val db = database.writableDatabase
        db.beginTransaction()
        try {
            // Only the effective deletedAt is used here; the written flag and deleted-row count
            // are dropped.
            val effectiveDeletedAt = db.applyTombstoneLocked(
                target = target,
                tombstone = tombstone
            ).effectiveDeletedAt
            // Clears the pinned message when it is the deleted one, and zeroes the bounds when no
            // visible rows remain.
            db.reconcileTargetStateAfterTombstoneLocked(
                target = target,
                messageId = tombstone.messageId,
                effectiveDeletedAt = effectiveDeletedAt
            )
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        // This is reached only when no exception occurred; a failure inside the transaction
        // propagates to the caller instead.
        true
    }

    /**
     * Applies one server page of deletions and advances the stored delete cursor. Pages must be
     * applied in cursor order on top of a trusted cursor with a matching journal version, or the
     * page is rejected without changes.
     */
    internal suspend fun applyDeletionDeltaAtomically(
        target: ChatLocalCacheTarget,
        page: ChatDeletionDeltaApiClient.DeltaPage
    ): ChatLocalCacheDeletionDeltaApplyResult = withContext(Dispatchers.IO) {
        // Structural checks on the page run before the writable database is opened.
        if (!isValidDeletionDeltaPage(target, page)) {
            return@withContext ChatLocalCacheDeletionDeltaApplyResult.Rejected(ERROR_INVALID_DELETE_DELTA_PAGE)
        }
        val db = database.writableDatabase
        db.beginTransaction()
        try {
            // The same checks run again after the transaction starts; returning here leaves the
            // transaction unmarked, and nothing has been written yet.
            if (!isValidDeletionDeltaPage(target, page)) {
                return@withContext ChatLocalCacheDeletionDeltaApplyResult.Rejected(ERROR_INVALID_DELETE_DELTA_PAGE)
            }
            // There must be a state row; without one there is no cursor to continue from.
            val existing = db.readTargetStateLocked(target)
                ?: return@withContext ChatLocalCacheDeletionDeltaApplyResult.Rejected(ERROR_DELETE_CURSOR_UNTRUSTED)
            if (!existing.deleteCursorTrusted) {
                return@withContext ChatLocalCacheDeletionDeltaApplyResult.Rejected(ERROR_DELETE_CURSOR_UNTRUSTED)
            }
            // A different journal version means the stored cursor cannot be compared with the
            // page's cursors.
            if (existing.deleteJournalVersion != page.deleteJournalVersion) {
                return@withContext ChatLocalCacheDeletionDeltaApplyResult.Rejected(ERROR_DELETE_JOURNAL_VERSION_MISMATCH)
            }
            // The page must start exactly at the stored cursor. Example: with a stored cursor of
            // 40, a page with afterDeleteCursor 40 is applied, while one with 30 is rejected as
            // delete_cursor_mismatch.
            if (existing.deleteCursor != page.afterDeleteCursor) {
                return@withContext ChatLocalCacheDeletionDeltaApplyResult.Rejected(ERROR_DELETE_CURSOR_MISMATCH)
            }
            var tombstonesWritten = 0
            var cachedMessagesDeleted = 0
            // Starting from the stored cacheUpdatedAt keeps the value from moving backwards.
            // Example: stored 1000 with deletions effective at 900 and 1200 gives 1200.
            var maxEffectiveDeletedAt = existing.cacheUpdatedAt
            // Collects the deleted ids so the pinned message can be checked after the loop.
            val deletedMessageIds = LinkedHashSet<Long>()
            // Each deletion becomes a tombstone with source deletion_delta, using the
            // epoch-millisecond time as deletedAt; the cached row is removed whether or not an
            // earlier tombstone existed.
            page.deletions.forEach { deletion ->
                val result = db.applyTombstoneLocked(
                    target = target,
                    tombstone = ChatMessageTombstone(
                        ownerAppUserId = target.ownerAppUserId,
                        targetType = target.targetType,
                        roomId = target.roomId,
                        roomChatId = target.roomChatId,
                        messageId = deletion.messageId,
                        deletedAt = deletion.deletedAtEpochMs,
                        source = "deletion_delta"
                    )
                )
                // The tombstone counts only when it was written, which does not happen when an
                // existing tombstone has a later deletedAt.
                if (result.tombstoneWritten) {
                    tombstonesWritten++
                }
                cachedMessagesDeleted += result.cachedMessagesDeleted
                maxEffectiveDeletedAt = maxOf(maxEffectiveDeletedAt, result.effectiveDeletedAt)
                deletedMessageIds += deletion.messageId
            }
            // Bounds are read after all deletions, so a count of 0 means the conversation has no
            // visible rows left.
            val actualBounds = db.readActualMessageBoundsLocked(target)
            val pinnedDeleted = existing.pinnedMessageId > 0L && deletedMessageIds.contains(existing.pinnedMessageId)
            // Stored bounds are zeroed only when no visible rows remain. Deleting rows can only
            // narrow the actual range, so old bounds that covered it still cover it, and a
            // CONSISTENT state stays CONSISTENT.
            val nextState = existing.copy(
                oldestLoadedMessageId = if (actualBounds.count == 0) 0L else existing.oldestLoadedMessageId,
                newestLoadedMessageId = if (actualBounds.count == 0) 0L else existing.newestLoadedMessageId,
                pinnedMessageId = if (pinnedDeleted) 0L else existing.pinnedMessageId,
                pinnedAuthor = if (pinnedDeleted) "" else existing.pinnedAuthor,
                pinnedText = if (pinnedDeleted) "" else existing.pinnedText,
                cacheUpdatedAt = maxEffectiveDeletedAt,
                deleteJournalVersion = page.deleteJournalVersion,
                deleteCursor = page.nextDeleteCursor,
                deleteCursorTrusted = true
            )
            // A state that fails validation aborts the transaction and rolls back every tombstone
            // from this page.
            if (!db.upsertTargetStateLocked(nextState)) {
                throw SQLiteException("Failed to write atomic deletion delta target state")
            }
            db.setTransactionSuccessful()
            // The caller can use hasMoreDeletions and nextDeleteCursor to request the following
            // page.
            ChatLocalCacheDeletionDeltaApplyResult.Applied(
                tombstonesWritten = tombstonesWritten,
                cachedMessagesDeleted = cachedMessagesDeleted,
                previousDeleteCursor = existing.deleteCursor,
                nextDeleteCursor = page.nextDeleteCursor,
                hasMoreDeletions = page.hasMoreDeletions
            )
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Replaces the target's messages and tombstones with a complete server snapshot and writes a
     * fresh state with a trusted delete cursor at deleteHeadCursor, all in one transaction. The
     * existing state row is overwritten, not deleted.
     */
    internal suspend fun rebaseTargetAtomically(
        target: ChatLocalCacheTarget,
        records: List<ChatCachedMessageRecord>,
        hasMoreOlder: Boolean,
        pinnedMessageId: Long,
        pinnedAuthor: String,
        pinnedText: String,
        serverSeenAt: Long,
        cacheUpdatedAt: Long,
        deleteJournalVersion: Int,
        deleteHeadCursor: Long
    ): ChatLocalCacheTargetRebaseResult = withContext(Dispatchers.IO) {
        // Checks the input before the writable database is opened: a valid target, positive
        // timestamps, journal version 1, a non-negative cursor and pinned id, and unique records
        // that match the target.
        if (!isValidTargetRebaseInput(
                target = target,
                records = records,
                pinnedMessageId = pinnedMessageId,
                serverSeenAt = serverSeenAt,
                cacheUpdatedAt = cacheUpdatedAt,
                deleteJournalVersion = deleteJournalVersion,
                deleteHeadCursor = deleteHeadCursor
            )
        ) {
            return@withContext ChatLocalCacheTargetRebaseResult.Rejected(ERROR_INVALID_TARGET_REBASE)
        }
        val db = database.writableDatabase
        db.beginTransaction()
        try {
            // The check repeats inside the transaction; returning here leaves it unmarked before
            // any delete runs.
            if (!isValidTargetRebaseInput(
                    target = target,
                    records = records,
                    pinnedMessageId = pinnedMessageId,
                    serverSeenAt = serverSeenAt,
                    cacheUpdatedAt = cacheUpdatedAt,
                    deleteJournalVersion = deleteJournalVersion,
                    deleteHeadCursor = deleteHeadCursor
                )
            ) {
                return@withContext ChatLocalCacheTargetRebaseResult.Rejected(ERROR_INVALID_TARGET_REBASE)
            }
            val previousMessagesDeleted = db.delete(
                "chat_cached_messages",
                TARGET_WHERE,
                target.whereArgs()
            )
            // Tombstones are cleared before the inserts, so upsertMessagesLocked's tombstone check
            // cannot skip any snapshot record.
            val previousTombstonesDeleted = db.delete(
                "chat_message_tombstones",
                TARGET_WHERE,
                target.whereArgs()
            )
            // Records are written as given, without restamping their timestamps, and any failed
            // insert throws.
            val messagesWritten = db.upsertMessagesLocked(
                target = target,
                records = records,
                failOnInsertError = true
            )
            // With validated input and no tombstones left, every record should be written, so a
            // short count means something failed and the rebase is rolled back.
            if (messagesWritten != records.size) {
                throw SQLiteException("Failed to write full rebased chat cache snapshot")
            }
            // Bounds come straight from the snapshot's ids. An empty snapshot gives 0 and 0, which
            // classifyBoundsIntegrity rates CONSISTENT because serverSeenAt is positive.
            val nextState = ChatCachedTargetState(
                ownerAppUserId = target.ownerAppUserId,
                targetType = target.targetType,
                roomId = target.roomId,
                roomChatId = target.roomChatId,
                hasMoreOlder = hasMoreOlder,
                oldestLoadedMessageId = records.minOfOrNull { record -> record.messageId } ?: 0L,
                newestLoadedMessageId = records.maxOfOrNull { record -> record.messageId } ?: 0L,
                latestSnapshotAt = serverSeenAt,
                olderEndReached = !hasMoreOlder,
                pinnedMessageId = pinnedMessageId,
                pinnedAuthor = pinnedAuthor,
                pinnedText = pinnedText,
                cacheUpdatedAt = cacheUpdatedAt,
                deleteJournalVersion = deleteJournalVersion,
                deleteCursor = deleteHeadCursor,
                deleteCursorTrusted = true
            )
            // Failure here rolls back the wipe as well, leaving the previous cache intact.
            if (!db.upsertTargetStateLocked(nextState)) {
                throw SQLiteException("Failed to write rebased chat cache target state")
            }
            db.setTransactionSuccessful()
            ChatLocalCacheTargetRebaseResult.Applied(
                previousMessagesDeleted = previousMessagesDeleted,
                previousTombstonesDeleted = previousTombstonesDeleted,
                messagesWritten = messagesWritten,
                deleteJournalVersion = deleteJournalVersion,
                deleteCursor = deleteHeadCursor
            )
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Deletes all cached data for every local target of the owner that is absent from the given
     * set, which is treated as the full list of the owner's conversations. An empty set passes
     * validation, so it clears every target of the owner.
     */
    internal suspend fun invalidateTargetsNotInCompleteAuthoritativeSetAtomically(
        ownerAppUserId: Long,
        authoritativeTargets: Set<ChatLocalCacheTarget>
    ): ChatLocalCacheAuthoritativeInvalidationResult = withContext(Dispatchers.IO) {
        // Every target in the set must validate and belong to ownerAppUserId; one bad entry
        // rejects the whole call.
        if (!isValidAuthoritativeTargetSet(ownerAppUserId, authoritativeTargets)) {
            return@withContext ChatLocalCacheAuthoritativeInvalidationResult.Rejected(ERROR_INVALID_AUTHORITATIVE_TARGET_SET)
        }
        // Validation inside the transaction and the membership tests below both use this snapshot,
        // not the parameter.
        val authoritativeSnapshot = authoritativeTargets.toSet()
        val db = database.writableDatabase
        db.beginTransaction()
        try {
            if (!isValidAuthoritativeTargetSet(ownerAppUserId, authoritativeSnapshot)) {
                return@withContext ChatLocalCacheAuthoritativeInvalidationResult.Rejected(ERROR_INVALID_AUTHORITATIVE_TARGET_SET)
            }
            // Targets are gathered from all three tables, so a target that has only tombstones or
            // only a state row is still found.
            val localTargets = db.readLocalTargetsLocked(ownerAppUserId)
            // A local target counts as stale unless an equal ChatLocalCacheTarget, matching on
            // owner, type, room and room chat, is in the snapshot.
            val staleTargets = localTargets.filterNot { target -> target in authoritativeSnapshot }
            var cachedMessagesDeleted = 0
            var targetStatesDeleted = 0
            var tombstonesDeleted = 0
            // The messages, state row and tombstones of each stale target are removed together, so
            // no orphaned rows remain for it.
            staleTargets.forEach { target ->
                cachedMessagesDeleted += db.delete(
                    "chat_cached_messages",
                    TARGET_WHERE,
                    target.whereArgs()
                )
                targetStatesDeleted += db.delete(
                    "chat_cached_target_state",
                    TARGET_WHERE,
                    target.whereArgs()
                )
                tombstonesDeleted += db.delete(
                    "chat_message_tombstones",
                    TARGET_WHERE,
                    target.whereArgs()
                )
            }
            db.setTransactionSuccessful()
            ChatLocalCacheAuthoritativeInvalidationResult.Applied(
                staleTargetsDeleted = staleTargets.size,
                cachedMessagesDeleted = cachedMessagesDeleted,
                targetStatesDeleted = targetStatesDeleted,
                tombstonesDeleted = tombstonesDeleted
            )
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Keeps only the newest maxMessages visible messages of the target and removes every cached
     * row with a smaller id, then widens the state row so it reports more older history.
     */
    internal suspend fun pruneTargetMessages(
        target: ChatLocalCacheTarget,
        maxMessages: Int
    ): ChatLocalCachePruneResult = withContext(Dispatchers.IO) {
        // An invalid target or a maxMessages below 1 returns zero counts without opening a
        // transaction.
        if (!target.validate() || maxMessages < 1) {
            return@withContext ChatLocalCachePruneResult(target, maxMessages, 0, 0, 0)
        }
        val db = database.writableDatabase
        db.beginTransaction()
        try {
            // The cutoff is the id of the maxMessages-th newest visible message. Example: visible
            // ids 1 to 10 with maxMessages 3 give cutoff 8, so ids 1 to 7 are deleted; with only
            // two visible messages the cutoff is 0 and nothing is deleted.
            val cutoffMessageId = db.readRetentionCutoffMessageIdLocked(target, maxMessages)
            val messagesDeleted = if (cutoffMessageId > 0L) {
                db.deleteMessagesOlderThanLocked(target, cutoffMessageId)
            } else {
                0
            }
            // Bounds are read after the delete, and their count is the number of visible messages
            // kept.
            val remainingBounds = db.readActualMessageBoundsLocked(target)
            // The state row is reconciled only when something was deleted; otherwise its bounds
            // are left as they were.
            val targetStatesUpdated = if (messagesDeleted > 0) {
                db.reconcileTargetStateAfterPruneLocked(target, remainingBounds)
                1
            } else {
                0
            }
            db.setTransactionSuccessful()
            ChatLocalCachePruneResult(
                target = target,
                maxMessages = maxMessages,
                // An upper bound: the delete also counts tombstoned rows the visible count leaves out.
                beforeCount = remainingBounds.count + messagesDeleted,
                afterCount = remainingBounds.count,
                deletedCount = messagesDeleted
            )
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Returns false for an invalid target or a non-positive id without querying.
     */
    suspend fun hasTombstone(target: ChatLocalCacheTarget, messageId: Long): Boolean =
        withContext(Dispatchers.IO) {
            if (!target.validate() || messageId <= 0L) return@withContext false
            database.readableDatabase.hasTombstoneLocked(target, messageId)
        }

    /**
     * Removes everything cached for one owner from all three tables in a single transaction; a
     * non-positive owner id is ignored.
     */
    suspend fun clearOwner(ownerAppUserId: Long): Unit = withContext(Dispatchers.IO) {
        if (ownerAppUserId <= 0L) return@withContext
        val db = database.writableDatabase
        db.beginTransaction()
        try {
            db.delete(
                "chat_cached_messages",
                "owner_app_user_id = ?",
                arrayOf(ownerAppUserId.toString())
            )
            db.delete(
                "chat_cached_target_state",
                "owner_app_user_id = ?",
                arrayOf(ownerAppUserId.toString())
            )
            db.delete(
                "chat_message_tombstones",
                "owner_app_user_id = ?",
                arrayOf(ownerAppUserId.toString())
            )
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Builds the message page query: visible rows of the target with positive ids, optionally
     * below beforeMessageId, newest first and limited, then reversed. Example: ids 1 to 10 with
     * limit 3 select 10, 9, 8 and return 8, 9, 10.
     */
    internal fun SQLiteDatabase.queryMessagesLocked(
        target: ChatLocalCacheTarget,
        beforeMessageId: Long?,
        limit: Int
    ): List<ChatCachedMessageRecord> {
        val sql = buildString {
            append("SELECT m.* FROM chat_cached_messages m ")
            append("WHERE m.owner_app_user_id = ? ")
            append("AND m.target_type = ? ")
            append("AND m.room_id = ? ")
            append("AND m.room_chat_id = ? ")
            // Rows with non-positive ids are excluded even if they are present in the table.
            append("AND m.message_id > 0 ")
            if (beforeMessageId != null) {
                append("AND m.message_id < ? ")
            }
            // The correlated subquery hides any message that has a tombstone for the same target
            // and id.
            append("AND NOT EXISTS (")
            append("SELECT 1 FROM chat_message_tombstones t ")
            append("WHERE t.owner_app_user_id = m.owner_app_user_id ")
            append("AND t.target_type = m.target_type ")
            append("AND t.room_id = m.room_id ")
            append("AND t.room_chat_id = m.room_chat_id ")
            append("AND t.message_id = m.message_id")
            append(") ")
            // Ordering newest first makes LIMIT keep the newest rows; in SQLite a negative limit
            // removes the bound.
            append("ORDER BY m.message_id DESC LIMIT ?")
        }
        // Arguments follow placeholder order: the four target values, then the before id if
        // present, then the limit.
        val args = if (beforeMessageId == null) {
            target.whereArgs(limit.toLong())
        } else {
            target.whereArgs(beforeMessageId, limit.toLong())
        }
        val descending = rawQuery(sql, args).use { cursor ->
            cursor.readMessageRecords()
        }
        // Reversing gives callers ascending id order.
        return descending.asReversed()
    }

    /**
     * Writes records inside the caller's transaction, skipping ones for another target, with
     * non-positive ids, or with a tombstone. Returns how many inserts succeeded; with
     * failOnInsertError a failed insert throws so the caller's transaction rolls back.
     */
    internal fun SQLiteDatabase.upsertMessagesLocked(
        target: ChatLocalCacheTarget,
        records: List<ChatCachedMessageRecord>,
        failOnInsertError: Boolean = false
    ): Int {
        var written = 0
        records.forEach { record ->
            if (
                !record.matchesTarget(target) ||
                record.messageId <= 0L ||
                hasTombstoneLocked(target, record.messageId)
            ) {
                return@forEach
            }
            val rowId = insertWithOnConflict(
                "chat_cached_messages",
                null,
                record.toContentValues(),
                SQLiteDatabase.CONFLICT_REPLACE
            )
            if (rowId != -1L) {
                written += 1
            } else if (failOnInsertError) {
                throw SQLiteException("Failed to write atomic chat cache message")
            }
        }
        return written
    }

    /**
     * Validates the state's key and delete-cursor state, then replace-inserts it. Returns false
     * instead of throwing so that callers can decide to abort.
     */
    internal fun SQLiteDatabase.upsertTargetStateLocked(state: ChatCachedTargetState): Boolean {
        if (!ChatLocalCacheTarget(
                ownerAppUserId = state.ownerAppUserId,
                targetType = state.targetType,
                roomId = state.roomId,
                roomChatId = state.roomChatId
            ).validate() || !state.hasValidDeleteCursorState()
        ) {
            return false
        }
        val rowId = insertWithOnConflict(
            "chat_cached_target_state",
            null,
            state.toContentValues(),
            SQLiteDatabase.CONFLICT_REPLACE
        )
        return rowId != -1L
    }

    /**
     * Reads the target's state row inside the caller's transaction, or null when there is none.
     */
    internal fun SQLiteDatabase.readTargetStateLocked(
        target: ChatLocalCacheTarget
    ): ChatCachedTargetState? {
        return query(
            "chat_cached_target_state",
            null,
            TARGET_WHERE,
            target.whereArgs(),
            null,
            null,
            null,
            "1"
        ).use { cursor ->
            if (cursor.moveToFirst()) cursor.readTargetState() else null
        }
    }

    /**
     * Rates a message list against a state row with the same rules as classifyBoundsIntegrity.
     * Example: stored range 50 to 90 with messages 60 to 90 is CONSISTENT, and adding message 95
     * makes it INCOMPLETE.
     */
    internal fun classifySnapshotIntegrity(
        messages: List<ChatCachedMessageRecord>,
        targetState: ChatCachedTargetState?
    ): ChatCachedConversationSnapshot.Integrity {
        if (targetState == null) {
            return if (messages.isEmpty()) {
                ChatCachedConversationSnapshot.Integrity.NO_CACHE
            } else {
                ChatCachedConversationSnapshot.Integrity.INCOMPLETE
            }
        }
        // A zero or negative latestSnapshotAt makes the state INCOMPLETE, which covers placeholder
        // rows and states rebuilt by untrusted older-page writes.
        if (targetState.latestSnapshotAt <= 0L) {
            return ChatCachedConversationSnapshot.Integrity.INCOMPLETE
        }
        if (targetState.oldestLoadedMessageId < 0L || targetState.newestLoadedMessageId < 0L) {
            return ChatCachedConversationSnapshot.Integrity.INCOMPLETE
        }
        if (
            targetState.oldestLoadedMessageId > 0L &&
            targetState.newestLoadedMessageId > 0L &&
            targetState.oldestLoadedMessageId > targetState.newestLoadedMessageId
        ) {
            return ChatCachedConversationSnapshot.Integrity.INCOMPLETE
        }
        // With no messages, the state is CONSISTENT only when both stored bounds are 0.
        if (messages.isEmpty()) {
            return if (
                targetState.oldestLoadedMessageId == 0L &&
                targetState.newestLoadedMessageId == 0L
            ) {
                ChatCachedConversationSnapshot.Integrity.CONSISTENT
            } else {
                ChatCachedConversationSnapshot.Integrity.INCOMPLETE
            }
        }
        val minMessageId = messages.minOf { message -> message.messageId }
        val maxMessageId = messages.maxOf { message -> message.messageId }
        // Messages exist, so a zero bound in the state cannot describe them.
        if (targetState.oldestLoadedMessageId <= 0L || targetState.newestLoadedMessageId <= 0L) {
            return ChatCachedConversationSnapshot.Integrity.INCOMPLETE
        }
        // The stored range must cover every message present.
        return if (
            targetState.oldestLoadedMessageId <= minMessageId &&
            targetState.newestLoadedMessageId >= maxMessageId
        ) {
            ChatCachedConversationSnapshot.Integrity.CONSISTENT
        } else {
            ChatCachedConversationSnapshot.Integrity.INCOMPLETE
        }
    }

    /**
     * Rates the state against the bounds of the rows that are visible now, not against a loaded
     * page.
     */
    internal fun SQLiteDatabase.readTargetIntegrityLocked(
        target: ChatLocalCacheTarget,
        targetState: ChatCachedTargetState?
    ): ChatCachedConversationSnapshot.Integrity {
        return classifyBoundsIntegrity(readActualMessageBoundsLocked(target), targetState)
    }

    /**
     * Reports what applyTombstoneLocked did: whether the tombstone row was written, how many
     * cached rows were removed, and the deletedAt that is now stored.
     */
    private data class TombstoneApplyLockedResult(
        val tombstoneWritten: Boolean,
        val cachedMessagesDeleted: Int,
        val effectiveDeletedAt: Long
    )

    /**
     * Checks that a deletion page belongs to the target and is internally consistent before
     * anything is written.
     */
    private fun isValidDeletionDeltaPage(
        target: ChatLocalCacheTarget,
        page: ChatDeletionDeltaApiClient.DeltaPage
    ): Boolean {
        if (!target.validate()) return false
        if (page.ownerAppUserId != target.ownerAppUserId) return false
        if (page.chatUserId <= 0L) return false
        /**
         * Only journal version 1 is accepted.
         */
        if (page.deleteJournalVersion != 1) return false
        if (page.roomId != target.roomId || page.roomChatId != target.roomChatId) return false
        if (page.afterDeleteCursor < 0L) return false
        /**
         * Cursors must satisfy afterDeleteCursor <= nextDeleteCursor <= deleteHeadCursor.
         */
        if (page.nextDeleteCursor < page.afterDeleteCursor) return false
        if (page.deleteHeadCursor < page.nextDeleteCursor) return false
        if (page.pageSize !in 1..200) return false
        /**
         * hasMoreDeletions must be true exactly when the head is past the next cursor. Example:
         * next 15 with head 20 requires true.
         */
        if (page.hasMoreDeletions != (page.deleteHeadCursor > page.nextDeleteCursor)) return false
        /**
         * Sequence numbers must rise strictly, starting above afterDeleteCursor.
         */
        var previousSeq = page.afterDeleteCursor
        page.deletions.forEach { deletion ->
            if (deletion.deletionSeq <= page.afterDeleteCursor) return false
            if (deletion.deletionSeq <= previousSeq) return false
            if (deletion.messageId <= 0L) return false
            if (deletion.deletedAt.isBlank()) return false
            if (deletion.deletedAtEpochMs <= 0L) return false
            previousSeq = deletion.deletionSeq
        }
        /**
         * The next cursor must equal the last sequence number. Example: after 10 with sequences
         * 11, 14, 15 requires next 15, and an empty page requires next to equal after.
         */
        return if (page.deletions.isEmpty()) {
            page.nextDeleteCursor == page.afterDeleteCursor
        } else {
            page.nextDeleteCursor == page.deletions.last().deletionSeq
        }
    }

    /**
     * Checks rebase input: valid target, positive timestamps, journal version 1, non-negative
     * cursor and pinned id, and records that match the target with positive, unique ids.
     */
    private fun isValidTargetRebaseInput(
        target: ChatLocalCacheTarget,
        records: List<ChatCachedMessageRecord>,
        pinnedMessageId: Long,
        serverSeenAt: Long,
        cacheUpdatedAt: Long,
        deleteJournalVersion: Int,
        deleteHeadCursor: Long
    ): Boolean {
        if (!target.validate()) return false
        if (serverSeenAt <= 0L || cacheUpdatedAt <= 0L) return false
        if (deleteJournalVersion != 1 || deleteHeadCursor < 0L) return false
        if (pinnedMessageId < 0L) return false
        val seenMessageIds = HashSet<Long>()
        records.forEach { record ->
            if (!record.matchesTarget(target) || record.messageId <= 0L) return false
            // HashSet.add returns false for an id already seen, so duplicate ids reject the whole
            // rebase.
            if (!seenMessageIds.add(record.messageId)) return false
        }
        return true
    }

    /**
     * The owner id must be positive, and every target in the set must validate and have that
     * owner; an empty set passes.
     */
    private fun isValidAuthoritativeTargetSet(
        ownerAppUserId: Long,
        authoritativeTargets: Set<ChatLocalCacheTarget>
    ): Boolean {
        if (ownerAppUserId <= 0L) return false
        return authoritativeTargets.all { target ->
            target.validate() && target.ownerAppUserId == ownerAppUserId
        }
    }

    /**
     * Lists the distinct targets the owner has in any of the three tables. UNION removes
     * duplicates, and combinations that fail validation are dropped, so this path never deletes
     * them.
     */
    private fun SQLiteDatabase.readLocalTargetsLocked(ownerAppUserId: Long): Set<ChatLocalCacheTarget> {
        val sql = buildString {
            append("SELECT target_type, room_id, room_chat_id FROM chat_cached_messages ")
            append("WHERE owner_app_user_id = ? ")
            append("UNION ")
            append("SELECT target_type, room_id, room_chat_id FROM chat_cached_target_state ")
            append("WHERE owner_app_user_id = ? ")
            append("UNION ")
            append("SELECT target_type, room_id, room_chat_id FROM chat_message_tombstones ")
            append("WHERE owner_app_user_id = ?")
        }
        val targets = LinkedHashSet<ChatLocalCacheTarget>()
        rawQuery(sql, arrayOf(ownerAppUserId.toString(), ownerAppUserId.toString(), ownerAppUserId.toString())).use { cursor ->
            while (cursor.moveToNext()) {
                val target = ChatLocalCacheTarget(
                    ownerAppUserId = ownerAppUserId,
                    targetType = cursor.getString(0),
                    roomId = cursor.getLong(1),
                    roomChatId = cursor.getLong(2)
                )
                if (target.validate()) {
                    targets += target
                }
            }
        }
        return targets
    }

    /**
     * Returns true when at least one tombstone row exists for the target and message id.
     */
    internal fun SQLiteDatabase.hasTombstoneLocked(
        target: ChatLocalCacheTarget,
        messageId: Long
    ): Boolean {
        return query(
            "chat_message_tombstones",
            arrayOf("message_id"),
            "$TARGET_WHERE AND message_id = ?",
            target.whereArgs(messageId),
            null,
            null,
            null,
            "1"
        ).use { cursor ->
            cursor.moveToFirst()
        }
    }

    /**
     * Keeps the later deletion time. Example: a stored deletedAt of 500 with an incoming 300
     * writes nothing and yields 500; an incoming 700 replaces the row with 700. Equal times
     * rewrite the row, so the incoming source is stored.
     */
    private fun SQLiteDatabase.applyTombstoneLocked(
        target: ChatLocalCacheTarget,
        tombstone: ChatMessageTombstone
    ): TombstoneApplyLockedResult {
        val existingTombstone = readTombstoneLocked(target, tombstone.messageId)
        val effectiveDeletedAt = maxOf(existingTombstone?.deletedAt ?: 0L, tombstone.deletedAt)
        val tombstoneWritten = if (
            existingTombstone == null || tombstone.deletedAt >= existingTombstone.deletedAt
        ) {
            val rowId = insertWithOnConflict(
                "chat_message_tombstones",
                null,
                tombstone.copy(deletedAt = effectiveDeletedAt).toContentValues(),
                SQLiteDatabase.CONFLICT_REPLACE
            )
            if (rowId == -1L) {
                throw SQLiteException("Failed to write chat message tombstone")
            }
            true
        } else {
            false
        }
        // The cached message row is deleted in every case, even when the tombstone itself was not
        // rewritten.
        val messagesDeleted = delete(
            "chat_cached_messages",
            "$TARGET_WHERE AND message_id = ?",
            target.whereArgs(tombstone.messageId)
        )
        return TombstoneApplyLockedResult(
            tombstoneWritten = tombstoneWritten,
            cachedMessagesDeleted = messagesDeleted,
            effectiveDeletedAt = effectiveDeletedAt
        )
    }

    /**
     * Adjusts the target's state after one deletion inside the caller's transaction; a target with
     * no state row is left alone.
     */
    private fun SQLiteDatabase.reconcileTargetStateAfterTombstoneLocked(
        target: ChatLocalCacheTarget,
        messageId: Long,
        effectiveDeletedAt: Long
    ) {
        val existing = readTargetStateLocked(target) ?: return
        val actualBounds = readActualMessageBoundsLocked(target)
        // Bounds are zeroed only when no visible rows remain, and pinned fields are cleared when
        // they point at the deleted message.
        val reconciled = existing.copy(
            oldestLoadedMessageId = if (actualBounds.count == 0) 0L else existing.oldestLoadedMessageId,
            newestLoadedMessageId = if (actualBounds.count == 0) 0L else existing.newestLoadedMessageId,
            pinnedMessageId = if (existing.pinnedMessageId == messageId) 0L else existing.pinnedMessageId,
            pinnedAuthor = if (existing.pinnedMessageId == messageId) "" else existing.pinnedAuthor,
            pinnedText = if (existing.pinnedMessageId == messageId) "" else existing.pinnedText,
            cacheUpdatedAt = maxOf(existing.cacheUpdatedAt, effectiveDeletedAt)
        )
        // An unchanged state is not rewritten.
        if (reconciled == existing) return
        if (!upsertTargetStateLocked(reconciled)) {
            throw SQLiteException("Failed to reconcile chat cache target state after tombstone")
        }
    }

    /**
     * Widens the state after a prune: the oldest bound moves to the oldest remaining row, and the
     * older-history flags are set so more history can be loaded again.
     */
    internal fun SQLiteDatabase.reconcileTargetStateAfterPruneLocked(
        target: ChatLocalCacheTarget,
        actualBounds: MessageBounds
    ) {
        val existing = readTargetStateLocked(target) ?: return
        // With no visible rows left there are no bounds to record, so the state is left as is.
        if (actualBounds.count <= 0) return
        val reconciled = existing.copy(
            hasMoreOlder = true,
            oldestLoadedMessageId = actualBounds.minMessageId,
            newestLoadedMessageId = maxOf(existing.newestLoadedMessageId, actualBounds.maxMessageId),
            olderEndReached = false
        )
        if (reconciled == existing) return
        if (!upsertTargetStateLocked(reconciled)) {
            throw SQLiteException("Failed to reconcile chat cache target state after prune")
        }
    }

    /**
     * Reads the stored tombstone for the target and message id, or null if there is none.
     */
    private fun SQLiteDatabase.readTombstoneLocked(
        target: ChatLocalCacheTarget,
        messageId: Long
    ): ChatMessageTombstone? {
        return query(
            "chat_message_tombstones",
            null,
            "$TARGET_WHERE AND message_id = ?",
            target.whereArgs(messageId),
            null,
            null,
            null,
            "1"
        ).use { cursor ->
            if (!cursor.moveToFirst()) {
                null
            } else {
                ChatMessageTombstone(
                    ownerAppUserId = cursor.getLong(cursor.getColumnIndexOrThrow("owner_app_user_id")),
                    targetType = cursor.getString(cursor.getColumnIndexOrThrow("target_type")),
                    roomId = cursor.getLong(cursor.getColumnIndexOrThrow("room_id")),
                    roomChatId = cursor.getLong(cursor.getColumnIndexOrThrow("room_chat_id")),
                    messageId = cursor.getLong(cursor.getColumnIndexOrThrow("message_id")),
                    deletedAt = cursor.getLong(cursor.getColumnIndexOrThrow("deleted_at")),
                    source = cursor.getString(cursor.getColumnIndexOrThrow("source"))
                )
            }
        }
    }

    /**
     * Builds the conversation key from the tombstone's own owner, type, room and room chat fields.
     */
    private fun ChatMessageTombstone.target(): ChatLocalCacheTarget {
        return ChatLocalCacheTarget(
            ownerAppUserId = ownerAppUserId,
            targetType = targetType,
            roomId = roomId,
            roomChatId = roomChatId
        )
    }

    /**
     * Produces the four values in TARGET_WHERE order, then any extra numbers as strings. Example:
     * a message id, a before id followed by a limit, or an offset.
     */
    private fun ChatLocalCacheTarget.whereArgs(vararg extraValues: Long): Array<String> {
        return arrayOf(
            ownerAppUserId.toString(),
            targetType,
            roomId.toString(),
            roomChatId.toString()
        ) + extraValues.map { value -> value.toString() }.toTypedArray()
    }

    /**
     * Maps every record field to its column; the two booleans are stored as 1 or 0 and read back
     * by readMessageRecord as non-zero.
     */
    private fun ChatCachedMessageRecord.toContentValues(): ContentValues {
        return ContentValues().apply {
            put("owner_app_user_id", ownerAppUserId)
            put("target_type", targetType)
            put("room_id", roomId)
            put("room_chat_id", roomChatId)
            put("message_id", messageId)
            put("sender_user_id", senderUserId)
            put("author", author)
            put("avatar_url", avatarUrl)
            put("content", content)
            put("time_label", timeLabel)
            put("created_at_raw", createdAtRaw)
            put("created_at_epoch_ms", createdAtEpochMs)
            put("is_me", if (isMe) 1 else 0)
            put("is_edited", if (isEdited) 1 else 0)
            put("reply_to_message_id", replyToMessageId)
            put("reply_author", replyAuthor)
            put("reply_text", replyText)
            put("delivery_status", deliveryStatus)
            put("image_url", imageUrl)
            put("media_id", mediaId)
            put("media_type", mediaType)
            put("media_url", mediaUrl)
            put("media_thumb_url", mediaThumbUrl)
            put("media_mime_type", mediaMimeType)
            put("media_title", mediaTitle)
            put("reactions_json", reactionsJson)
            put("server_seen_at", serverSeenAt)
            put("cache_updated_at", cacheUpdatedAt)
        }
    }

    /**
     * Maps every state field to its column, with the three booleans stored as 1 or 0.
     */
    private fun ChatCachedTargetState.toContentValues(): ContentValues {
        return ContentValues().apply {
            put("owner_app_user_id", ownerAppUserId)
            put("target_type", targetType)
            put("room_id", roomId)
            put("room_chat_id", roomChatId)
            put("has_more_older", if (hasMoreOlder) 1 else 0)
            put("oldest_loaded_message_id", oldestLoadedMessageId)
            put("newest_loaded_message_id", newestLoadedMessageId)
            put("latest_snapshot_at", latestSnapshotAt)
            put("older_end_reached", if (olderEndReached) 1 else 0)
            put("pinned_message_id", pinnedMessageId)
            put("pinned_author", pinnedAuthor)
            put("pinned_text", pinnedText)
            put("cache_updated_at", cacheUpdatedAt)
            put("delete_journal_version", deleteJournalVersion)
            put("delete_cursor", deleteCursor)
            put("delete_cursor_trusted", if (deleteCursorTrusted) 1 else 0)
        }
    }

    /**
     * Maps the tombstone's key, message id, deletion time and source to columns.
     */
    private fun ChatMessageTombstone.toContentValues(): ContentValues {
        return ContentValues().apply {
            put("owner_app_user_id", ownerAppUserId)
            put("target_type", targetType)
            put("room_id", roomId)
            put("room_chat_id", roomChatId)
            put("message_id", messageId)
            put("deleted_at", deletedAt)
            put("source", source)
        }
    }

    /**
     * Decides whether the state row can be trusted against the actual visible rows. Example:
     * stored range 100 to 300 with visible ids 120 to 300 is CONSISTENT; visible id 310 makes it
     * INCOMPLETE; no state and no rows is NO_CACHE.
     */
    private fun classifyBoundsIntegrity(
        bounds: MessageBounds,
        targetState: ChatCachedTargetState?
    ): ChatCachedConversationSnapshot.Integrity {
        if (targetState == null) {
            // Rows without a state row are INCOMPLETE, because nothing records how far they reach.
            return if (bounds.count == 0) {
                ChatCachedConversationSnapshot.Integrity.NO_CACHE
            } else {
                ChatCachedConversationSnapshot.Integrity.INCOMPLETE
            }
        }
        if (targetState.latestSnapshotAt <= 0L) {
            return ChatCachedConversationSnapshot.Integrity.INCOMPLETE
        }
        if (targetState.oldestLoadedMessageId < 0L || targetState.newestLoadedMessageId < 0L) {
            return ChatCachedConversationSnapshot.Integrity.INCOMPLETE
        }
        if (
            targetState.oldestLoadedMessageId > 0L &&
            targetState.newestLoadedMessageId > 0L &&
            targetState.oldestLoadedMessageId > targetState.newestLoadedMessageId
        ) {
            return ChatCachedConversationSnapshot.Integrity.INCOMPLETE
        }
        // An empty target is CONSISTENT only when both stored bounds are 0.
        if (bounds.count == 0) {
            return if (targetState.oldestLoadedMessageId == 0L && targetState.newestLoadedMessageId == 0L) {
                ChatCachedConversationSnapshot.Integrity.CONSISTENT
            } else {
                ChatCachedConversationSnapshot.Integrity.INCOMPLETE
            }
        }
        if (targetState.oldestLoadedMessageId <= 0L || targetState.newestLoadedMessageId <= 0L) {
            return ChatCachedConversationSnapshot.Integrity.INCOMPLETE
        }
        return if (
            targetState.oldestLoadedMessageId <= bounds.minMessageId &&
            targetState.newestLoadedMessageId >= bounds.maxMessageId
        ) {
            ChatCachedConversationSnapshot.Integrity.CONSISTENT
        } else {
            ChatCachedConversationSnapshot.Integrity.INCOMPLETE
        }
    }

    /**
     * Count and id range of the visible messages of one target, with both ids set to 0 when the
     * count is 0.
     */
    internal data class MessageBounds(
        val count: Int,
        val minMessageId: Long,
        val maxMessageId: Long
    )

    /**
     * Counts the visible messages of the target and finds their smallest and largest ids.
     */
    internal fun SQLiteDatabase.readActualMessageBoundsLocked(target: ChatLocalCacheTarget): MessageBounds {
        val sql = buildString {
            // COALESCE turns the NULL that MIN and MAX give on no rows into 0, and an aggregate
            // query without GROUP BY returns one row even then.
            append("SELECT COUNT(1), COALESCE(MIN(m.message_id), 0), COALESCE(MAX(m.message_id), 0) ")
            append("FROM chat_cached_messages m ")
            append("WHERE m.owner_app_user_id = ? ")
            append("AND m.target_type = ? ")
            append("AND m.room_id = ? ")
            append("AND m.room_chat_id = ? ")
            append("AND m.message_id > 0 ")
            append("AND NOT EXISTS (")
            append("SELECT 1 FROM chat_message_tombstones t ")
            append("WHERE t.owner_app_user_id = m.owner_app_user_id ")
            append("AND t.target_type = m.target_type ")
            append("AND t.room_id = m.room_id ")
            append("AND t.room_chat_id = m.room_chat_id ")
            append("AND t.message_id = m.message_id")
            append(")")
        }
        return rawQuery(
            sql,
            target.whereArgs()
        ).use { cursor ->
            if (cursor.moveToFirst()) {
                MessageBounds(
                    count = cursor.getInt(0),
                    minMessageId = cursor.getLong(1),
                    maxMessageId = cursor.getLong(2)
                )
            } else {
                MessageBounds(count = 0, minMessageId = 0L, maxMessageId = 0L)
            }
        }
    }

    /**
     * Returns the id at position maxMessages among visible messages counted from the newest, or 0
     * when there are fewer than that.
     */
    internal fun SQLiteDatabase.readRetentionCutoffMessageIdLocked(
        target: ChatLocalCacheTarget,
        maxMessages: Int
    ): Long {
        val sql = buildString {
            append("SELECT m.message_id FROM chat_cached_messages m ")
            append("WHERE m.owner_app_user_id = ? ")
            append("AND m.target_type = ? ")
            append("AND m.room_id = ? ")
            append("AND m.room_chat_id = ? ")
            append("AND m.message_id > 0 ")
            append("AND NOT EXISTS (")
            append("SELECT 1 FROM chat_message_tombstones t ")
            append("WHERE t.owner_app_user_id = m.owner_app_user_id ")
            append("AND t.target_type = m.target_type ")
            append("AND t.room_id = m.room_id ")
            append("AND t.room_chat_id = m.room_chat_id ")
            append("AND t.message_id = m.message_id")
            append(") ")
            // OFFSET maxMessages minus 1 skips the rows that come before the last one to keep.
            // Example: maxMessages 3 gives OFFSET 2, which lands on the third newest.
            append("ORDER BY m.message_id DESC LIMIT 1 OFFSET ?")
        }
        return rawQuery(
            sql,
            target.whereArgs((maxMessages - 1).toLong())
        ).use { cursor ->
            if (cursor.moveToFirst()) cursor.getLong(0) else 0L
        }
    }

    /**
     * Deletes every row of the target with a positive id below the cutoff, tombstoned rows
     * included, and returns how many were removed.
     */
    internal fun SQLiteDatabase.deleteMessagesOlderThanLocked(
        target: ChatLocalCacheTarget,
        cutoffMessageId: Long
    ): Int {
        return delete(
            "chat_cached_messages",
            "owner_app_user_id = ? AND target_type = ? AND room_id = ? AND room_chat_id = ? AND message_id > 0 AND message_id < ?",
            target.whereArgs(cutoffMessageId)
        )
    }

    /**
     * True when all four key fields equal the target's.
     */
    internal fun ChatCachedMessageRecord.matchesTarget(target: ChatLocalCacheTarget): Boolean {
        return ownerAppUserId == target.ownerAppUserId &&
            targetType == target.targetType &&
            roomId == target.roomId &&
            roomChatId == target.roomChatId
    }

    /**
     * Returns the smaller of the positive arguments, treating non-positive values as unset.
     * Example: (0, 40) gives 40, (30, 40) gives 30, and (0, 0) gives 0.
     */
    private fun minPositive(first: Long, second: Long): Long {
        return when {
            first > 0L && second > 0L -> minOf(first, second)
            first > 0L -> first
            second > 0L -> second
            else -> 0L
        }
    }

    /**
     * Returns the larger of the positive arguments, treating non-positive values as unset.
     * Example: (0, 40) gives 40, (300, 320) gives 320.
     */
    private fun maxPositive(first: Long, second: Long): Long {
        return when {
            first > 0L && second > 0L -> maxOf(first, second)
            first > 0L -> first
            second > 0L -> second
            else -> 0L
        }
    }

    /**
     * Computes the state row after a latest-snapshot write. When the stored state is trusted it
     * merges with the page; otherwise it takes its bounds from the rows on disk. Pinned fields
     * always come from the arguments, and delete-cursor fields are carried over from the existing
     * row.
     */
    internal fun buildLatestState(
        target: ChatLocalCacheTarget,
        records: List<ChatCachedMessageRecord>,
        existing: ChatCachedTargetState?,
        existingIntegrity: ChatCachedConversationSnapshot.Integrity,
        actualBounds: MessageBounds,
        serverSeenAt: Long,
        cacheUpdatedAt: Long,
        hasMoreOlder: Boolean,
        pinnedMessageId: Long,
        pinnedMessageSenderName: String,
        pinnedMessageContent: String
    ): ChatCachedTargetState {
        val latestMinId = records.minOfOrNull { record -> record.messageId }
        val pageMaxId = records.maxOfOrNull { record -> record.messageId }
        // Without a CONSISTENT state, existing values are ignored for bounds and timestamps.
        val useTrustedExisting = existingIntegrity == ChatCachedConversationSnapshot.Integrity.CONSISTENT
        val emptyLatestWithExisting = records.isEmpty() &&
            existing != null &&
            useTrustedExisting
        // Example: stored oldest 100 and a page starting at 250 give true, so oldest stays 100 and
        // the stored hasMoreOlder and olderEndReached are kept; a page starting at 80 gives false,
        // so oldest becomes 80 and the flags follow the argument.
        val hasExistingOlderCoverage = useTrustedExisting &&
            existing != null &&
            existing.oldestLoadedMessageId > 0L &&
            latestMinId != null &&
            existing.oldestLoadedMessageId < latestMinId
        // Keep the stored pagination when the cache already reaches further back than this page
        val preserveExistingPagination = emptyLatestWithExisting || hasExistingOlderCoverage
        return ChatCachedTargetState(
            ownerAppUserId = target.ownerAppUserId,
            targetType = target.targetType,
            roomId = target.roomId,
            roomChatId = target.roomChatId,
            hasMoreOlder = if (preserveExistingPagination) existing?.hasMoreOlder == true else hasMoreOlder,
            oldestLoadedMessageId = when {
                // Untrusted state: the oldest bound is the smallest visible id after the write.
                !useTrustedExisting -> actualBounds.minMessageId
                hasExistingOlderCoverage -> existing?.oldestLoadedMessageId ?: 0L
                else -> latestMinId ?: existing?.oldestLoadedMessageId ?: 0L
            },
            newestLoadedMessageId = if (useTrustedExisting) {
                // Trusted state: the newest bound is the larger positive value of the stored
                // newest and the page's newest. Example: 300 and 320 give 320.
                maxPositive(existing?.newestLoadedMessageId ?: 0L, pageMaxId ?: 0L)
            } else {
                actualBounds.maxMessageId
            },
            latestSnapshotAt = if (useTrustedExisting) {
                // A trusted snapshot time never moves backwards.
                maxOf(existing?.latestSnapshotAt ?: 0L, serverSeenAt)
            } else {
                serverSeenAt
            },
            olderEndReached = if (preserveExistingPagination) existing?.olderEndReached == true else !hasMoreOlder,
            pinnedMessageId = pinnedMessageId,
            pinnedAuthor = pinnedMessageSenderName,
            pinnedText = pinnedMessageContent,
            cacheUpdatedAt = if (useTrustedExisting) {
                // A trusted cacheUpdatedAt never moves backwards either.
                maxOf(existing?.cacheUpdatedAt ?: 0L, cacheUpdatedAt)
            } else {
                cacheUpdatedAt
            },
            deleteJournalVersion = existing?.deleteJournalVersion ?: 0,
            deleteCursor = existing?.deleteCursor ?: 0L,
            deleteCursorTrusted = existing?.deleteCursorTrusted ?: false
        )
    }

    /**
     * Computes the state after an older page. A trusted state is extended downward, keeping its
     * newest bound, snapshot time and pin. Example: stored range 100 to 300 with a page of ids 40
     * to 99 gives 40 to 300.
     */
    internal fun buildOlderState(
        target: ChatLocalCacheTarget,
        records: List<ChatCachedMessageRecord>,
        existing: ChatCachedTargetState?,
        existingIntegrity: ChatCachedConversationSnapshot.Integrity,
        actualBounds: MessageBounds,
        cacheUpdatedAt: Long,
        hasMoreOlder: Boolean
    ): ChatCachedTargetState {
        // The page's newest id is used only when the stored newest bound is not positive.
        val pageMinId = records.minOfOrNull { record -> record.messageId }
        val pageMaxId = records.maxOfOrNull { record -> record.messageId }
        val useTrustedExisting = existingIntegrity == ChatCachedConversationSnapshot.Integrity.CONSISTENT
        // The untrusted branch rebuilds bounds from the rows on disk and sets latestSnapshotAt to
        // 0, so the state stays INCOMPLETE until a latest snapshot or a rebase arrives.
        return if (useTrustedExisting) {
        ChatCachedTargetState(
            ownerAppUserId = target.ownerAppUserId,
            targetType = target.targetType,
            roomId = target.roomId,
            roomChatId = target.roomChatId,
            hasMoreOlder = hasMoreOlder,
            oldestLoadedMessageId = minPositive(existing?.oldestLoadedMessageId ?: 0L, pageMinId ?: 0L),
            newestLoadedMessageId = (existing?.newestLoadedMessageId?.takeIf { it > 0L } ?: pageMaxId ?: 0L),
            latestSnapshotAt = existing?.latestSnapshotAt ?: 0L,
            olderEndReached = !hasMoreOlder,
            pinnedMessageId = existing?.pinnedMessageId ?: 0L,
            pinnedAuthor = existing?.pinnedAuthor ?: "",
            pinnedText = existing?.pinnedText ?: "",
                cacheUpdatedAt = maxOf(existing?.cacheUpdatedAt ?: 0L, cacheUpdatedAt),
                deleteJournalVersion = existing?.deleteJournalVersion ?: 0,
                deleteCursor = existing?.deleteCursor ?: 0L,
                deleteCursorTrusted = existing?.deleteCursorTrusted ?: false
            )
        } else {
            ChatCachedTargetState(
                ownerAppUserId = target.ownerAppUserId,
                targetType = target.targetType,
                roomId = target.roomId,
                roomChatId = target.roomChatId,
                hasMoreOlder = hasMoreOlder,
                oldestLoadedMessageId = actualBounds.minMessageId,
                newestLoadedMessageId = actualBounds.maxMessageId,
                latestSnapshotAt = 0L,
                olderEndReached = !hasMoreOlder,
                pinnedMessageId = 0L,
                pinnedAuthor = "",
                pinnedText = "",
                cacheUpdatedAt = cacheUpdatedAt,
                deleteJournalVersion = existing?.deleteJournalVersion ?: 0,
                deleteCursor = existing?.deleteCursor ?: 0L,
                deleteCursorTrusted = existing?.deleteCursorTrusted ?: false
            )
        }
    }

    /**
     * Collects every remaining cursor row, in cursor order, into a list of records.
     */
    private fun Cursor.readMessageRecords(): List<ChatCachedMessageRecord> {
        val result = mutableListOf<ChatCachedMessageRecord>()
        while (moveToNext()) {
            result += readMessageRecord()
        }
        return result
    }

    /**
     * Reads columns by name, so the order of columns in the result set does not matter; a missing
     * column throws.
     */
    private fun Cursor.readMessageRecord(): ChatCachedMessageRecord {
        return ChatCachedMessageRecord(
            ownerAppUserId = getLong(getColumnIndexOrThrow("owner_app_user_id")),
            targetType = getString(getColumnIndexOrThrow("target_type")),
            roomId = getLong(getColumnIndexOrThrow("room_id")),
            roomChatId = getLong(getColumnIndexOrThrow("room_chat_id")),
            messageId = getLong(getColumnIndexOrThrow("message_id")),
            senderUserId = getLong(getColumnIndexOrThrow("sender_user_id")),
            author = getString(getColumnIndexOrThrow("author")),
            avatarUrl = getString(getColumnIndexOrThrow("avatar_url")),
            content = getString(getColumnIndexOrThrow("content")),
            timeLabel = getString(getColumnIndexOrThrow("time_label")),
            createdAtRaw = getString(getColumnIndexOrThrow("created_at_raw")),
            createdAtEpochMs = getLong(getColumnIndexOrThrow("created_at_epoch_ms")),
            isMe = getInt(getColumnIndexOrThrow("is_me")) != 0,
            isEdited = getInt(getColumnIndexOrThrow("is_edited")) != 0,
            replyToMessageId = getLong(getColumnIndexOrThrow("reply_to_message_id")),
            replyAuthor = getString(getColumnIndexOrThrow("reply_author")),
            replyText = getString(getColumnIndexOrThrow("reply_text")),
            deliveryStatus = getString(getColumnIndexOrThrow("delivery_status")),
            imageUrl = getString(getColumnIndexOrThrow("image_url")),
            mediaId = getLong(getColumnIndexOrThrow("media_id")),
            mediaType = getString(getColumnIndexOrThrow("media_type")),
            mediaUrl = getString(getColumnIndexOrThrow("media_url")),
            mediaThumbUrl = getString(getColumnIndexOrThrow("media_thumb_url")),
            mediaMimeType = getString(getColumnIndexOrThrow("media_mime_type")),
            mediaTitle = getString(getColumnIndexOrThrow("media_title")),
            reactionsJson = getString(getColumnIndexOrThrow("reactions_json")),
            serverSeenAt = getLong(getColumnIndexOrThrow("server_seen_at")),
            cacheUpdatedAt = getLong(getColumnIndexOrThrow("cache_updated_at"))
        )
    }

    /**
     * Reads a state row, turning the integer flags back into booleans.
     */
    private fun Cursor.readTargetState(): ChatCachedTargetState {
        return ChatCachedTargetState(
            ownerAppUserId = getLong(getColumnIndexOrThrow("owner_app_user_id")),
            targetType = getString(getColumnIndexOrThrow("target_type")),
            roomId = getLong(getColumnIndexOrThrow("room_id")),
            roomChatId = getLong(getColumnIndexOrThrow("room_chat_id")),
            hasMoreOlder = getInt(getColumnIndexOrThrow("has_more_older")) != 0,
            oldestLoadedMessageId = getLong(getColumnIndexOrThrow("oldest_loaded_message_id")),
            newestLoadedMessageId = getLong(getColumnIndexOrThrow("newest_loaded_message_id")),
            latestSnapshotAt = getLong(getColumnIndexOrThrow("latest_snapshot_at")),
            olderEndReached = getInt(getColumnIndexOrThrow("older_end_reached")) != 0,
            pinnedMessageId = getLong(getColumnIndexOrThrow("pinned_message_id")),
            pinnedAuthor = getString(getColumnIndexOrThrow("pinned_author")),
            pinnedText = getString(getColumnIndexOrThrow("pinned_text")),
            cacheUpdatedAt = getLong(getColumnIndexOrThrow("cache_updated_at")),
            deleteJournalVersion = getInt(getColumnIndexOrThrow("delete_journal_version")),
            deleteCursor = getLong(getColumnIndexOrThrow("delete_cursor")),
            deleteCursorTrusted = getInt(getColumnIndexOrThrow("delete_cursor_trusted")) != 0
        )
    }

    /**
     * Error codes carried by Rejected results, plus the key filter shared by every per-target
     * statement.
     */
    companion object {
        private const val ERROR_DELETE_CURSOR_MISMATCH = "delete_cursor_mismatch"
        private const val ERROR_DELETE_CURSOR_UNTRUSTED = "delete_cursor_untrusted"
        private const val ERROR_DELETE_JOURNAL_VERSION_MISMATCH = "delete_journal_version_mismatch"
        private const val ERROR_INVALID_AUTHORITATIVE_TARGET_SET = "invalid_authoritative_target_set"
        private const val ERROR_INVALID_DELETE_DELTA_PAGE = "invalid_delete_delta_page"
        private const val ERROR_INVALID_TARGET_REBASE = "invalid_target_rebase"
        /**
         * Placeholder order here must match whereArgs: owner, type, room, room chat.
         */
        private const val TARGET_WHERE = "owner_app_user_id = ? AND target_type = ? AND room_id = ? AND room_chat_id = ?"

        /**
         * One store per database file path; access is guarded by synchronizing on the map.
         */
        private val instances = mutableMapOf<String, ChatLocalCacheStore>()

        /**
         * Keys by the absolute path of the cache database file, so every context of the same app
         * gets the same store.
         */
        @JvmStatic
        fun getInstance(context: Context): ChatLocalCacheStore {
            val appContext = context.applicationContext
            val key = appContext.getDatabasePath("chat_local_cache.db").absolutePath
            return synchronized(instances) {
                instances.getOrPut(key) {
                    ChatLocalCacheStore(appContext)
                }
            }
        }

        /**
         * Alias of getInstance.
         */
        @JvmStatic
        fun get(context: Context): ChatLocalCacheStore = getInstance(context)

        /**
         * Drops the cached store for this path and closes the database singleton, so the next
         * getInstance builds a fresh store.
         */
        internal fun closeForTests(context: Context) {
            val key = context.applicationContext.getDatabasePath("chat_local_cache.db").absolutePath
            synchronized(instances) {
                instances.remove(key)
            }
            ChatLocalCacheDatabase.closeForTests(context)
        }
    }
}

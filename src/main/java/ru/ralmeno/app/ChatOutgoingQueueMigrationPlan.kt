/*
 * Builds the SQL statements that bring a chat_outgoing_queue table up to the current column set.
 * It lowercases the column names the caller reports, emits one ALTER TABLE ADD COLUMN per missing
 * required column, then adds UPDATE backfills for local_id, payload_type and status when those
 * were missing. The caller must run the list in order, because each UPDATE refers to a column that
 * an earlier ALTER adds.
 */
package ru.ralmeno.app

import java.util.Locale

object ChatOutgoingQueueMigrationPlan {
    private val requiredColumns = listOf(
        Column("owner_app_user_id", "INTEGER NOT NULL DEFAULT 0"),
        Column("local_id", "INTEGER NOT NULL DEFAULT 0"),
        Column("target_type", "TEXT NOT NULL DEFAULT 'room_chat'"),
        Column("room_id", "INTEGER NOT NULL DEFAULT 0"),
        Column("room_chat_id", "INTEGER NOT NULL DEFAULT 0"),
        Column("direct_user_id", "INTEGER NOT NULL DEFAULT 0"),
        Column("payload_type", "TEXT NOT NULL DEFAULT 'text'"),
        Column("payload_data", "TEXT NOT NULL DEFAULT ''"),
        Column("text", "TEXT NOT NULL DEFAULT ''"),
        Column("reply_to_message_id", "INTEGER NOT NULL DEFAULT 0"),
        Column("mention_user_ids", "TEXT NOT NULL DEFAULT '[]'"),
        Column("status", "TEXT NOT NULL DEFAULT 'WAITING_NETWORK'"),
        Column("attempt_count", "INTEGER NOT NULL DEFAULT 0"),
        Column("last_error", "TEXT NOT NULL DEFAULT 'migrated_legacy_queue'"),
        Column("next_retry_at", "INTEGER NOT NULL DEFAULT 0"),
        Column("created_at", "INTEGER NOT NULL DEFAULT 0"),
        Column("server_message_id", "INTEGER NOT NULL DEFAULT 0")
    )

    fun statements(existingColumns: Set<String>): List<String> {
        // Comparing in lowercase stops a name reported in another case from producing a duplicate
        // ADD COLUMN. For example, an empty set yields all 17 ALTER statements followed by the
        // three UPDATE statements.
        val existing = existingColumns.map { it.lowercase(Locale.ROOT) }.toSet()
        val out = requiredColumns
            .filterNot { column -> column.name in existing }
            .mapTo(mutableListOf()) { column ->
                "ALTER TABLE chat_outgoing_queue ADD COLUMN ${column.name} ${column.declaration}"
            }
        // Backfill values for columns that were just added to legacy rows.
        if ("local_id" !in existing) {
            // The new column defaults to 0, so this gives every legacy row a distinct negative
            // local id from its own id. For example, id 7 becomes local_id -7. It assumes the
            // table already has an id column.
            out += "UPDATE chat_outgoing_queue SET local_id = -id WHERE local_id = 0"
        }
        if ("payload_type" !in existing) {
            out += "UPDATE chat_outgoing_queue SET payload_type = 'text' WHERE payload_type = ''"
        }
        if ("status" !in existing) {
            out += "UPDATE chat_outgoing_queue SET status = 'WAITING_NETWORK' WHERE status = ''"
        }
        return out
    }

    private data class Column(val name: String, val declaration: String)
}

/*
 * Finds the highest server message id among rows shown enough in the viewport, with rows and
 * viewport in the same coordinate space. It yields 0 when the viewport is empty, the snapshot
 * limit or threshold is not positive, or no row qualifies.
 */
package ru.ralmeno.app

internal object ChatVisibleServerMessageBoundary {
    internal data class Row(
        val messageId: Long,
        val top: Int,
        val bottom: Int
    )

    internal fun highestVisible(
        rows: List<Row>,
        viewportTop: Int,
        viewportBottom: Int,
        maxSnapshotServerMessageId: Long,
        minimumVisiblePx: Int = 1
    ): Long = if (
        viewportBottom <= viewportTop ||
        maxSnapshotServerMessageId <= 0 ||
        minimumVisiblePx <= 0
    ) {
        0L
    } else {
        rows.asSequence()
            .filter { row ->
                val height = row.bottom - row.top
                // Part of the row that could fit in the viewport at all.
                val observableHeight = minOf(height, viewportBottom - viewportTop)
                // A row needs an overlap of at least half the height that can fit, rounded up, and
                // at least minimumVisiblePx, but never more than that height. For example, a 100
                // px row needs 50 px, and a 1000 px row in an 800 px viewport needs 400 px.
                row.messageId > 0 &&
                    row.messageId <= maxSnapshotServerMessageId &&
                    height > 0 &&
                    minOf(row.bottom, viewportBottom) - maxOf(row.top, viewportTop) >=
                    minOf(
                        observableHeight,
                        maxOf(minimumVisiblePx, (observableHeight + 1) / 2)
                    )
            }
            .maxOfOrNull { row -> row.messageId }
            ?: 0L
    }
}

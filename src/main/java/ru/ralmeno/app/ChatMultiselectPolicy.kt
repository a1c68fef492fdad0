package ru.ralmeno.app

/**
 * Policy object for multi-select logic.
 * 
 * Contains pure functions for:
 * - Message selection filtering
 * - Toggle select-all logic
 * - Selection diff optimization
 * - Multiselect inset policy for overlay insets
 * 
 * This is a pure object (no state).
 */
object ChatMultiselectPolicy {

    /**
     * Check if the select action should be shown for a message
     */
    fun shouldShowSelectAction(isMine: Boolean): Boolean {
        return isMine
    }

    /**
     * Check if a message can be selected
     */
    fun canSelectMessage(message: ChatNativeApiClient.Message): Boolean {
        // Only the user's own messages with a positive ID can be selected; an ID of 0 or below is
        // never selectable.
        return message.isMe && message.id > 0L
    }

    /**
     * Check if a message can be selected (from raw data)
     */
    fun canSelectMessage(isMe: Boolean, messageId: Long): Boolean {
        return isMe && messageId > 0L
    }

    /**
     * Filter messages to only selectable ones
     */
    fun filterSelectableMessages(messages: List<ChatNativeApiClient.Message>): List<ChatNativeApiClient.Message> {
        return messages.filter { canSelectMessage(it) }
    }

    /**
     * Toggle select-all: select all if not all selected, deselect all if all selected
     */
    fun toggleSelectAll(messages: List<ChatNativeApiClient.Message>, currentSelectedIds: Set<Long>): Set<Long> {
        val selectableIds = filterSelectableMessages(messages).map { it.id }.toSet()
        
        // An empty selectable set never counts as all selected, so toggling then returns that
        // empty set. Selected IDs that are not among these messages do not stop the deselect.
        return if (selectableIds.isNotEmpty() && currentSelectedIds.containsAll(selectableIds)) {
            // All selected → deselect all
            emptySet()
        } else {
            // Not all selected → select all selectable
            selectableIds
        }
    }

    /**
     * Check if all selectable messages are selected
     */
    fun isAllSelected(messages: List<ChatNativeApiClient.Message>, currentSelectedIds: Set<Long>): Boolean {
        val selectableIds = filterSelectableMessages(messages).map { it.id }
        return selectableIds.isNotEmpty() && currentSelectedIds.containsAll(selectableIds)
    }

    /**
     * Toggle single message selection
     */
    fun toggleSelection(message: ChatNativeApiClient.Message, currentSelectedIds: Set<Long>): Set<Long> {
        if (!canSelectMessage(message)) {
            // A message that cannot be selected leaves the same set unchanged.
            return currentSelectedIds
        }
        return if (currentSelectedIds.contains(message.id)) {
            currentSelectedIds - message.id
        } else {
            currentSelectedIds + message.id
        }
    }

    /**
     * Calculate diff between old and new selection for optimization
     */
    fun calculateSelectionDiff(oldSelected: Set<Long>, newSelected: Set<Long>): Set<Long> {
        // Return IDs that changed state
        return (oldSelected - newSelected) + (newSelected - oldSelected)
    }

    /**
     * Check if selection change is large enough to warrant full refresh
     */
    fun shouldNotifyDataSetChanged(diffSize: Int): Boolean {
        // If more than 5 items changed, use notifyDataSetChanged
        return diffSize > 5
    }

    /**
     * Pure multiselect inset policy for overlay insets.
     *
     *   - neither composer nor multiselect attached → bottom = 0
     *   - keyboard visible on Android 15+ → bottom = imeBottom minus the already excluded part (not below 0)
     *   - otherwise, panel not rendered → bottom = nav bar inset
     *   - otherwise → bottom = 0
     *
     * @param composerAttached  Whether the composer overlay is in hierarchy
     * @param multiselectAttached Whether multiselect overlay is in hierarchy
     * @param imeVisible        Whether the IME/keyboard is currently visible
     * @param isAndroid15OrAbove API >= 35
     * @param imeBottomInsetPx  IME height in pixels
     * @param alreadyExcludedPx Part of imeBottomInsetPx that is already excluded
     * @param panelRendered     Whether the bottom panel is rendered
     * @param navigationBarBottomInsetPx Navigation bar inset height in pixels (fallback when panel not rendered)
     * @return bottom inset in pixels to apply
     */
    fun computeBottomInset(
        composerAttached: Boolean,
        multiselectAttached: Boolean,
        imeVisible: Boolean,
        isAndroid15OrAbove: Boolean,
        imeBottomInsetPx: Int,
        alreadyExcludedPx: Int,
        panelRendered: Boolean,
        navigationBarBottomInsetPx: Int
    ): Int {
        if (!composerAttached && !multiselectAttached) return 0
        // The IME check runs before the panel check, so on Android 15+ a visible keyboard wins
        // even when the panel is not rendered. Below Android 15 a visible keyboard falls through
        // to the branches below.
        return if (imeVisible && isAndroid15OrAbove) {
            // The excluded part is capped at the IME height: IME 800 with 300 excluded gives 500,
            // and with 1,000 excluded gives 0. The outer clamp also turns a negative IME inset
            // into 0.
            val excluded = alreadyExcludedPx.coerceAtMost(imeBottomInsetPx)
            (imeBottomInsetPx - excluded).coerceAtLeast(0)
        } else if (!panelRendered) {
            // The nav bar inset is used only when the keyboard branch did not apply and the panel
            // is not rendered.
            navigationBarBottomInsetPx
        } else {
            0
        }
    }
}

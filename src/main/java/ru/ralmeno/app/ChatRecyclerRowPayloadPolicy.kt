/*
 * Decides how a chat row is rebound by comparing old and new signatures. A structure or body
 * change forces a full bind with no payload. Otherwise status and reaction changes are OR-ed into
 * a bit mask, so both changing gives 3 and a mask of 0 means nothing changed.
 */
package ru.ralmeno.app

internal object ChatRecyclerRowPayloadPolicy {
    const val PAYLOAD_NONE = 0
    const val PAYLOAD_STATUS = 1 shl 0
    const val PAYLOAD_REACTIONS = 1 shl 1

    data class Input(
        val sameStructure: Boolean,
        val oldBodySignature: String,
        val newBodySignature: String,
        val oldStatusSignature: String,
        val newStatusSignature: String,
        val oldReactionSignature: String,
        val newReactionSignature: String
    )

    data class Decision(
        val fullBind: Boolean,
        val payloadMask: Int
    )

    internal fun evaluate(input: Input): Decision {
        if (!input.sameStructure || input.oldBodySignature != input.newBodySignature) {
            return Decision(fullBind = true, payloadMask = PAYLOAD_NONE)
        }
        var mask = PAYLOAD_NONE
        if (input.oldStatusSignature != input.newStatusSignature) mask = mask or PAYLOAD_STATUS
        if (input.oldReactionSignature != input.newReactionSignature) mask = mask or PAYLOAD_REACTIONS
        return Decision(fullBind = false, payloadMask = mask)
    }
}

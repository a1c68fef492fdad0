package ru.ralmeno.app

/**
 * The expected life of a message row keyed by its stable id: bound, attached, detached, then
 * recycled (or bound again). A call that does not fit is refused and leaves the state as it was,
 * so callers can count lifecycle violations without the tracking itself drifting.
 */
internal class ChatVirtualMessageRowLifecycle {
    enum class State {
        BOUND,
        ATTACHED,
        DETACHED
    }

    data class Transition(
        val accepted: Boolean,
        val reason: String
    )

    private val states = HashMap<Long, State>()

    fun onBound(stableId: Long): Transition =
        when (states[stableId]) {
            State.ATTACHED -> refused("bind_while_attached")
            else -> moveTo(stableId, State.BOUND)
        }

    fun onAttached(stableId: Long): Transition =
        when (states[stableId]) {
            State.BOUND, State.DETACHED -> moveTo(stableId, State.ATTACHED)
            State.ATTACHED -> refused("already_attached")
            null -> refused("attach_without_bind")
        }

    fun onDetached(stableId: Long): Transition =
        when (states[stableId]) {
            State.ATTACHED -> moveTo(stableId, State.DETACHED)
            State.BOUND, State.DETACHED -> refused("detach_without_attach")
            null -> refused("detach_without_bind")
        }

    // A recycled row is forgotten: its id may be bound again by any holder.
    fun onRecycled(stableId: Long): Transition =
        when (states[stableId]) {
            State.BOUND, State.DETACHED -> {
                states.remove(stableId)
                Transition(accepted = true, reason = "recycled")
            }
            State.ATTACHED -> refused("recycle_while_attached")
            null -> refused("recycle_without_bind")
        }

    fun stateOf(stableId: Long): State? = states[stableId]

    fun clear() {
        states.clear()
    }

    private fun moveTo(stableId: Long, state: State): Transition {
        states[stableId] = state
        return Transition(accepted = true, reason = state.name.lowercase())
    }

    private fun refused(reason: String): Transition = Transition(accepted = false, reason = reason)
}

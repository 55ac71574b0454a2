package org.melmevik.polyplus.compat.replay

/**
 * One replay mod's files plus recorder control, presented to every replay screen
 * in the same vocabulary.
 */
interface ReplayProvider {
    val id: String
    val name: String
    /**
     * The registry queries the other members only on providers where this is true.
     */
    val available: Boolean

    /** True while this provider owns the active replay. */
    val inReplay: Boolean

    fun list(): List<ReplayEntry>
    fun watch(entry: ReplayEntry)
    fun openFolder()
    fun openNativeBrowser()

    /** Snapshot of this provider's recording, or null when idle. */
    val recording: RecordingState?
    val canStart: Boolean
    val canPause: Boolean
    val canDiscard: Boolean

    /** Key prefixes of this provider's recording controls. */
    val controlKeyPrefixes: List<String>

    /** Label for the finish action. */
    val finishLabel: String get() = "Finish and save"

    fun start()
    fun setPaused(paused: Boolean)
    fun finish()
    fun discard()

    /** Hook for detaching a pause overlay from the given screen.  No-op by default. */
    fun detachPauseOverlay(screen: Any) {}
}

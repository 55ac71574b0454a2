package org.melmevik.polyplus.compat.replay

/** Registry of all replay providers.  A provider whose queries throw is treated
 *  as unavailable, not recording and not in a replay. */
object ReplayProviders {
    /**
     * Order matters: recordingProvider takes the first match, so Flashback wins when both are
     * recording.
     */
    val all: List<ReplayProvider> by lazy { listOf(FlashbackReplays, ReplayModReplays, KeyframeReplays) }

    /**
     * Recomputed on every read, querying each provider again.
     */
    val available: List<ReplayProvider> get() = all.filter { runCatching { it.available }.getOrDefault(false) }

    val recordingProvider: ReplayProvider?
        get() = available.firstOrNull { runCatching { it.recording != null }.getOrDefault(false) }

    val inReplay: Boolean
        get() = available.any { runCatching { it.inReplay }.getOrDefault(false) }
}

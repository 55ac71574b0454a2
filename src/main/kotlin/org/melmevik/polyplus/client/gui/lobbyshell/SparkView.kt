package org.melmevik.polyplus.client.gui.lobbyshell

import org.melmevik.polyplus.compat.SparkLink
import org.melmevik.polyplus.compat.SparkProfile

/**
 * A snapshot of the frame rate, the spark profiler's state and the link
 * that is ready, if any.
 */
private class SparkView(
    val fps: Int,
    val profile: SparkProfile,
    val available: Boolean,
    val busy: Boolean,
    val ready: SparkLink?
) {
    /**
     * True while running, while uploading, or while busy, whatever the profile state says.
     */
    val profiling get() = profile is SparkProfile.Running || profile == SparkProfile.Uploading || busy
}

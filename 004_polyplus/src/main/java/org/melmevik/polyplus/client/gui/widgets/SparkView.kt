/*
 * Bundles frame rate, profiler state, availability, busy flag and an optional link into one
 * read-only value.
 */
package org.melmevik.polyplus.client.gui.widgets

import org.melmevik.polyplus.compat.SparkLink
import org.melmevik.polyplus.compat.SparkProfile

internal class SparkView(
    val fps: Int,
    val profile: SparkProfile,
    val available: Boolean,
    val busy: Boolean,
    val ready: SparkLink?
) {
    /**
     * True when running, uploading or busy; `available` is not consulted.
     */
    val profiling: Boolean
        get() = profile is SparkProfile.Running || profile == SparkProfile.Uploading || busy
}

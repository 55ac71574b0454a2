/*
 * Holds one snapshot of frame timing, Spark stats and profiling state for the pause screen, with
 * two flags derived from those fields on each read.
 */
package org.melmevik.polyplus.client.gui.pausescreen

import org.melmevik.polyplus.compat.SparkProfile
import org.melmevik.polyplus.compat.SparkStats

internal class PerfView(
    val fps: Int,
    val frameMs: Double?,
    val stats: SparkStats?,
    val singleplayer: Boolean,
    val worldPaused: Boolean,
    val profile: SparkProfile,
    val busy: Boolean,
    val available: Boolean,
) {
    val showServer: Boolean get() = singleplayer && !worldPaused
    val profiling: Boolean get() = profile is SparkProfile.Running || profile == SparkProfile.Uploading || busy
}

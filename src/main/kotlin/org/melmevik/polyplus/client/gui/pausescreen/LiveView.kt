/*
 * RecordingView state for one provider, with a paused flag, nullable elapsed seconds, and whether
 * pause and discard are allowed.
 */
package org.melmevik.polyplus.client.gui.pausescreen

import org.melmevik.polyplus.compat.replay.ReplayProvider

internal data class LiveView(
    val provider: ReplayProvider,
    val paused: Boolean,
    val elapsedSeconds: Long?,
    val canPause: Boolean,
    val canDiscard: Boolean,
) : RecordingView

/*
 * RecordingBlock always draws a fixed, unlit "not available" block and never reads its Boolean
 * parameter. StartPillContent only forwards to StartPill.
 */
package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

@Composable
/**
 * The Recording block, shown as not available.
 */
internal fun BoxScope.RecordingBlock(it: Boolean) {
    BlockLayout(
        glyph = asset("video-recorder"),
        lit = false,
        label = "Record",
        value = "Not available right now",
    )
}

@Composable
internal fun StartPillContent() {
    StartPill()
}

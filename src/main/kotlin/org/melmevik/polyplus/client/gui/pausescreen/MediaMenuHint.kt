package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Whether the media menu hint has been learned, held in Compose state for the
 * running session only.
 */
internal object MediaMenuHint {
    /**
     * Resets to false each run; writes recompose any composable reading it.
     */
    var learned: Boolean by mutableStateOf(false)
}

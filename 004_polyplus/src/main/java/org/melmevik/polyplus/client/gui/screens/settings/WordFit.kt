package org.melmevik.polyplus.client.gui.screens.settings

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue

/** Observable text size in sp, starting at the given value. */
internal class WordFit(start: Float) {
    /**
     * Backed by snapshot state, so composables reading sp recompose when it changes.
     */
    var sp by mutableFloatStateOf(start)
}

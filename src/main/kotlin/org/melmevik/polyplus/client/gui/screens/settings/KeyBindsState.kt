package org.melmevik.polyplus.client.gui.screens.settings

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Both fields are Compose state, so changing either redraws whatever reads it.
 */
internal class KeyBindsState {
    /** The key selected in the map, by its catalogue id. */
    var selectedKey by mutableStateOf<String?>(null)

    /** Whether to draw free keys rather than collapsing the ones nothing uses. */
    var showFree by mutableStateOf(false)
}

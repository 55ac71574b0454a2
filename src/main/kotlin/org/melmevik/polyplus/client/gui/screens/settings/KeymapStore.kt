/*
 * Holds the detected layout, computed once on first read, and a Compose-observed chosen layout
 * that is null until set.
 */
package org.melmevik.polyplus.client.gui.screens.settings

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal object KeymapStore {
    val detected: KeymapLayout by lazy { detectLayout() }

    var layout by mutableStateOf<KeymapLayout?>(null)
}

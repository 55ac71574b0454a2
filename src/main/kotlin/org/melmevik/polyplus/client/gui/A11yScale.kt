// The accessibility scale that PauseKit reads sizes through (client.gui's A11y, declared in no part):
// a size in units that grow with OneConfig's UI scale.
package org.melmevik.polyplus.client.gui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.OneConfigPrefs

object A11y {
    /** [units] at the UI scale; toFloat() gives the scaled size. */
    class ScaledInt(private val units: Int) {
        fun toFloat(): Dp = (units * OneConfigPrefs.uiScale).dp
    }
}

/*
 * Holds a shared empty row body that adds no content to the row it fills.
 */
package org.melmevik.polyplus.client.gui.screens.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

object ComposableSingletonsSettingsHeader {
    val `lambda-1`: @Composable RowScope.() -> Unit = {}
}

/*
 * Holds a shared row body that renders nothing, for filling a row slot with no content.
 */
package org.melmevik.polyplus.client.gui.screens.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

object ComposableSingletonsInputSettingsPages {
    val `lambda-1`: @Composable RowScope.() -> Unit = {}
}

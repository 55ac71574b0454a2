/*
 * Composable that shows the fixed dialog heading "Direct connect".
 */
package org.melmevik.polyplus.client.gui.screens.world

import androidx.compose.runtime.Composable
import org.melmevik.oneconfig.api.ui.v1.components.DialogTitle

@Composable
internal fun DirectConnectDialogTitle() {
    DialogTitle("Direct connect")
}

package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import org.melmevik.polyplus.client.gui.ThemedIcon
import org.melmevik.polyplus.client.gui.socialTextPrimary

/** Back-arrow glyph in the primary social text colour. */
private val pageKitBackIcon: @Composable () -> Unit = {
    ThemedIcon("left-arrow", socialTextPrimary, size = 16.dp)
}

package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.melmevik.polyplus.client.gui.ThemedIcon
import org.melmevik.polyplus.client.gui.socialTextPrimary

// Draws a themed icon with a default tint and a default size.
@Composable
fun PauseGlyph(
    icon: String,
    tint: Color = socialTextPrimary,
    size: Dp = 18.dp,
) = ThemedIcon(icon, tint, size)

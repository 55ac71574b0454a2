package org.melmevik.polyplus.client.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.mutedText
import org.melmevik.polyplus.client.gui.socialTextPrimary

/**
 * The text tokens the multiplayer page's friends panel draws with: the small label style, the
 * lobby's primary and muted text, and an amber for warnings (a friend in a session).
 */
object PolyplusTokens {
    val LabelSm: TextStyle @Composable get() = OneConfigTheme.current.typography.small
    val FgPrimary: Color @Composable get() = socialTextPrimary
    val Fg3: Color @Composable get() = mutedText
    val Warn = Color(0xFFE8A93A)
}

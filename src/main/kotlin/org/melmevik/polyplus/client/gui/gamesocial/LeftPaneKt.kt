/*
 * Draws a 16 dp globe icon from a bundled SVG, tinted with the current theme's muted text color.
 */
package org.melmevik.polyplus.client.gui.gamesocial

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import org.melmevik.design.ui.theme.PolyTheme
import org.melmevik.polyplus.client.gui.ThemedIcon

@Composable
private fun globeIcon() {
    ThemedIcon("assets/polyplus/mainmenu/globe-01.svg", PolyTheme.current.mutedText, 16.dp)
}

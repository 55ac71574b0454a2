/*
 * Holds a composable that draws a 16 dp SVG globe icon tinted with the theme's muted text color.
 */
package org.melmevik.polyplus.client.gui.gamesocial

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.ThemedIcon

/** Shared composable for the left pane's globe icon. */
internal object ComposableSingletonsLeftPane {
    /**
     * Built once with the object, so every caller reuses this same lambda instance.
     */
    val globeIcon: @Composable () -> Unit = {
        ThemedIcon(
            "assets/polyplus/mainmenu/globe-01.svg",
            OneConfigTheme.current.mutedText,
            16.dp,
        )
    }
}

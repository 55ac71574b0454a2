/*
 * Holds two composable lambdas in one object, so each reference returns the same lambda instance.
 */
package org.melmevik.polyplus.client.gui.gamesocial

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import org.melmevik.polyplus.client.gui.ThemedIcon
import org.melmevik.polyplus.client.gui.mutedText

@Suppress("unused")
object ComposableSingletons {
    internal val globeIcon: @Composable () -> Unit = @Composable {
        // Draws the globe icon at 16 dp in the muted text color.
        ThemedIcon("assets/polyplus/mainmenu/globe-01.svg", mutedText, 16.dp)
    }

    /**
     * Renders nothing.
     */
    internal val emptyContent: @Composable () -> Unit = @Composable { }
}

/*
 * Declares the scene check as a widget for the pause surface only. It draws SceneWidget without
 * the tile plate and stays hidden whenever sceneShown() returns false.
 */
package org.melmevik.polyplus.client.gui.widgets

import androidx.compose.runtime.Composable
import org.melmevik.polyplus.client.gui.pausescreen.SceneWidget
import org.melmevik.polyplus.client.gui.pausescreen.asset
import org.melmevik.polyplus.client.gui.pausescreen.sceneShown

/**
 * Pause-surface shell widget showing [SceneWidget].
 */
object SceneShellWidget : ShellWidget {
    override val id: String = "polyplus:scene"
    override val title = "Scene check"
    override val icon: String = asset("image-01")
    override val size = WidgetSize.BLOCK
    override val surfaces: Set<WidgetSurface> = setOf(WidgetSurface.PAUSE)
    override val bleed: Boolean = true

    /**
     * Both tests must hold, so asking about any surface other than PAUSE gives false before
     * sceneShown() is ever called.
     */
    override fun isAvailable(surface: WidgetSurface): Boolean =
        surface == WidgetSurface.PAUSE && sceneShown()

    @Composable
    override fun Content(scope: WidgetScope) {
        SceneWidget()
    }
}

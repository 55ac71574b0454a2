/*
 * Exposes the scene check as a built-in pause widget, shown only while sceneShown() returns true
 * and switchable through its config toggle; its bar and card views delegate to SceneBarTool and
 * SceneCardTool.
 */
package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.runtime.Composable
import org.melmevik.polyplus.api.pause.PauseWidgetContext
import org.melmevik.polyplus.client.PolyPlusPauseConfig

object SceneWidget : BuiltInPauseWidget {
    override val id = "polyplus:scene"
    override val title = "Scene check"
    override val toggle = PolyPlusPauseConfig::pauseSceneWidget
    override val icon = asset("image-01")
    /**
     * Computed on every call, not cached, so availability follows sceneShown().
     */
    override val isAvailable: Boolean get() = sceneShown()

    @Composable
    override fun Bar(context: PauseWidgetContext) = SceneBarTool(false)

    /**
     * Panel is not overridden here, so its behaviour is inherited from BuiltInPauseWidget or
     * PauseWidget.
     */
    @Composable
    override fun Card(context: PauseWidgetContext) = SceneCardTool()
}

// Stand-in for OneConfig's HUD layer (the maker's library, not served): the compose library's HUD
// layer hosted with OneConfig's options.
package org.melmevik.oneconfig.api.ui.v1.platform

import androidx.compose.runtime.Composable
import net.minecraft.client.gui.GuiGraphicsExtractor
import org.melmevik.compose.minecraft.hud.HudLayer

class ComposeHudLayer(id: String, content: @Composable () -> Unit) : AutoCloseable {
    private val layer = HudLayer(id, OneConfigComposeOptions, content)

    val density: Float get() = layer.density

    fun setAcceptsInput(accepts: Boolean) {
        layer.acceptsInput = accepts
    }

    fun draw(graphics: GuiGraphicsExtractor): Boolean = layer.draw(graphics)

    override fun close() = layer.close()
}

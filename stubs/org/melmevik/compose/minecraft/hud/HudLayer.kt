// Stand-in for the maker's HUD layer (org.melmevik.compose, not served): Compose content drawn over
// the game's HUD each frame. The stand-in host has no GL frame to draw into, so the content is
// composed and rendered offscreen (an image scene the size of the GUI) on each draw, and the image is
// kept with the frame it was drawn in, whose layers the launcher's window paints (OverlayFrame).
package org.melmevik.compose.minecraft.hud

import androidx.compose.runtime.Composable
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.Density
import java.util.WeakHashMap
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphicsExtractor
import org.melmevik.oneconfig.api.ui.v1.platform.OneConfigComposeOptions

@OptIn(ExperimentalComposeUiApi::class)
class HudLayer(val id: String, val options: OneConfigComposeOptions, private val content: @Composable () -> Unit) : AutoCloseable {
    /** Whether the layer takes the pointer and keys while shown. */
    var acceptsInput = true

    /** Window pixels per GUI pixel. */
    val density: Float get() = Minecraft.getInstance().window.getGuiScale().toFloat()

    private var scene: ImageComposeScene? = null

    /** Renders one frame of the content at the GUI's size; false when the GUI has no size. */
    fun draw(graphics: GuiGraphicsExtractor): Boolean {
        val width = graphics.guiWidth()
        val height = graphics.guiHeight()
        if (width <= 0 || height <= 0) return false
        val current = scene?.takeIf { it.constraints.maxWidth == width && it.constraints.maxHeight == height }
            ?: ImageComposeScene(width, height, Density(density), content = content).also { scene?.close(); scene = it }
        val image = current.render(System.nanoTime())
        val drawnImage = Drawn(graphics.stratum, image.toComposeImageBitmap())
        image.close()
        synchronized(drawn) { drawn.getOrPut(graphics) { ArrayList() } += drawnImage }
        return true
    }

    /** A layer's image as drawn in a frame, on which of its strata. */
    class Drawn(val stratum: Int, val image: ImageBitmap)

    override fun close() {
        scene?.close()
        scene = null
    }

    companion object {
        /** Each frame's layer images, in the order they were drawn. */
        private val drawn = WeakHashMap<GuiGraphicsExtractor, MutableList<Drawn>>()

        /** The layer images drawn in [frame], in order. */
        fun drawnIn(frame: GuiGraphicsExtractor): List<Drawn> = synchronized(drawn) { drawn[frame].orEmpty().toList() }
    }
}

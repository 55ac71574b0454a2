// Stand-in for the game's GUI renderer (host program, not rebuilt; no GL here): the launcher's window
// paints the frame an overlay drew, or the layer drawn over a screen (the watermark, after-render
// events), over the screen's Compose content. Only the frame's top layer is painted: the screen below
// it is the window's Compose content. Its filled rectangles, its blitted textures (whole, tinted) and
// its lines of text (with the game's drop shadow) are scaled from GUI pixels to the window, then the
// images inline canvases drew on that layer (InlinePolyCanvas) and those of the HUD layers drawn on it (HudLayer).
package net.fabricmc.loader.impl.launch.knot

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import com.mojang.blaze3d.platform.NativeImage
import java.awt.image.BufferedImage
import java.util.WeakHashMap
import kotlin.math.roundToInt
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.renderer.texture.ReloadableTexture
import net.minecraft.client.renderer.texture.TextureManager
import org.melmevik.compose.minecraft.hud.HudLayer

/** Each texture image as Compose draws it, made once. */
private val bitmaps = WeakHashMap<NativeImage, ImageBitmap>()

@Composable
internal fun OverlayFrame(frame: GuiGraphicsExtractor, textures: TextureManager) {
    val measurer = rememberTextMeasurer()
    val layers = HudLayer.drawnIn(frame)
    Canvas(Modifier.fillMaxSize()) {
        val scaleX = size.width / frame.guiWidth()
        val scaleY = size.height / frame.guiHeight()
        val whole = IntSize(size.width.roundToInt(), size.height.roundToInt())
        for (fill in frame.fills.filter { it.stratum == frame.stratum }) {
            drawRect(Color(fill.color), Offset(fill.x0 * scaleX, fill.y0 * scaleY), Size((fill.x1 - fill.x0) * scaleX, (fill.y1 - fill.y0) * scaleY))
        }
        for (blit in frame.blits.filter { it.stratum == frame.stratum }) {
            val image = (textures.getTexture(blit.texture) as? ReloadableTexture)?.contents?.image ?: continue
            val bitmap = bitmaps.getOrPut(image) {
                BufferedImage(image.width, image.height, BufferedImage.TYPE_INT_ARGB).apply {
                    for (y in 0 until height) for (x in 0 until width) setRGB(x, y, image.getPixel(x, y))
                }.toComposeImageBitmap()
            }
            val at = IntOffset((blit.x0 * scaleX).roundToInt(), (blit.y0 * scaleY).roundToInt())
            drawImage(
                bitmap, dstOffset = at,
                dstSize = IntSize((blit.x1 * scaleX).roundToInt() - at.x, (blit.y1 * scaleY).roundToInt() - at.y),
                alpha = (blit.color ushr 24) / 255f,
                colorFilter = ColorFilter.tint(Color(blit.color or 0xFF000000.toInt()), BlendMode.Modulate),
            )
        }
        for (text in frame.texts.filter { it.stratum == frame.stratum }) {
            val style = TextStyle(fontSize = (TEXT_HEIGHT * scaleY).toDp().toSp())
            // The shadow: the colour at a quarter of its brightness, one GUI pixel down and to the right.
            val shadow = ((text.color and 0xFCFCFC) ushr 2) or (text.color and 0xFF000000.toInt())
            drawText(measurer, text.text, Offset((text.x + 1) * scaleX, (text.y + 1) * scaleY), style.copy(color = Color(shadow)))
            drawText(measurer, text.text, Offset(text.x * scaleX, text.y * scaleY), style.copy(color = Color(text.color)))
        }
        for (inline in frame.images.filter { it.stratum == frame.stratum }) drawImage(inline.image, dstSize = whole)
        for (layer in layers.filter { it.stratum == frame.stratum }) drawImage(layer.image, dstSize = whole)
    }
}

/** A line of the game's font stands this many GUI pixels high, its line gap aside. */
private const val TEXT_HEIGHT = 8f

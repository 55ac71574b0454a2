// Stand-in for the game's GUI renderer (host program, not rebuilt; no GL here): the launcher's window
// paints the frame an overlay drew, over the screen's Compose content. Only the overlay's own layer
// (the frame's top one) is painted: the screen it draws below itself is the window's Compose content.
// Its filled rectangles and its blitted textures (whole, tinted) are scaled from GUI pixels to the window.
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
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import com.mojang.blaze3d.platform.NativeImage
import java.awt.image.BufferedImage
import java.util.WeakHashMap
import kotlin.math.roundToInt
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.renderer.texture.ReloadableTexture
import net.minecraft.client.renderer.texture.TextureManager

/** Each texture image as Compose draws it, made once. */
private val bitmaps = WeakHashMap<NativeImage, ImageBitmap>()

@Composable
internal fun OverlayFrame(frame: GuiGraphicsExtractor, textures: TextureManager) = Canvas(Modifier.fillMaxSize()) {
    val scaleX = size.width / frame.guiWidth()
    val scaleY = size.height / frame.guiHeight()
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
}

// Stand-in for Minecraft's GUI draw-state collector (host class, not rebuilt; no GL here): it keeps
// one frame's filled rectangles and blitted textures, each in its stratum (layer) and placed through the pose, the
// window-sized images that inline canvases drew into it, and which strata are blurred beneath. The host window draws the screen itself through Compose.
package net.minecraft.client.gui

import com.mojang.renderpearl.api.pipeline.RenderPipeline
import net.minecraft.resources.Identifier
import org.joml.Matrix3x2fStack
import org.joml.Vector2f

class GuiGraphicsExtractor(private val width: Int, private val height: Int) {
    class Fill(val stratum: Int, val x0: Float, val y0: Float, val x1: Float, val y1: Float, val color: Int)
    class Text(val stratum: Int, val text: String, val x: Float, val y: Float, val color: Int)
    class Item(val stratum: Int, val stack: net.minecraft.world.item.ItemStack, val x: Float, val y: Float)
    class Blit(val stratum: Int, val texture: Identifier, val x0: Float, val y0: Float, val x1: Float, val y1: Float, val color: Int)
    class Image(val stratum: Int, val image: androidx.compose.ui.graphics.ImageBitmap)

    private val pose = Matrix3x2fStack(16)
    val fills = ArrayList<Fill>()
    val blurredStrata = LinkedHashSet<Int>()
    val texts = ArrayList<Text>()
    val items = ArrayList<Item>()
    val blits = ArrayList<Blit>()
    val images = ArrayList<Image>()
    var stratum = 0
        private set

    fun guiWidth(): Int = width

    fun guiHeight(): Int = height

    fun pose(): Matrix3x2fStack = pose

    fun fill(x0: Int, y0: Int, x1: Int, y1: Int, color: Int) {
        val a = pose.transformPosition(Vector2f(x0.toFloat(), y0.toFloat()))
        val b = pose.transformPosition(Vector2f(x1.toFloat(), y1.toFloat()))
        fills += Fill(stratum, minOf(a.x, b.x), minOf(a.y, b.y), maxOf(a.x, b.x), maxOf(a.y, b.y), color)
    }

    /** Later draws go on a new layer above the earlier ones. */
    fun nextStratum() {
        stratum++
    }

    /** What is drawn below this layer is blurred. */
    fun blurBeforeThisStratum() {
        blurredStrata += stratum
    }

    /** A vertical gradient from [top] to [bottom], kept as its upper half in [top] and lower half in [bottom]. */
    fun fillGradient(x0: Int, y0: Int, x1: Int, y1: Int, top: Int, bottom: Int) {
        val middle = (y0 + y1) / 2
        fill(x0, y0, x1, middle, top)
        fill(x0, middle, x1, y1, bottom)
    }

    /** A line of text at x, y (placed through the pose), in [font]. */
    fun text(font: Font, text: String, x: Int, y: Int, color: Int) {
        val at = pose.transformPosition(Vector2f(x.toFloat(), y.toFloat()))
        texts += Text(stratum, text, at.x, at.y, color)
    }

    /** An item's icon at x, y (placed through the pose). */
    fun item(stack: net.minecraft.world.item.ItemStack, x: Int, y: Int) {
        val at = pose.transformPosition(Vector2f(x.toFloat(), y.toFloat()))
        items += Item(stratum, stack, at.x, at.y)
    }

    /** A [width]×[height] region of [texture] at x, y (placed through the pose), tinted by [color]. */
    fun blit(
        pipeline: RenderPipeline, texture: Identifier, x: Int, y: Int, u: Float, v: Float,
        width: Int, height: Int, regionWidth: Int, regionHeight: Int, textureWidth: Int, textureHeight: Int, color: Int,
    ) {
        val a = pose.transformPosition(Vector2f(x.toFloat(), y.toFloat()))
        val b = pose.transformPosition(Vector2f((x + width).toFloat(), (y + height).toFloat()))
        blits += Blit(stratum, texture, minOf(a.x, b.x), minOf(a.y, b.y), maxOf(a.x, b.x), maxOf(a.y, b.y), color)
    }
}

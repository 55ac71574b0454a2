package org.melmevik.polyplus.client.gui

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import javax.imageio.ImageIO
import net.fabricmc.loader.api.FabricLoader
import org.melmevik.polyplus.compat.Mods

/**
 * Integrated-mod buttons (Mod Menu and Snapper). A button is offered only while its mod is loaded
 * and its screen can be built; the list order is the order of [all].
 */
internal object ModIntegrationButtons {

    /** Base path of the bundled main-menu icons. */
    private const val ASSETS = "assets/polyplus/mainmenu/"

    /** Mod Menu's packaged icons, tried in this order. */
    private val MOD_MENU_ICONS = listOf(
        "assets/modmenu/textures/gui/sprites/mods/enabled.png",
        "assets/modmenu/textures/gui/mods_button.png",
    )

    /** Only the top-left square of this size is scanned for the glyph. */
    private const val GLYPH_FRAME = 20

    /** A pixel belongs to the glyph only when it is near-white and mostly opaque. */
    private const val GLYPH_MIN_CHANNEL = 235
    private const val GLYPH_MIN_ALPHA = 200

    /** Opaque white, the colour every kept glyph pixel is painted with. */
    private const val OPAQUE_WHITE = 0xFFFFFFFF.toInt()

    private val modMenu = ParentScreenFactory(
        "com.terraformersmc.modmenu.gui.ModsScreen",
    )

    private val modMenuButton = ModIntegrationButton(
        icon = "assets/polyplus/mainmenu/package-01.svg",
        tooltip = "Fabric Mod Menu",
        isPresent = { modLoaded("modmenu") && modMenu.isUsable },
        onClick = { source -> modMenu.open(source) },
        logo = ::modMenuGlyph,
    )

    private val snapper = ParentScreenFactory(
        "dev.spiritstudios.snapper.gui.screen.ScreenshotListScreen",
        "dev.spiritstudios.snapper.gui.screen.GalleryScreen",
        "dev.spiritstudios.snapper.gui.screen.ScreenshotScreen",
    )

    private val snapperButton = ModIntegrationButton(
        icon = "assets/polyplus/mainmenu/image-01.svg",
        tooltip = "Screenshots",
        isPresent = { modLoaded("snapper") && snapper.isUsable },
        onClick = { source -> snapper.open(source) },
    )

    /**
     * This order is the order available() returns.
     */
    private val all = listOf(modMenuButton, snapperButton)

    /** The integrated mods the current session can actually offer, in order. */
    fun available(): List<ModIntegrationButton> = all.filter(::isAvailable)

    /** The Fabric Mod Menu button when it can be offered, otherwise `null`. */
    fun availableModMenu(): ModIntegrationButton? = modMenuButton.takeIf(::isAvailable)

    /** The available buttons without the Mod Menu one. */
    fun withoutModMenu(): List<ModIntegrationButton> = available() - modMenuButton

    /** A button is available when its probe returns `true`; a throwing probe counts as `false`. */
    private fun isAvailable(button: ModIntegrationButton): Boolean =
        runCatching { button.isPresent() }.getOrDefault(false)

    private fun modLoaded(id: String): Boolean = Mods.loaded(id)

    /**
     * Mod Menu's own icon, pulled out of its packaged assets and turned into a white glyph.
     * `null` when the mod or a usable icon is missing, or anything fails.
     */
    private fun modMenuGlyph(): ByteArray? =
        runCatching {
            // A missing mod container ends the lambda with null instead of throwing.
            val mod = FabricLoader.getInstance().getModContainer("modmenu").orElse(null) ?: return@runCatching null
            // The first icon path that both exists and yields a glyph wins. An icon with no
            // near-white pixels falls through to the next path.
            MOD_MENU_ICONS.firstNotNullOfOrNull { icon ->
                mod.findPath(icon).orElse(null)?.let { glyphOf(Files.readAllBytes(it)) }
            }
        }.getOrNull()

    /**
     * Rasterises the icon into a PNG: near-white, opaque pixels keep their shape and become opaque
     * white on transparency, everything else is discarded, and the kept pixels are centred in a
     * square. `null` when the image can't be read or has no such pixels.
     */
    private fun glyphOf(png: ByteArray): ByteArray? {
        val src = ImageIO.read(png.inputStream()) ?: return null
        // Clamped to the image size, so icons smaller than the frame are scanned in full without
        // reading past their edges.
        val w = minOf(GLYPH_FRAME, src.width)
        val h = minOf(GLYPH_FRAME, src.height)
        val kept = ArrayList<Pair<Int, Int>>()
        for (y in 0 until h) for (x in 0 until w) {
            if (isGlyphPixel(src.getRGB(x, y))) kept += x to y
        }
        // Returning here also avoids building a zero-sized BufferedImage, which would throw.
        if (kept.isEmpty()) return null
        val minX = kept.minOf { it.first };     val minY = kept.minOf { it.second }
        // The square side is the larger extent, inclusive. Kept pixels spanning x 3..12 and y
        // 5..10 give extents 10 and 6, so side is 10.
        val side = maxOf(kept.maxOf { it.first } - minX, kept.maxOf { it.second } - minY) + 1
        val out = BufferedImage(side, side, BufferedImage.TYPE_INT_ARGB)
        // Centres the narrower axis in the square. Width 10 in side 10 gives offX 0, and height 6
        // gives offY (10 - 6) / 2 = 2.
        val offX = (side - (kept.maxOf { it.first } - minX + 1)) / 2
        val offY = (side - (kept.maxOf { it.second } - minY + 1)) / 2
        for ((x, y) in kept) out.setRGB(x - minX + offX, y - minY + offY, OPAQUE_WHITE)
        val bytes = ByteArrayOutputStream()
        ImageIO.write(out, "png", bytes)
        return bytes.toByteArray()
    }

    private fun isGlyphPixel(argb: Int): Boolean {
        // ushr keeps alpha in 0..255; shr would sign-extend opaque pixels to a negative value.
        val a = argb ushr 24; val r = argb shr 16 and 0xFF; val g = argb shr 8 and 0xFF; val b = argb and 0xFF
        return a >= GLYPH_MIN_ALPHA && minOf(r, g, b) >= GLYPH_MIN_CHANNEL
    }
}

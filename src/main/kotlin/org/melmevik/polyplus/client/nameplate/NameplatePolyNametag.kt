/*
 * Adapts PolyNametag's optional styling API to nameplate drawing. When the object loads, it checks
 * whether the mod is installed and which API version it offers. Each `style` call first resets the
 * public fields to the plain given color and then, when the API is reachable, overwrites them with
 * the API's result. `applyTo` copies that result onto a draw tag, so it reflects only the most
 * recent `style` call and must follow it. A `LinkageError` turns the matching feature off for the
 * rest of the session.
 */
package org.melmevik.polyplus.client.nameplate

import kotlin.math.roundToInt
import net.fabricmc.loader.api.FabricLoader
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.melmevik.polynametag.api.PolyNametagApi
import org.melmevik.polyplus.client.nameplate.render.NameplateDrawTag

@Suppress("unused")
internal object NameplatePolyNametag {

    private val LOGGER: Logger = LogManager.getLogger("PolyPlus/Nameplates")

    /**
     * Mod id passed to Fabric's loader to check that PolyNametag is installed.
     */
    private const val MOD_ID = "polynametag"

    /**
     * Lowest `PolyNametagApi.VERSION` at which `style` is called at all.
     */
    private const val API_VERSION = 1

    /**
     * Lowest `PolyNametagApi.VERSION` at which `yieldBackground` is called.
     */
    private const val BACKGROUND_API_VERSION = 2

    /**
     * Strips the alpha byte: 0x80FF0000 and RGB gives 0x00FF0000.
     */
    private const val RGB = 0x00FFFFFF

    private const val ALPHA = 0xFF shl 24

    private const val VANILLA_RGB = 0x00FFFFFF

    private const val PROBE_BACKGROUND = 1 shl 30


    /**
     * Any failure while asking the loader counts as not installed.
     */
    val installed: Boolean =
        runCatching { FabricLoader.getInstance().isModLoaded(MOD_ID) }.getOrDefault(false)

    /**
     * Computed once at load; only `disable` clears it afterwards.
     */
    @Volatile
    private var usable = detect()

    /**
     * Also fixed at load; a `LinkageError` in `yieldBackground` clears it for good.
     */
    @Volatile
    private var yieldable = usable && version() >= BACKGROUND_API_VERSION

    var textRgb = VANILLA_RGB
        private set

    var textArgb = ALPHA or VANILLA_RGB
        private set

    var shadow = false
        private set


    var dy = 0f
        private set

    /**
     * Last value the API accepted; starting false makes an initial `yieldBackground(false)` a
     * no-op.
     */
    private var yielded = false

    /**
     * Writes the color only when it differs from `VANILLA_RGB`, so a plain tag keeps its own
     * color; background corners are copied only when the API reported its own background.
     */
    fun applyTo(tag: NameplateDrawTag) {
        if (textRgb != VANILLA_RGB) tag.externalColor = textRgb
        if (!ownBackground) return
        tag.backgroundX0 = backgroundX0
        tag.backgroundY0 = backgroundY0
        tag.backgroundX1 = backgroundX1
        tag.backgroundY1 = backgroundY1
    }

    private var ownBackground = false

    private var backgroundX0 = 0

    private var backgroundY0 = 0

    private var backgroundX1 = 0

    private var backgroundY1 = 0

    /**
     * Returns true only when the API styled the tag. A `LinkageError` disables styling
     * permanently, while a `RuntimeException` only abandons this call and keeps the reset values.
     */
    fun style(color: Int, width: Int): Boolean {
        textArgb = color
        textRgb = color and RGB
        shadow = false
        dy = 0f
        ownBackground = false
        if (!usable) return false
        // The API lays the tag out from x = -half, centred on zero: width 40 gives -20.
        val half = width / 2f
        val style = try {
            PolyNametagApi.style(
                color,
                CAPTURED_STYLED,
                PROBE_BACKGROUND,
                false,
                -half,
                0f,
                width,
            )
        } catch (e: LinkageError) {
            disable(e)
            return false
        } catch (e: RuntimeException) {
            LOGGER.warn("PolyNametag could not style a name tag", e)
            return false
        }
        val textY = style.textY
        textArgb = style.textColor
        textRgb = style.textColor and RGB
        shadow = style.textShadow
        dy = textY
        ownBackground = style.ownBackground
        if (ownBackground) {
            // Converts to tag-local integers: left -22 with half 20 gives -2; top 3.4 with textY 5
            // gives -1.6, rounded to -2.
            backgroundX0 = (style.backgroundLeft + half).roundToInt()
            backgroundY0 = (style.backgroundTop - textY).roundToInt()
            backgroundX1 = (style.backgroundRight + half).roundToInt()
            backgroundY1 = (style.backgroundBottom - textY).roundToInt()
        }
        return true
    }


    fun yieldBackground(yield: Boolean) {
        if (!yieldable || yielded == yield) return
        try {
            PolyNametagApi.yieldBackground(yield)
            yielded = yield
        } catch (e: LinkageError) {
            yieldable = false
            LOGGER.warn("PolyNametag could not hand its name tag background to nameplates", e)
        }
    }

    /**
     * Returns 0 on failure, which keeps `yieldable` false.
     */
    private fun version(): Int = try {
        PolyNametagApi.VERSION
    } catch (e: LinkageError) {
        0
    }

    private fun detect(): Boolean {
        if (!installed) return false
        return try {
            PolyNametagApi.VERSION >= API_VERSION
        } catch (e: LinkageError) {
            LOGGER.info("This PolyNametag has no styling API; nameplates use vanilla's name tag style")
            false
        }
    }

    /**
     * The guard makes the warning appear at most once.
     */
    private fun disable(e: LinkageError) {
        if (!usable) return
        usable = false
        LOGGER.warn(
            "PolyNametag's styling API could not be reached; nameplates use vanilla's name tag style",
            e,
        )
    }

    private const val CAPTURED_STYLED = false
}

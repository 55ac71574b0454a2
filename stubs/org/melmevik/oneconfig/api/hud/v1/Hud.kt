// Stand-in for OneConfig's HUD element base (the maker's library, not served): a config (its options
// saved as a Config's) with the shared HUD style settings (padding, alignment, background, text
// style and shadow, a fixed size), the hooks HudManager calls (setup, update at updateFrequency
// nanoseconds, shouldShow) and the Compose content it draws.
package org.melmevik.oneconfig.api.hud.v1

import androidx.compose.foundation.background
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import org.melmevik.compose.composables.PolyModifier
import org.melmevik.compose.layout.PolyAlign
import org.melmevik.oneconfig.api.config.v1.Config
import org.melmevik.oneconfig.api.config.v1.annotations.Include

abstract class Hud(id: String, title: String, val hudCategory: Category) : Config(id, title, Config.Category.OTHER), Cloneable {
    enum class Category { PLAYER }

    open val description: String get() = ""
    open val searchTags: List<String> get() = emptyList()

    /** The instance the player placed (not an editor preview); HudManager.register marks it. */
    var isReal = false
        internal set

    @Include var padLeft = 0f
    @Include var padRight = 0f
    @Include var padTop = 0f
    @Include var padBottom = 0f
    /** 0 left, 1 centre, 2 right. */
    @Include var textAlign = 0
    @Include var alignment = PolyAlign.TopLeft
    @Include var showBackground = false
    @Include var backgroundColor = 0x80000000.toInt()
    @Include var textScale = 1f
    @Include var textColor = -1
    @Include var textChroma = false
    @Include var textChromaSpeed = 1f
    @Include var textBold = false
    @Include var textItalic = false
    @Include var textUnderline = false
    /** 0 as written, 1 upper case, 2 lower case. */
    @Include var caseType = 0
    @Include var font = Font.Minecraft
    @Include var poppinsFontName = "Poppins"
    @Include var showShadow = true
    /** A shadow in [shadowColor] rather than the font's own. */
    @Include var fullShadow = false
    @Include var shadowColor = 0xFF3F3F3F.toInt()
    @Include var shadowChroma = false
    @Include var shadowChromaSpeed = 1f
    @Include var shadowOffsetX = 1f
    /** A fixed box of [staticW] × [staticH] rather than the content's size. */
    @Include var staticWidth = false
    @Include var staticW = 0f
    @Include var staticH = 0f

    open fun setup() {}

    /** Nanoseconds between update calls. */
    open fun updateFrequency(): Long = 50_000_000L

    /** Refreshes what the HUD shows; true when it changed. */
    open fun update(): Boolean = false

    open fun shouldShow(): Boolean = true

    open fun showByDefault(): Boolean = true

    open fun multipleInstancesAllowed(): Boolean = true

    open fun canMergeBackground(): Boolean = false

    open fun minimumSize(): Pair<Float, Float> = 0f to 0f

    public override fun clone(): Hud = super.clone() as Hud

    @Composable
    abstract fun Content()

    /** The background box: the background colour when shown, with rounded corners. */
    fun hudBackground(): PolyModifier =
        if (showBackground) PolyModifier(androidx.compose.ui.Modifier.background(Color(backgroundColor), RoundedCornerShape(4.dp))) else PolyModifier

    /** A fixed size turned on with no size stored yet takes the minimum size. */
    fun reseedStaticSizeIfNeeded() {
        if (!staticWidth || (staticW > 0 && staticH > 0)) return
        val (w, h) = minimumSize()
        staticW = w
        staticH = h
    }

    /** The fixed size at setup, which resetting the size restores. */
    var staticSizeDefaults = 0f to 0f
        private set

    fun captureStaticSizeDefaults() {
        staticSizeDefaults = staticW to staticH
    }
}

/*
 * Displays the members of a party voice session as an on-screen HUD, each shown with a face, a
 * name and mute or deafen icons, highlighting those who are speaking. Each call to update builds
 * the member rows, filters them through the member options and publishes the result to compose
 * state only when the list has changed. Content reads that state and lays the rows out in a row or
 * a column, with each entry drawn on canvases. Every option named in OPTIONS gets a callback that
 * bumps a revision counter, which the composables read so that option edits redraw the HUD.
 */
package org.melmevik.polyplus.client.party

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import org.melmevik.compose.composables.PolyBox
import org.melmevik.compose.composables.PolyCanvas
import org.melmevik.compose.composables.PolyColumn
import org.melmevik.compose.composables.PolyModifier
import org.melmevik.compose.composables.PolyMcText
import org.melmevik.compose.composables.PolyRow
import org.melmevik.compose.composables.PolyText
import org.melmevik.compose.composables.align
import org.melmevik.compose.composables.clip
import org.melmevik.compose.composables.padding
import org.melmevik.compose.composables.size
import org.melmevik.compose.layout.PolyAlign
import org.melmevik.compose.render.FilterQuality
import org.melmevik.compose.render.PolyColor
import org.melmevik.compose.render.RenderContext
import org.melmevik.oneconfig.api.config.v1.annotations.Color
import org.melmevik.oneconfig.api.config.v1.annotations.Include
import org.melmevik.oneconfig.api.config.v1.annotations.RadioButton
import org.melmevik.oneconfig.api.config.v1.annotations.Slider
import org.melmevik.oneconfig.api.config.v1.annotations.Switch
import org.melmevik.oneconfig.api.hud.v1.Font
import org.melmevik.oneconfig.api.hud.v1.Hud
import org.melmevik.oneconfig.api.hud.v1.HudManager

class PartyVoiceHud : Hud("party_voice.json", "Party Voice", Hud.Category.PLAYER) {

    @RadioButton(title = "Layout", subcategory = "Layout", options = ["Vertical", "Horizontal"])
    var layoutMode: Int = 0

    @Slider(title = "Spacing", subcategory = "Layout", min = 0f, max = 10f, step = 1f)
    var spacing: Float = 2f

    @Slider(title = "Head Size", subcategory = "Layout", min = 6f, max = 32f, step = 1f)
    var headSize: Float = 12f

    @RadioButton(title = "Members", subcategory = "Members", options = ["Everyone", "Only Speaking"])
    var membersMode: Int = 0
    @Switch(title = "Show Yourself", subcategory = "Members")
    var showSelf: Boolean = true
    @Switch(title = "Hide When Alone", description = "Hide this HUD when nobody else is in voice.", subcategory = "Members")
    var hideWhenAlone: Boolean = false

    @Switch(title = "Show Heads", subcategory = "Display")
    var showHeads: Boolean = true
    @Switch(title = "Show Names", subcategory = "Display")
    var showNames: Boolean = true
    @Switch(title = "Show Muted Icon", subcategory = "Display")
    var showMutedIcon: Boolean = true
    @Switch(title = "Show Deafened Icon", subcategory = "Display")
    var showDeafenedIcon: Boolean = true
    @Color(title = "Speaking Ring Color", subcategory = "Display")
    var speakingColor: PolyColor = PolyColor(0xFF239A60.toInt())
    @Color(title = "Icon Color", subcategory = "Display")
    var iconColor: PolyColor = PolyColor(0xFFFF5A5A.toInt())

    @Include
    private var styleMigrated: Boolean = false

    override val description: String get() = "Shows who is in your party voice, who is talking, and who is muted."
    override val searchTags: List<String>
        get() = listOf("voice", "party", "microphone", "mute", "deafen", "speaking")

    init {
        padLeft = 4f
        padRight = 4f
        padTop = 4f
        padBottom = 4f
        textAlign = 0
        alignment = org.melmevik.compose.layout.PolyAlign.TopLeft
    }

    /**
     * Holds the filtered rows that Content draws; it is replaced only when update finds a
     * different list.
     */
    private var rows: MutableState<List<VoiceRow>> = mutableStateOf(emptyList())
    /**
     * Counter bumped by the option callbacks; its value is ignored and only reading it matters.
     */
    private var rev: MutableState<Int> = mutableStateOf(0)

    override fun setup() {
        super.setup()
        if (!isReal) return
        if (!styleMigrated) {
            styleMigrated = true
            showBackground = true
            padLeft = 4f
            padRight = 4f
            padTop = 4f
            padBottom = 4f
            textAlign = 0
            alignment = org.melmevik.compose.layout.PolyAlign.TopLeft
        }
        // Callbacks are registered before the first update, so option changes made after this
        // point cause a redraw.
        for (option in OPTIONS) addCallback(option) { rev.value++ }
        update()
        // The static size is reseeded before the defaults are captured; this order is kept.
        reseedStaticSizeIfNeeded()
        captureStaticSizeDefaults()
    }

    override fun updateFrequency(): Long = 100_000_000L

    override fun update(): Boolean {
        // The live rows are always computed, even when the sample rows end up being used instead.
        val live = visible(liveRows())
        // Sample rows are shown for a HUD that is not real, or while editing with no live rows, so
        // the HUD stays visible and can be placed; otherwise the live list is used, even when it
        // is empty.
        val next = when {
            !isReal -> visible(sampleRows())
            live.isNotEmpty() -> live
            HudManager.isEditing() -> visible(sampleRows())
            else -> live
        }
        // Equal lists leave the state alone and return false, which avoids recompositions every
        // tick.
        if (next == rows.value) return false
        rows.value = next
        return true
    }

    private fun visible(all: List<VoiceRow>): List<VoiceRow> {
        // The alone check runs on the unfiltered list, so a list holding only the self row returns
        // nothing even when showSelf is true.
        if (hideWhenAlone && all.none { !it.self }) return emptyList()
        // A row is dropped when it is the self row and showSelf is off, or when Only Speaking is
        // chosen and the row is silent.
        return all.filter { row ->
            !(!showSelf && row.self) && !(membersMode == 1 && !row.speaking)
        }
    }

    /**
     * An empty list hides the whole HUD, so Hide When Alone, or Only Speaking with nobody talking,
     * removes it from the screen.
     */
    override fun shouldShow(): Boolean = rows.value.isNotEmpty()
    override fun showByDefault(): Boolean = true
    override fun multipleInstancesAllowed(): Boolean = false
    override fun canMergeBackground(): Boolean = true
    /**
     * Padding plus 2 on each axis; the default padding of 4 gives a 10 by 10 minimum.
     */
    override fun minimumSize(): Pair<Float, Float> = (padLeft + padRight + 2f) to (padTop + padBottom + 2f)

    // Clones must not share the snapshot or compose state with the original.
    override fun clone(): Hud {
        val c = super.clone() as PartyVoiceHud
        c.rows = mutableStateOf(emptyList())
        c.rev = mutableStateOf(0)
        return c
    }

    @Composable
    override fun Content() {
        // Reading rev recomposes this HUD whenever one of its options changes.
        rev.value
        val current = rows.value
        if (current.isEmpty()) return
        // The lower bound keeps the sizes and gaps below from collapsing to zero or turning
        // negative.
        val scale = textScale.coerceAtLeast(0.01f)
        // A fixed size is used only when static width is on and both stored sizes are positive;
        // the content is then clipped to that box and aligned within it.
        val fixed = staticWidth && staticW > 0f && staticH > 0f
        val base = hudBackground()
        val bg = if (fixed) base.size(staticW, staticH).clip() else base
        val horizontal = layoutMode == 1

        PolyBox(bg.padding(padLeft, padTop, padRight, padBottom)) {
            val overlay = if (fixed) PolyModifier.align(alignment) else PolyModifier
            if (horizontal) {
                // Row gaps get 4 extra units beyond spacing; spacing 2 at scale 1 gives a gap of
                // 6.
                PolyRow(gap = (spacing + 4f) * scale, modifier = overlay) {
                    // Keying each entry by id keeps its composition attached to the same member
                    // when the order changes.
                    for (row in current) key(row.id) { Entry(row, scale, PolyAlign.Center) }
                }
            } else {
                // textAlign 0 aligns the entries left, 2 aligns them right, and any other value
                // centers them.
                val entryAlign = when (textAlign) {
                    0 -> org.melmevik.compose.layout.PolyAlign.Left
                    2 -> org.melmevik.compose.layout.PolyAlign.Right
                    else -> org.melmevik.compose.layout.PolyAlign.Center
                }
                PolyColumn(gap = spacing * scale, modifier = overlay) {
                    for (row in current) key(row.id) { Entry(row, scale, entryAlign) }
                }
            }
        }
    }

    /**
     * One member row: face, name, then state icons in a fixed order.
     */
    @Composable
    private fun Entry(
        row: VoiceRow,
        scale: Float,
        alignment: org.melmevik.compose.layout.PolyAlign,
    ) {
        rev.value
        val centerModifier = PolyModifier.align(org.melmevik.compose.layout.PolyAlign.Center)
        // A name is forced on when heads are hidden, so an entry never renders with neither face
        // nor name.
        val names = showNames || !showHeads
        PolyRow(gap = 3f * scale, modifier = PolyModifier.align(alignment)) {
            if (showHeads) {
                val size = headSize * scale
                PolyCanvas(centerModifier.size(size, size)) { x, y, w, _ -> drawHead(row, x, y, w, scale) }
            }
            if (names) Label(row.name, PolyColor(textColor, textChroma, textChromaSpeed), scale)
            if (showMutedIcon && row.muted) Icon(micOff, scale)
            if (showDeafenedIcon && row.deafened) Icon(headphonesOff, scale)
        }
    }

    @Composable
    private fun Label(text: String, color: PolyColor, scale: Float) {
        val modifier = PolyModifier.align(org.melmevik.compose.layout.PolyAlign.Center)
        val cased = when (caseType) {
            1 -> text.uppercase()
            2 -> text.lowercase()
            else -> text
        }
        // With the Minecraft font, the bold, italic and underline settings become formatting
        // codes; when any are set, section signs are removed from the name so it cannot add codes
        // of its own, and a trailing reset closes the styling.
        if (font == Font.Minecraft) {
            val prefix = buildString {
                if (textBold) append("§l")
                if (textItalic) append("§o")
                if (textUnderline) append("§n")
            }
            PolyMcText(
                text = if (prefix.isEmpty()) cased else prefix + cased.replace("§", "") + "§r",
                shadowColor = if (showShadow && fullShadow) {
                    PolyColor(shadowColor, shadowChroma, shadowChromaSpeed)
                } else null,
                color = color,
                dropShadow = showShadow && !fullShadow,
                scale = scale,
                modifier = modifier,
                rememberKeys = prefix.isEmpty(),
            )
        } else {
            PolyText(
                text = cased,
                color = color,
                fontSize = 8f * scale,
                shadow = showShadow,
                shadowColor = PolyColor(shadowColor, shadowChroma, shadowChromaSpeed),
                shadowOffset = shadowOffsetX,
                font = poppinsFontName,
                modifier = modifier,
            )
        }
    }

    @Composable
    private fun Icon(strokes: List<FloatArray>, scale: Float) {
        val size = 9f * scale
        val modifier = PolyModifier.align(org.melmevik.compose.layout.PolyAlign.Center).size(size, size)
        PolyCanvas(modifier) { x, y, w, _ -> drawStrokes(strokes, x, y, w) }
    }

    private fun RenderContext.drawHead(row: VoiceRow, x: Float, y: Float, side: Float, scale: Float) {
        // The inset is never below 1; with side 12 and scale 1 the face is 10 square, the corner
        // radius is 1.92, and the 1-wide speaking ring fills the gap around it.
        val inset = scale.coerceAtLeast(1f)
        val size = side - inset * 2f
        val radius = side * 0.16f
        val face = row.face
        if (face != null) {
            // The rounded clip is saved and restored, so it applies only to the face image.
            save()
            clipRRect(x + inset, y + inset, size, size, radius)
            image(face, x + inset, y + inset, size, size, FilterQuality.None)
            restore()
        } else {
            // With no face image, a rounded placeholder fill takes the same box.
            rect(x + inset, y + inset, size, size, PLACEHOLDER, radius)
        }
        // The ring is stroked on the full side with the inset as width, outside the face area.
        if (row.speaking) rectStroke(x, y, side, side, speakingColor, inset, radius)
    }

    // Stroke points are laid out on a 27x27 grid and scaled to the icon size.
    private fun RenderContext.drawStrokes(
        strokes: List<FloatArray>,
        x: Float,
        y: Float,
        size: Float,
    ) {
        // For a 9-unit icon, k is 1/3 and the stroke is 0.81 thick.
        val k = size / 27f
        val thickness = size * 0.09f
        // Each array holds flat x, y pairs joined in order as a polyline, and an array with fewer
        // than four values draws nothing.
        for (points in strokes) {
            var i = 2
            while (i < points.size) {
                line(
                    x + points[i - 2] * k, y + points[i - 1] * k,
                    x + points[i] * k, y + points[i + 1] * k,
                    iconColor, thickness,
                )
                i += 2
            }
        }
    }

    private companion object {
        /**
         * These strings match the option property names above; a renamed option has to be renamed
         * here as well, or its edits stop bumping the revision counter.
         */
        val OPTIONS = listOf(
            "layoutMode", "spacing", "headSize", "membersMode", "showSelf",
            "hideWhenAlone", "showHeads", "showNames", "showMutedIcon",
            "showDeafenedIcon", "speakingColor", "iconColor",
        )
    }
}

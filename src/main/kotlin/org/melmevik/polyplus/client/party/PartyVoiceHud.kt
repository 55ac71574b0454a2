/*
 * Renders a party voice overlay as a Compose node tree. update picks live or sample rows, filters
 * them through visible and stores them in the rows state, which Content lays out as one Entry per
 * member in a row or column. Each Entry draws a head through drawHead, a Label in the HUD's shared
 * text style, and stroke icons through drawStrokes. Option changes leave rows unchanged, so setup
 * registers callbacks that bump rev. Content and Entry both read rev so that a bump recomposes
 * them; only the real instance registers these callbacks.
 */
package org.melmevik.polyplus.client.party

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import org.melmevik.compose.composables.NodeBox
import org.melmevik.compose.composables.NodeCanvas
import org.melmevik.compose.composables.NodeColumn
import org.melmevik.compose.composables.NodeMcText
import org.melmevik.compose.composables.NodeRow
import org.melmevik.compose.composables.NodeText
import org.melmevik.compose.composables.PolyModifier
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

/**
 * Voice overlay for the current party: each member's head, name, a speaking ring and
 * muted/deafened icons.
 */
class PartyVoiceHud : Hud("party_voice.json", "Party Voice", Hud.Category.PLAYER) {
	override val description: String
		get() = "Shows who is in your party voice, who is talking, and who is muted."
	override val searchTags: List<String>
		get() = listOf("voice", "party", "microphone", "mute", "deafen", "speaking")

	init {
		padLeft = 4f; padRight = 4f; padTop = 4f; padBottom = 4f
		textAlign = 0
		alignment = PolyAlign.TopLeft
	}

	/**
	 * Stored with the config so that the style reset in setup runs only once; it is set true
	 * before the reset fields are written.
	 */
	@Include private var styleMigrated = false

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

	@Switch(
		title = "Hide When Alone",
		description = "Hide this HUD when nobody else is in voice.",
		subcategory = "Members"
	)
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

	private var rows: MutableState<List<VoiceRow>> = mutableStateOf(emptyList())
	private var rev: MutableState<Int> = mutableStateOf(0) // bumped on option changes; forces a recomposition

	override fun setup() {
		super.setup()
		// Non-real instances skip the style reset, the callbacks and this first update, though
		// their own update calls still show sample rows.
		if (!isReal) return
		// One-time reset of the style settings to this HUD's defaults.
		if (!styleMigrated) {
			styleMigrated = true
			showBackground = true
			padLeft = 4f; padRight = 4f; padTop = 4f; padBottom = 4f
			textAlign = 0
			alignment = PolyAlign.TopLeft
		}
		// Option changes alone don't change the rows, so they bump rev to redraw.
		for (key in OPTIONS) addCallback(key) { rev.value++ }
		// Fills rows with a first result before the static-size helpers run.
		update()
		reseedStaticSizeIfNeeded()
		captureStaticSizeDefaults()
	}

	override fun updateFrequency() = 100_000_000L

	override fun update(): Boolean {
		// Both sources pass through visible, so sample rows obey the same filters, and
		// hideWhenAlone can empty them too.
		val live = visible(liveRows())
		// Sample rows stand in when this isn't the real instance, or while editing with no live rows.
		val next = when {
			!isReal -> visible(sampleRows())
			// Outside the editor an empty live list is kept as is, which hides the HUD through
			// shouldShow.
			live.isNotEmpty() || !HudManager.isEditing -> live
			else -> visible(sampleRows())
		}
		// Returns false when the new list equals the stored one, so the state is not reassigned
		// and nothing recomposes.
		if (next == rows.value) return false
		rows.value = next
		return true
	}

	// Apply the self / speaking-only list filters, and the "hide when alone" gate.
	private fun visible(all: List<VoiceRow>): List<VoiceRow> {
		if (all.isEmpty()) return all
		// Checked on the unfiltered list, so a list holding only the self row is emptied even when
		// showSelf is on.
		if (hideWhenAlone && all.none { !it.self }) return emptyList()
		return all.filter { row ->
			when {
				!showSelf && row.self -> false
				// Mode 1 keeps only rows flagged speaking; mode 0 keeps everyone.
				membersMode == 1 && !row.speaking -> false
				else -> true
			}
		}
	}

	/**
	 * Empty rows hide the HUD, whether there are no members or the filters or hideWhenAlone
	 * removed them all.
	 */
	override fun shouldShow() = rows.value.isNotEmpty()

	override fun showByDefault() = true

	override fun multipleInstancesAllowed() = false

	override fun canMergeBackground() = true

	override fun minimumSize(): Pair<Float, Float> {
		// With the default 4f padding on every side this gives a 10 by 10 minimum.
		val w = padLeft + padRight + 2f
		val h = padTop + padBottom + 2f
		return w to h
	}

	// Per-instance state must not be shared with the clone source, so copies start blank.
	override fun clone(): Hud = (super.clone() as PartyVoiceHud).apply {
		rows = mutableStateOf(emptyList())
		rev = mutableStateOf(0)
	}

	// A stable key keeps each row's slot alive across re-scans.
	@Composable
	override fun Content() {
		// Reading rev subscribes this composable to it, so a bump from an option callback
		// recomposes even when rows is unchanged.
		rev.value
		val all = rows.value
		if (all.isEmpty()) return
		// textScale is clamped to at least 0.01 so that every size multiplied by s stays positive.
		val s = textScale.coerceAtLeast(0.01f)
		// Fixed sizing needs staticWidth on and both stored dimensions above zero; otherwise the
		// box sizes to its content.
		val fixed = staticWidth && staticW > 0 && staticH > 0
		// Static size pins and clips the background to the fixed box.
		var box = hudBackground()
		if (fixed) box = box.size(staticW, staticH).clip()
		val horizontal = layoutMode == 1
		// In static mode the content is placed inside the fixed box by the HUD alignment.
		val content = if (fixed) PolyModifier.align(alignment) else PolyModifier
		NodeBox(box.padding(padLeft, padTop, padRight, padBottom)) {
			if (horizontal) {
				// Horizontal gaps add 4 to spacing before scaling, e.g. spacing 2 at scale 1.5
				// gives (2 + 4) * 1.5 = 9.
				val hs = (spacing + 4f) * s
				NodeRow(hs, content) {
					// In this layout each entry is centered and textAlign is ignored.
					for (r in all) key(r.id) { Entry(r, s, PolyAlign.Center) }
				}
			} else {
				// Rows follow the shared text alignment.
				val lineAlign = when (textAlign) {
					// textAlign 0 is left, 2 is right, and any other value centers.
					0 -> PolyAlign.Left
					2 -> PolyAlign.Right
					else -> PolyAlign.Center
				}
				// Vertical gaps use spacing alone, so spacing 0 packs rows edge to edge.
				val vs = spacing * s
				NodeColumn(vs, content) {
					for (r in all) key(r.id) { Entry(r, s, lineAlign) }
				}
			}
		}
	}

	// One member's row: head, name and status icons.
	@Composable
	private fun Entry(row: VoiceRow, s: Float, lineAlign: PolyAlign) {
		// Read again so that each keyed entry also recomposes on option changes.
		rev.value
		val center = PolyModifier.align(PolyAlign.Center)
		// Names are forced on when heads are hidden, so a row is never empty.
		val showName = showNames || !showHeads
		NodeRow(3f * s, PolyModifier.align(lineAlign)) {
			if (showHeads) {
				// The canvas is sized hs by hs, e.g. headSize 12 at scale 1.5 gives 18.
				val hs = headSize * s
				// Remembered so the draw lambda is reused across recompositions.
				val draw = remember(this@PartyVoiceHud, row, s) {
					{ ctx: RenderContext, cx: Float, cy: Float, cw: Float, _: Float -> drawHead(ctx, row, cx, cy, cw, s) }
				}
				NodeCanvas(center.size(hs, hs), draw = draw)
			}
			// Name color comes from the shared text color with its chroma settings.
			if (showName) Label(row.name, PolyColor(textColor, textChroma, textChromaSpeed), s)
			if (showMutedIcon && row.muted) Icon(micOff, s)
			if (showDeafenedIcon && row.deafened) Icon(headphonesOff, s)
		}
	}

	// Draws a name with the HUD's shared text style; the Minecraft font uses § style codes.
	@Composable
	private fun Label(text: String, color: PolyColor, s: Float) {
		val center = PolyModifier.align(PolyAlign.Center)
		val txt = when (caseType) {
			1 -> text.uppercase()
			2 -> text.lowercase()
			else -> text
		}
		if (font == Font.Minecraft) {
			val prefix = buildString {
				if (textBold) append("§l")
				if (textItalic) append("§o")
				if (textUnderline) append("§n")
			}
			// fullShadow passes an explicit shadow color; otherwise only the plain shadow flag is
			// set, and with shadows off neither is set.
			val shadow = if (showShadow && fullShadow)
				PolyColor(shadowColor, shadowChroma, shadowChromaSpeed)
			else null
			// With a style prefix, every § is removed from the name so it cannot add its own
			// codes, and §r closes the styling; without a prefix the text passes through
			// untouched.
			NodeMcText(
				text = if (prefix.isEmpty()) txt else prefix + txt.replace("§", "") + "§r",
				shadowColor = shadow,
				color = color,
				shadow = showShadow && !fullShadow,
				scale = s,
				modifier = center,
				obfuscate = prefix.isEmpty()
			)
		} else {
			// Other fonts take their size as 8 pixels per unit times s, and they use the shadow
			// color and X offset directly.
			NodeText(
				text = txt,
				color = color,
				pxPerUnit = 8f * s,
				shadow = showShadow,
				shadowColor = PolyColor(shadowColor, shadowChroma, shadowChromaSpeed),
				shadowOffset = shadowOffsetX,
				fontId = poppinsFontName,
				modifier = center
			)
		}
	}

	// Icon drawn as line strokes on a 27-unit grid.
	@Composable
	private fun Icon(strokes: List<FloatArray>, s: Float) {
		// Icons are 9 units per scale step, e.g. 13.5 at scale 1.5.
		val sz = 9f * s
		val center = PolyModifier.align(PolyAlign.Center).size(sz, sz)
		// Keyed on the stroke list, so an icon keeps one lambda for as long as it is given the
		// same list.
		val draw = remember(this@PartyVoiceHud, strokes) {
			{ ctx: RenderContext, cx: Float, cy: Float, cw: Float, _: Float -> drawStrokes(ctx, strokes, cx, cy, cw) }
		}
		NodeCanvas(center, draw = draw)
	}

	private fun drawHead(ctx: RenderContext, row: VoiceRow, cx: Float, cy: Float, cw: Float, s: Float) {
		// inset is s with a floor of 1 and also serves as the ring width; at s 0.5 it is 1, so a
		// 12-wide cell draws a 10-wide face with a corner radius of 1.92.
		val inset = s.coerceAtLeast(1f)
		val r = cw * 0.16f
		// The face is clipped to a rounded rect.
		val face = row.face
		if (face != null) {
			// save and restore confine the clip to the face image.
			ctx.save()
			ctx.clipRRect(cx + inset, cy + inset, cw - 2 * inset, cw - 2 * inset, r)
			ctx.image(
				face, cx + inset, cy + inset, cw - 2 * inset, cw - 2 * inset, FilterQuality.None
			)
			ctx.restore()
		} else {
			// Without a face, a filled rounded rect in PLACEHOLDER takes its place.
			ctx.rect(cx + inset, cy + inset, cw - 2 * inset, cw - 2 * inset, PLACEHOLDER, r)
		}
		if (row.speaking) {
			// Outline the whole cell while speaking.
			ctx.rectStroke(cx, cy, cw, cw, speakingColor, inset, r)
		}
	}

	private fun drawStrokes(ctx: RenderContext, strokes: List<FloatArray>, cx: Float, cy: Float, cw: Float) {
		// Stroke points are grid coordinates; cw 18 gives a scale of 18 / 27 ≈ 0.67 and a line
		// width of 1.62.
		val scale = cw / 27f
		val w = cw * 0.09f
		for (pts in strokes) {
			// Each array is a polyline of x, y pairs, and starting at index 2 draws one segment
			// per consecutive pair, so six values give two segments.
			var i = 2
			while (i < pts.size) {
				ctx.line(
					cx + pts[i - 2] * scale,
					cy + pts[i - 1] * scale,
					cx + pts[i] * scale,
					cy + pts[i + 1] * scale,
					iconColor,
					w
				)
				i += 2
			}
		}
	}

	/**
	 * Each key matches a property name above and is passed to addCallback in setup.
	 */
	private companion object {
		// Config keys whose changes trigger a redraw.
		val OPTIONS = listOf(
			"layoutMode", "spacing", "headSize", "membersMode", "showSelf", "hideWhenAlone",
			"showHeads", "showNames", "showMutedIcon", "showDeafenedIcon", "speakingColor", "iconColor"
		)
	}
}

package org.melmevik.polyplus.client.party

import org.melmevik.compose.minecraft.mc.McPlayerFaces
import org.melmevik.compose.render.PolyBitmap
import org.melmevik.compose.render.PolyColor
import org.melmevik.polyplus.client.gui.lobbysocial.seedOf
import org.melmevik.polyplus.client.network.http.responses.LocationKind
import org.melmevik.polyplus.client.social.PlayerNamesRepository
import org.melmevik.polyplus.client.utils.ClientPlatform

/** Voice overlay rows and the icon strokes they draw with. */

private const val UPDATE_NANOS = 100_000_000L

private const val ENTRY_GAP = 3f

private const val DEFAULT_PADDING = 4f

private const val MEMBERS_SPEAKING = 1

private const val ALIGN_LEFT = 0
private const val ALIGN_RIGHT = 2

private const val LAYOUT_HORIZONTAL = 1
private const val CASE_UPPER = 1
private const val CASE_LOWER = 2
private const val HORIZONTAL_EXTRA_GAP = 4f
private const val FONT_SIZE = 8f

/** Corner radius of the rounded head mask, as a fraction of the head size. */
private const val HEAD_RADIUS_RATIO = 0.16f

/** Icon badge size and the stroke weight relative to it. */
private const val ICON_SIZE = 9f
/**
 * At a 9-unit badge this gives a stroke weight of 9 × 0.09 = 0.81.
 */
private const val ICON_STROKE_RATIO = 0.09f

/** The source SVGs draw on this grid. */
private const val ICON_VIEWBOX = 27f

/**
 * Each d attribute in the file becomes its own set of polylines.
 */
private val SVG_PATH = Regex(""" d="([^"]+)"""")
/**
 * Only the uppercase absolute commands become tokens. Numbers may start with a minus or a bare
 * point, as in "-.5".
 */
private val SVG_TOKEN = Regex("""[MLHVCZ]|-?[0-9]*\.?[0-9]+""")

/** Curve samples per Bezier segment. */
private const val CURVE_STEPS = 6

private const val SAMPLE_MEMBER = "Party Member"
internal val PLACEHOLDER = PolyColor(0x40FFFFFF)

/**
 * Parsed once, on first use; lazy keeps an empty result too, so a failed parse stays blank.
 */
internal val micOff: List<FloatArray> by lazy { iconStrokes("assets/polyplus/mainmenu/microphone-off-01.svg") }

internal val headphonesOff: List<FloatArray> by lazy { iconStrokes("assets/polyplus/mainmenu/headphones-off-02.svg") }

/**
 * Mock rows so the user can place the box before anyone joins — four entries, one of each
 * state, all showing the local player's head.
 */
internal fun sampleRows(): List<VoiceRow> {
    val localId = PartyRepository.localId()
    val localFace = faceOf(localId)
    return listOf(
        VoiceRow("sample-self", ClientPlatform.localPlayerName(), true, localFace, speaking = true, muted = false, deafened = false),
        VoiceRow("sample-speaking", SAMPLE_MEMBER, false, localFace, speaking = true, muted = false, deafened = false),
        VoiceRow("sample-muted", SAMPLE_MEMBER, false, localFace, speaking = false, muted = true, deafened = false),
        VoiceRow("sample-deafened", SAMPLE_MEMBER, false, localFace, speaking = false, muted = true, deafened = true),
    )
}

/**
 * The live rows: the local player first, then the other members that are online and in the
 * party's voice. Empty when there is no party, no voice transport, or the player is in the menu.
 */
internal fun liveRows(): List<VoiceRow> {
    val ui = PartyVoice.ui.value
    val party = PartyRepository.party.value ?: return emptyList()
    if (ui.transport == null) return emptyList()
    if (PartyPresence.local.location.kind == LocationKind.Menu) return emptyList()
    val me = PartyRepository.self(party)
    val selfId = me?.player ?: PartyRepository.localId()
    // The local row shows as muted for a user mute, a blocked microphone or a hard mute.
    val self = VoiceRow(selfId, ClientPlatform.localPlayerName(), true, faceOf(selfId), speaking = ui.talking, muted = ui.muted || ui.micBlocked || me?.voiceHardMuted == true, deafened = ui.deafened)
    val others = PartyRepository
        .others(party)
        .filter { it.online && it.state?.voice?.inVoice == true }
        .map { m ->
            VoiceRow(m.player, PlayerNamesRepository.nameOr(m.player), false, faceOf(m.player), speaking = m.player in ui.speaking, muted = m.state?.voice?.muted == true || m.state?.voice?.micBlocked == true || m.voiceHardMuted, deafened = m.state?.voice?.deafened == true)
        }
    // The local row is always first, even when no one else is in voice.
    return listOf(self) + others
}

/** The member's Minecraft head, looked up by their seed. */
private fun faceOf(player: String): PolyBitmap {
    val seed = seedOf(player)
    return McPlayerFaces.face(seed)
}

/** The icon's strokes (one polyline each) in the SVG's own coordinates — empty when the
 * resource is missing or can't be parsed, which leaves the badge blank rather than breaking
 * the panel. */
private fun iconStrokes(resource: String): List<FloatArray> = runCatching {
    // A missing resource fails the !! and, like a parse error, ends up as an empty list.
    val svg = VoiceRow::class.java.classLoader.getResourceAsStream(resource)!!.use { it.readBytes().decodeToString() }
    SVG_PATH
        .findAll(svg)
        .flatMap { parsePath(it.groupValues[1]) }
        .toList()
}.getOrDefault(emptyList())

/**
 * Flattens one SVG `d` string into polylines. Commands in play: M/L move and draw, H/V axis
 * lines, C curves, Z close — absolute only. Curves are sampled into straight segments.
 */
private fun parsePath(path: String): List<FloatArray> {
    val tokens = SVG_TOKEN.findAll(path).map { it.value }.toList()
    val out = ArrayList<FloatArray>()
    var line = ArrayList<Float>()
    var i = 0
    var cx = 0f
    var cy = 0f
    var sx = 0f
    var sy = 0f
    var cmd = 'M'

    fun num(): Float = tokens[i++].toFloat()

    fun flush() {
        // Fewer than four floats is a single point, such as a lone moveto, and is dropped.
        if (line.size >= 4) out.add(line.toFloatArray())
        line = ArrayList()
    }

    fun point() {
        line.add(cx)
        line.add(cy)
    }
    while (i < tokens.size) {
        // A number with no letter before it repeats the last command, so "L 1 2 3 4" draws two
        // segments.
        if (tokens[i][0].isLetter()) cmd = tokens[i++][0]
        when (cmd) {
            'M' -> {
                // Each moveto ends the current polyline and records the subpath start that Z
                // returns to.
                flush(); cx = num(); cy = num(); sx = cx; sy = cy; point()
            }
            'L' -> { cx = num(); cy = num(); point() }
            'H' -> { cx = num(); point() }
            'V' -> { cy = num(); point() }
            'Z' -> { cx = sx; cy = sy; point() }
            'C' -> {
                val x0 = cx
                val y0 = cy
                val x1 = num()
                val y1 = num()
                val x2 = num()
                val y2 = num()
                cx = num()
                cy = num()
                // Sampling starts at s = 1 because t = 0 is the current point, which is already in
                // the line. With 6 steps, each curve adds points at t = 1/6 … 1.
                for (s in 1..CURVE_STEPS) {
                    val t = s / CURVE_STEPS.toFloat()
                    val inv = 1f - t
                    line.add(inv * inv * inv * x0 + 3f * inv * inv * t * x1 + 3f * inv * t * t * x2 + t * t * t * cx)
                    line.add(inv * inv * inv * y0 + 3f * inv * inv * t * y1 + 3f * inv * t * t * y2 + t * t * t * cy)
                }
            }
            else -> {}
        }
    }
    flush()
    return out
}

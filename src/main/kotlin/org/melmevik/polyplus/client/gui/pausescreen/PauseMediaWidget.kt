/*
 * Builds the parts of the pause-screen media widget: readable player names from raw ids, a polled
 * media track and clock, colours taken from the artwork, and drawn titles, artwork, equalizer bars
 * and transport buttons. rememberMediaTrack acquires the PauseEvergreenMedia session when it
 * enters composition, releases it on disposal and re-reads it every 250 ms. rememberClock ticks
 * only while playing, and fraction combines the clock with the track into progress. rememberTone
 * eases the artwork colours into a MediaTone, which PanelWash, Artwork and PlayButton use for
 * fills and glow. learnsMenu sets MediaMenuHint.learned on a right-click, and MediaMenuHinted
 * passes no hint text once that flag is set.
 */
package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.border
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import org.melmevik.compose.backend.asComposeImageBitmap
import org.melmevik.compose.render.PolyBitmap
import org.melmevik.oneconfig.api.ui.v1.a11y.Motion
import org.melmevik.oneconfig.api.ui.v1.components.IconButton
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.TooltipBox
import org.melmevik.oneconfig.api.ui.v1.components.TooltipChildHover
import org.melmevik.oneconfig.api.ui.v1.components.TooltipPlacement
import org.melmevik.oneconfig.api.ui.v1.components.oneConfigClickable
import org.melmevik.oneconfig.api.ui.v1.components.rememberHoverState
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.socialBorderColor
import org.melmevik.polyplus.client.gui.socialTextPrimary
import kotlin.math.abs
import kotlin.math.sin

/** How often the evergreen media session is polled. */

private const val READ_MILLIS = 250L

/** Duration of the tone cross-fade when the track changes. */
private const val TONE_MILLIS = 450

/** Strength of the artwork glow. */
private const val GLOW_ALPHA = 0.45F

/**
 * Milliseconds a scrolling title waits before its marquee starts.
 */
private const val MARQUEE_DELAY = 700

private const val HINT_DWELL_MILLIS = 900L

internal const val MENU_HINT = "Right-click to move or remove"

/** Title separators (hyphen, en dash and em dash). */
internal val TITLE_SEPARATORS = listOf(" - ", " \u2013 ", " \u2014 ")

/**
 * Ink that inkOn uses on fills with luminance above 0.45; lighter text is used on darker fills.
 */
private val DARK_INK = Color(0xFF101114)

/**
 * Marquee velocity, which basicMarquee reads as dp per second.
 */
private val MARQUEE_SPEED = 22.dp

/**
 * Alphas of the wash's gradient stops at 0, 0.45 and 1, each scaled by tone presence;
 * WASH_SHIFT_MAX caps how far readableWash blends toward black or white.
 */
private const val PANEL_WASH_HEAD = 0.42F
private const val PANEL_WASH_MID = 0.2F
private const val PANEL_WASH_TAIL = 0.06F
private const val WASH_SHIFT_MAX = 0.55F

/**
 * Limits for vivid: saturation under 0.08 counts as grey, saturation is raised to at least 0.45,
 * and lightness is clamped into 0.42..0.66.
 */
private const val VIVID_GREY = 0.08F
private const val VIVID_SATURATION = 0.45F
private const val VIVID_LIGHT_MIN = 0.42F
private const val VIVID_LIGHT_MAX = 0.66F

/**
 * Stripped case-insensitively, so a bus name such as org.mpris.MediaPlayer2.vlc is reduced to vlc.
 */
private val PLAYER_PREFIXES = listOf("org.mpris.MediaPlayer2.")

/** Segments of a dotted player id that never name the player. */
private val PLAYER_NOISE = setOf(
    "com", "org", "net", "io", "app", "apps", "client", "desktop", "player", "android", "media", "instance",
)

/** Known player ids mapped to display names; an empty name hides the player. */
private val PLAYER_NAMES = mapOf(
    "spotify" to "Spotify",
    "spotifymusic" to "Spotify",
    "msedge" to "Edge",
    "edge" to "Edge",
    "chrome" to "Chrome",
    "chromium" to "",
    "cef" to "",
    "firefox" to "Firefox",
    "308046b0af4a39cb" to "Firefox",
    "brave" to "Brave",
    "opera" to "Opera",
    "vivaldi" to "Vivaldi",
    "vlc" to "VLC",
    "zunemusic" to "Media Player",
    "zunevideo" to "Movies & TV",
    "music" to "Music",
    "applemusic" to "Apple Music",
    "itunes" to "iTunes",
    "foobar2000" to "foobar2000",
    "aimp" to "AIMP",
    "mpv" to "mpv",
    "tidal" to "TIDAL",
    "deezer" to "Deezer",
    "youtubemusic" to "YouTube Music",
    "discord" to "Discord",
)

/**
 * Bar heights, as fractions of the canvas, while the equalizer is frozen; speeds and phases give
 * each animated bar its own rhythm so they do not move in step.
 */
private val STATIC_LEVELS = floatArrayOf(0.55F, 0.9F, 0.7F)
private val EQ_SPEEDS = doubleArrayOf(5.1, 6.7, 4.3)
private val EQ_PHASES = doubleArrayOf(0.0, 1.3, 2.4)

/** Turns a raw player id (app id, executable path, MPRIS bus name) into a readable player name. */
fun prettyPlayer(raw: String): String {
    // A blank id returns an empty name.
    var id = raw.trim()
    if (id.isEmpty()) return ""
    // Keeps only the text after the last '!', '/' or '\', so "C:\Apps\VLC\vlc.exe" becomes
    // "vlc.exe" and then "vlc".
    id = id.substringAfterLast('!').substringAfterLast('/').substringAfterLast('\\')
    if (id.endsWith(".exe", ignoreCase = true)) id = id.dropLast(4)
    for (prefix in PLAYER_PREFIXES) {
        if (id.startsWith(prefix, ignoreCase = true)) id = id.substring(prefix.length)
    }
    // Dotted ids with no spaces are split into segments, each cut at its first underscore.
    // Segments that are noise words, start with "instance" or have no letters are dropped.
    // Example: "com.spotify.Client_x" gives parts com, spotify and Client, and spotify is the only
    // meaningful part left.
    if (' ' !in id && '.' in id) {
        val parts = id.split('.').map { it.substringBefore('_') }.filter { it.isNotBlank() }
        val meaningful = parts.filter { part ->
            part.lowercase() !in PLAYER_NOISE && !part.lowercase().startsWith("instance") && part.any { it.isLetter() }
        }
        // Prefers a segment with a known name, then the last meaningful segment, then the first
        // part; the id stays unchanged only when every part is blank.
        id = meaningful.firstOrNull { it.lowercase() in PLAYER_NAMES }
            ?: meaningful.lastOrNull()
            ?: parts.firstOrNull()
            ?: id
    } else if (' ' !in id) {
        // An undotted id with no spaces loses everything from its first underscore onward.
        id = id.substringBefore('_')
    }
    // Lookup is case-insensitive, and an entry with an empty name returns "" at once.
    PLAYER_NAMES[id.lowercase()]?.let { return it }
    val words = id.replace('_', ' ').replace('-', ' ').split(' ').filter { it.isNotBlank() }
    // Falls back to the trimmed raw id when only separators remain, e.g. "-_-".
    if (words.isEmpty()) return raw.trim()
    // Title-cases words with no uppercase letters and leaves mixed-case words alone, so
    // "my-player" becomes "My Player" and "myPlayer" stays as it is.
    return words.joinToString(" ") { word ->
        if (word.all { !it.isLetter() || it.isLowerCase() }) word.replaceFirstChar { it.titlecase() } else word
    }
}

/** Marks the menu hint as learned once the user right-clicks. */
fun Modifier.learnsMenu(): Modifier = pointerInput(Unit) {
    // Loops for as long as the pointer input scope lives. It only reads events and never consumes
    // them, so other handlers on the same element still receive the right-click.
    awaitPointerEventScope {
        while (true) {
            val event = awaitPointerEvent()
            if (event.type == PointerEventType.Press && event.buttons.isSecondaryPressed) {
                MediaMenuHint.learned = true
            }
        }
    }
}

@Composable
fun MediaMenuHinted(text: String, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // Passes null text once the hint has been learned, and passes the given text until then.
    TooltipBox(
        text = if (MediaMenuHint.learned) null else text,
        modifier = modifier,
        placement = TooltipPlacement.AboveCenter,
        interactive = false,
        show = HINT_DWELL_MILLIS,
        pointerTransparent = true,
        content = content,
    )
}

/** Polls the evergreen session every [READ_MILLIS] while in composition. */
@Composable
fun rememberMediaTrack(): PauseMediaTrack? {
    // Keyed on Unit, so the session is acquired once per entry into composition, and onDispose
    // balances it with exactly one release.
    DisposableEffect(Unit) {
        PauseEvergreenMedia.acquire()
        onDispose { PauseEvergreenMedia.release() }
    }
    // Reads once synchronously, so the first frame has a track instead of waiting for the first
    // poll.
    var track by remember { mutableStateOf(PauseEvergreenMedia.read()) }
    // The polling loop is cancelled when this leaves composition.
    LaunchedEffect(Unit) {
        while (true) {
            delay(READ_MILLIS)
            track = PauseEvergreenMedia.read()
        }
    }
    return track
}

@Composable
private fun rememberArt(art: PolyBitmap?): ImageBitmap? = remember(art) {
    // Keyed on the art object. A failed conversion yields null, and Artwork then shows its
    // placeholder instead of throwing.
    art?.let { runCatching { it.asComposeImageBitmap() }.getOrNull() }
}

/** The current time, refreshed every [READ_MILLIS] while [playing]. */
@Composable
fun rememberClock(playing: Boolean): State<Long> {
    // Restarts whenever playing changes and stamps the time immediately. While paused the loop
    // does not run, so the value stays at the moment of the last change.
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    LaunchedEffect(playing) {
        now.longValue = System.currentTimeMillis()
        while (playing) {
            delay(READ_MILLIS)
            now.longValue = System.currentTimeMillis()
        }
    }
    return now
}

/** The artwork's colours, eased so they cross-fade rather than snap on a track change. */
@Composable
fun rememberTone(track: PauseMediaTrack?): MediaTone {
    // Accent falls back to the theme accent, and average falls back to the accent. Presence eases
    // from 0 to 1 when a track appears and back when it goes, and callers use it to fade alphas.
    val fallback = OneConfigTheme.accent
    val accent = track?.artAccent?.let(::Color) ?: fallback
    val average = track?.artAverage?.let(::Color) ?: accent
    val animatedAccent by Motion.animateColorAsState(accent, tween(TONE_MILLIS))
    val animatedAverage by Motion.animateColorAsState(average, tween(TONE_MILLIS))
    val presence by Motion.animateFloatAsState(if (track == null) 0.0F else 1.0F, tween(TONE_MILLIS))
    return MediaTone(animatedAccent, animatedAverage, presence)
}

private fun inkOn(fill: Color): Color = if (fill.luminance() > 0.45F) DARK_INK else Color.White

fun mediaClock(ms: Long): String = msClock(ms)

/**
 * Negative input clamps to 0. For example, 3,725,000 ms is 3725 s, giving h=1, m=2, s=5 and
 * "1:02:05". 65,000 ms gives "1:05", with no hour field.
 */
private fun msClock(ms: Long): String {
    val seconds = (ms / 1000L).coerceAtLeast(0L)
    val h = seconds / 3600
    val m = seconds % 3600 / 60
    val s = seconds % 60
    return if (h > 0L) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}

/** Darkens bright colours on dark themes and lightens dark ones on light themes. */
private fun readableWash(color: Color, lightTheme: Boolean): Color {
    // On dark themes, colours brighter than 0.35 luminance blend toward black: luminance 0.675
    // gives 0.5 × 0.55 = 0.275. On light themes, colours darker than 0.65 blend toward white, by
    // up to 0.55 at luminance 0.
    val lum = color.luminance()
    return if (!lightTheme) {
        lerp(color, Color.Black, ((lum - 0.35F) / 0.65F).coerceIn(0.0F, 1.0F) * WASH_SHIFT_MAX)
    } else {
        lerp(color, Color.White, ((0.65F - lum) / 0.65F).coerceIn(0.0F, 1.0F) * WASH_SHIFT_MAX)
    }
}

/** Hue (degrees), saturation and lightness of [color]. */
private fun hsl(color: Color): FloatArray {
    // Uses the standard RGB-to-HSL conversion. Pure red (1,0,0) has lightness 0.5, delta 1,
    // saturation 1 and hue 0; any grey returns hue 0 and saturation 0.
    val max = maxOf(color.red, color.green, color.blue)
    val min = minOf(color.red, color.green, color.blue)
    val lightness = (max + min) / 2.0F
    val delta = max - min
    if (delta <= 0.0F) return floatArrayOf(0.0F, 0.0F, lightness)
    val saturation = delta / (1.0F - abs(2.0F * lightness - 1.0F))
    val hue = when (max) {
        // mod(6) keeps the hue non-negative when blue exceeds green.
        color.red -> 60.0F * ((color.green - color.blue) / delta).mod(6.0F)
        color.green -> 60.0F * ((color.blue - color.red) / delta + 2.0F)
        else -> 60.0F * ((color.red - color.green) / delta + 4.0F)
    }
    return floatArrayOf(hue, saturation.coerceIn(0.0F, 1.0F), lightness)
}

/** A saturated, mid-light version of [color]; near-grey colours take their hue from [fallback]. */
fun vivid(color: Color, fallback: Color): Color {
    // Only hue and saturation come from the fallback. Lightness always comes from the original
    // colour, so mid grey 0.5 keeps lightness 0.5 and takes the fallback's hue. If the fallback is
    // grey too, the hue is 0 with saturation 0.45.
    val (hue, saturation, lightness) = hsl(color)
    val source = if (saturation < VIVID_GREY) hsl(fallback) else floatArrayOf(hue, saturation, lightness)
    return Color.hsl(
        source[0],
        source[1].coerceAtLeast(VIVID_SATURATION),
        lightness.coerceIn(VIVID_LIGHT_MIN, VIVID_LIGHT_MAX),
        color.alpha,
    )
}

/** A horizontal wash of the track's colours behind the panel, kept readable for the current theme. */
@Composable
fun BoxScope.PanelWash(tone: MediaTone) {
    // Nothing is drawn until a track's presence rises above 0, so the wash fades in and out with
    // the track.
    if (tone.presence <= 0.0F) return
    val lightTheme = OneConfigTheme.current.isLight
    val head = readableWash(tone.accent, lightTheme).copy(alpha = PANEL_WASH_HEAD * tone.presence)
    // The middle stop is the accent and the average blended halfway.
    val mid = readableWash(lerp(tone.accent, tone.average, 0.5F), lightTheme).copy(alpha = PANEL_WASH_MID * tone.presence)
    val tail = readableWash(tone.average, lightTheme).copy(alpha = PANEL_WASH_TAIL * tone.presence)
    // matchParentSize sizes the wash to the parent without changing the parent's measured size.
    Box(Modifier.matchParentSize().background(Brush.horizontalGradient(0.0F to head, 0.45F to mid, 1.0F to tail)))
}

@Composable
fun Title(text: String, size: TextUnit, scroll: Boolean) {
    // Scrolling titles repeat their marquee indefinitely; static titles are cut with an ellipsis.
    if (scroll) {
        Text(
            text = text,
            modifier = Modifier.basicMarquee(iterations = Int.MAX_VALUE, initialDelayMillis = MARQUEE_DELAY, velocity = MARQUEE_SPEED),
            style = OneConfigTheme.current.typography.body.copy(fontSize = size, fontWeight = FontWeight.Medium),
            maxLines = 1,
            softWrap = false,
        )
    } else {
        Text(
            text = text,
            style = OneConfigTheme.current.typography.body.copy(fontSize = size, fontWeight = FontWeight.Medium),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
        )
    }
}

/** Three rounded bars drawn on the canvas; they rest at fixed levels when [frameNanos] is 0. */
fun DrawScope.equalizer(color: Color, frameNanos: Long) {
    // Seconds since the frame origin drive the sine. With a 42-unit width, each bar is 10 wide and
    // the two gaps are 6 each.
    val time = frameNanos / 1_000_000_000.0
    val bar = size.width / 4.2F
    val gap = (size.width - bar * 3.0F) / 2.0F
    repeat(3) { index ->
        val unit = if (frameNanos == 0L) STATIC_LEVELS[index] else 0.25F + 0.75F * abs(sin(time * EQ_SPEEDS[index] + EQ_PHASES[index])).toFloat()
        // Animated heights run from 0.25 to 1.0 of the canvas, and bars grow upward from the
        // bottom edge.
        val height = size.height * unit
        drawRoundRect(
            color = color,
            topLeft = Offset(index * (bar + gap), size.height - height),
            size = Size(bar, height),
            cornerRadius = CornerRadius(bar / 2.0F),
        )
    }
}

@Composable
fun Artwork(art: PolyBitmap?, size: Dp, radius: Dp, tone: MediaTone) {
    // The glow sits below centre, at 58% of the height, with a radius of 78% of the smaller side.
    // It is drawn behind the clipped image, and its alpha follows presence.
    val bitmap = rememberArt(art)
    val shape = OneConfigTheme.shape(radius)
    if (bitmap != null) {
        // A radial glow of the artwork's accent behind it.
        val glow = tone.accent.copy(alpha = GLOW_ALPHA * tone.presence)
        Box(
            modifier = Modifier.size(size).drawBehind {
                val center = Offset(this.size.width / 2.0F, this.size.height * 0.58F)
                val reach = this.size.minDimension * 0.78F
                drawCircle(Brush.radialGradient(listOf(glow, Color.Transparent), center = center, radius = reach), radius = reach, center = center)
            },
            contentAlignment = Alignment.TopStart,
        ) {
            Image(
                bitmap = bitmap,
                contentDescription = null,
                modifier = Modifier.matchParentSize().clip(shape),
                contentScale = ContentScale.Crop,
            )
        }
    } else {
        // Placeholder slot when there is no artwork.
        Box(Modifier.size(size).background(socialTextPrimary.copy(alpha = 0.05F), shape).border(1.dp, socialBorderColor, shape), contentAlignment = Alignment.Center) {
            // The glyph fills 42% of the placeholder slot.
            PauseGlyph(asset("headphones-02"), OneConfigTheme.current.mutedText, size * 0.42F)
        }
    }
}

/** Playback progress in 0..1, or 0 when the length is unknown. */
fun fraction(track: PauseMediaTrack, now: Long): Float =
    if (track.lengthMs > 0L) (track.positionAt(now).toFloat() / track.lengthMs).coerceIn(0.0F, 1.0F) else 0.0F

@Composable
fun SkipButton(glyph: MediaGlyph, tooltip: String, size: Dp, iconSize: Dp, enabled: Boolean, onClick: () -> Unit) {
    // Both the hover report and the tooltip are suppressed while disabled. The corner radius is 10
    // dp for buttons above 28 dp and 8 dp otherwise.
    val hoverState = rememberHoverState()
    TooltipChildHover(hoverState.hovered && enabled)
    IconButton(
        tooltip,
        onClick,
        enabled = enabled,
        tooltip = tooltip.takeIf { enabled },
        tooltipPlacement = TooltipPlacement.AboveCenter,
        interactionSource = hoverState.interactionSource,
        shape = OneConfigTheme.shape(if (size > 28.dp) 10.dp else 8.dp),
        size = size,
        reportHover = false,
    ) { tint ->
        Glyph(glyph, tint, iconSize)
    }
}

@Composable
fun PlayButton(playing: Boolean, active: Boolean, tone: MediaTone, size: Dp, iconSize: Dp, enabled: Boolean) {
    val hoverState = rememberHoverState()
    val interaction = hoverState.interactionSource
    val hovered = hoverState.hovered
    // The button is lit only when hovered and enabled. An active fill is the vivid accent,
    // lightened 16% toward white when lit. An inactive fill is a faint neutral colour with muted
    // ink.
    val lit = hovered && enabled
    val disabledAlpha = OneConfigTheme.current.disabledAlpha
    TooltipChildHover(lit)
    val base = if (active) vivid(tone.accent, OneConfigTheme.accent) else socialTextPrimary.copy(alpha = 0.08F)
    val fill = if (lit && active) lerp(base, Color.White, 0.16F) else base
    // The ink contrasts with the fill actually drawn, including the lit lightening.
    val ink = if (active) inkOn(fill) else OneConfigTheme.current.mutedText
    // playing only picks the label and glyph; the click always calls toggle.
    val label = if (playing) "Pause" else "Play"
    TooltipBox(
        text = label.takeIf { enabled },
        placement = TooltipPlacement.AboveCenter,
    ) {
        Box(
            modifier = Modifier.size(size)
                .graphicsLayer {
                    // Disabled buttons fade to the theme's disabled alpha, and lit ones scale to
                    // 1.06 around their centre.
                    alpha = if (enabled) 1.0F else disabledAlpha
                    val scale = if (lit) 1.06F else 1.0F
                    scaleX = scale
                    scaleY = scale
                }
                .background(fill, OneConfigTheme.current.circleShape)
                .hoverable(interaction)
                .then(
                    if (enabled) {
                        Modifier.oneConfigClickable(
                            label,
                            PauseEvergreenMedia::toggle,
                            hoverEffect = false,
                            interactionSource = interaction,
                            reportHover = false,
                        )
                    } else {
                        Modifier
                    }
                ),
            contentAlignment = Alignment.Center,
        ) {
            Glyph(if (playing) MediaGlyph.PAUSE else MediaGlyph.PLAY, ink, iconSize)
        }
    }
}

/** Transport glyphs drawn as canvas shapes. */
@Composable
private fun Glyph(glyph: MediaGlyph, color: Color, size: Dp) {
    // All coordinates are fractions of the canvas, so each glyph scales with size. PREVIOUS places
    // its bar on the left and points its triangle left.
    Canvas(Modifier.size(size)) {
        when (glyph) {
            MediaGlyph.PLAY -> triangle(color, 0.22F, 0.86F, 0.10F, 0.90F, pointRight = true)
            MediaGlyph.PAUSE -> {
                pill(color, 0.20F, 0.10F, 0.22F, 0.80F)
                pill(color, 0.58F, 0.10F, 0.22F, 0.80F)
            }
            MediaGlyph.NEXT -> {
                triangle(color, 0.08F, 0.66F, 0.14F, 0.86F, pointRight = true)
                pill(color, 0.72F, 0.14F, 0.16F, 0.72F)
            }
            MediaGlyph.PREVIOUS -> {
                pill(color, 0.12F, 0.14F, 0.16F, 0.72F)
                triangle(color, 0.34F, 0.92F, 0.14F, 0.86F, pointRight = false)
            }
        }
    }
}

/**
 * The apex sits at the vertical midpoint, on the right edge of the span or, when pointRight is
 * false, on the left.
 */
private fun DrawScope.triangle(color: Color, left: Float, right: Float, top: Float, bottom: Float, pointRight: Boolean) {
    val width = size.width
    val height = size.height
    val path = Path()
    if (pointRight) {
        path.moveTo(left * width, top * height)
        path.lineTo(right * width, (top + bottom) / 2F * height)
        path.lineTo(left * width, bottom * height)
    } else {
        path.moveTo(right * width, top * height)
        path.lineTo(left * width, (top + bottom) / 2F * height)
        path.lineTo(right * width, bottom * height)
    }
    path.close()
    drawPath(path, color)
}

/**
 * The corner radius is width divided by 2.5, less than half the width, so the ends are rounded but
 * not fully semicircular.
 */
private fun DrawScope.pill(color: Color, left: Float, top: Float, width: Float, height: Float) {
    val totalWidth = size.width
    val totalHeight = size.height
    val left = left * totalWidth
    val top = top * totalHeight
    drawRoundRect(color = color, topLeft = Offset(left, top), size = Size(width * totalWidth, height * totalHeight), cornerRadius = CornerRadius(width * totalWidth / 2.5F, width * totalWidth / 2.5F))
}

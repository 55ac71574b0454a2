package org.melmevik.polyplus.client.gui.widgets

import androidx.compose.runtime.Composable
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Duration
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.delay
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.socialTextPrimary
import org.melmevik.polyplus.client.gui.pausescreen.asset
import org.melmevik.polyplus.client.gui.pausescreen.rememberFrame

/**
 * The clock block: live time with an AM/PM marker and the date.
 * Bleeds so it can grow past its block.
 */
object ClockWidget : ShellWidget {
    override val id = "polyplus:clock"

    override val title = "Clock"

    /**
     * Lazy, so the icon is built on first access.
     */
    override val icon by lazy { clockIcon() }

    override val size = WidgetSize.BLOCK

    /**
     * Offered on the lobby and pause surfaces only.
     */
    override val surfaces = setOf(WidgetSurface.LOBBY, WidgetSurface.PAUSE)

    override val bleed = true

    @Composable
    override fun Content(scope: WidgetScope) = ClockCard(scope.reducedMotion)
}

// Clock card: time and date beside a small sky scene that follows the time of day.

// Corner radius of the card.
private val CLOCK_RADIUS = 16.dp

// Card padding and text sizes.
private val CLOCK_PADDING_X = 16.dp

private val CLOCK_PADDING_Y = 14.dp

private val CLOCK_TIME_TEXT = 32.sp

private val CLOCK_TIME_LINE = 36.sp

private val CLOCK_TIME_TRACKING = (-0.8).sp

private val CLOCK_MARKER_TEXT = 12.sp

private val CLOCK_MARKER_RAISE = 6.dp

private val CLOCK_DATE_TEXT = 12.sp

// Sky scene, pinned to the top end of the card.
private val SKY_WIDTH = 112.dp

private val SKY_HEIGHT = 50.dp

private val SKY_TOP = 12.dp

private val SKY_END = 12.dp

private val SKY_GAP = 8.dp

private val SKY_HORIZON = 1.dp

// Sun and moon sizes; the halo radius also sets the arc's inset.
private val SUN_RADIUS = 5.dp

private val SUN_HALO = 13.dp

private val MOON_RADIUS = 5.5.dp

private val STAR_RADIUS = 0.9.dp

private val CLOUD_PUFF = 4.dp

// Seconds line along the bottom of the card.
private val SECONDS_THICKNESS = 2.dp

private val SECONDS_BOTTOM = 5.dp

// Crossfade duration when the minute changes.
private const val CLOCK_FADE_MILLIS = 180

// Date pattern skeleton, with a fixed pattern as fallback.
private const val CLOCK_DATE_SKELETON = "MMMEd"

// Matches weekday fields in a date pattern.
internal val WEEKDAY = Regex("([Ec])\\1*[.]?")

private const val CLOCK_DATE_FALLBACK = "EEEE, d MMM"

// Icon asset, with a fallback when it is missing from the resources.
private const val CLOCK_ICON = "clock"

private const val CLOCK_ICON_FALLBACK = "moon-star"

internal fun clockIcon(): String {
	val first = asset(CLOCK_ICON)
	// The leading slash resolves the asset from the classpath root. Any failure during the lookup
	// counts as missing and picks the fallback.
	return if (runCatching { ClockWidget::class.java.getResource("/$first") != null }.getOrDefault(false)) first
	else asset(CLOCK_ICON_FALLBACK)
}

// Splits the formatted time into digits and the locale's day-period marker, noting which side the marker is on.
private fun timeParts(formats: ClockFormats, minute: LocalDateTime): TimeParts {
	// A formatting failure gives an empty string rather than an exception.
	val text = plainSpaces(runCatching { formats.time.format(minute) }.getOrDefault(""))
	val marker = formats.marker?.let { plainSpaces(runCatching { it.format(minute) }.getOrDefault("")).trim() } ?: ""
	// Without a marker, or when the marker can't be found in the time text, the time is shown
	// unsplit.
	val at = if (marker.isEmpty()) -1 else text.indexOf(marker)

	if (at < 0) return TimeParts(text.trim(), "", false)
	val digits = text.removeRange(at, at + marker.length).trim()

	// If removing the marker leaves no digits, the whole text is shown as it is, with no separate
	// marker.
	if (digits.isEmpty()) return TimeParts(text.trim(), "", false)
	// The marker counts as leading when it starts in the first half of the text. "AM 10:41" has at
	// = 0 < 4, so it leads. "10:41 AM" has at = 6, which is not < 4, so it trails.
	return TimeParts(digits, marker, at < text.length / 2)
}

// Narrow and non-breaking spaces become plain spaces.
private fun plainSpaces(text: String): String = text.replace('\u202f', ' ').replace('\u00a0', ' ')

// The current time, truncated to the minute.
private fun minuteNow(): LocalDateTime = LocalDateTime.now().truncatedTo(ChronoUnit.MINUTES)

// Updates once per minute, sleeping until the next minute boundary.
@Composable
private fun rememberMinute(): State<LocalDateTime> {
	val minute = remember { mutableStateOf(minuteNow()) }

	LaunchedEffect(Unit) {
		while (true) {
			val now = LocalDateTime.now()
			val on = now.truncatedTo(ChronoUnit.MINUTES)

			// The value is set on every pass, even when it hasn't changed. Readers recompose only
			// when the minute actually differs.
			minute.value = on
			// Waits until the next minute boundary. toMillis drops the sub-millisecond part, so
			// 0.4 ms before the boundary it gives 0. The floor of 1 stops the loop from spinning
			// without a delay.
			delay(Duration.between(now, on.plusMinutes(1)).toMillis().coerceAtLeast(1))
		}
	}
	return minute
}

// Minute of the day, 0 through 1439.
private fun minuteOfDay(time: LocalDateTime): Float = time.hour * 60f + time.minute

// A sky colour stop: head and tail colours at a minute of the day.
private class SkyStop(val minute: Float, val head: Color, val tail: Color)

private class SkyTone(val head: Color, val tail: Color)

private class TimeParts(val digits: String, val marker: String, val markerFirst: Boolean)

// Minutes of the day.
private const val SUNRISE = 360f

private const val SUNSET = 1080f

private const val DAY_MINUTES = 1440f

// Wash alphas at night and by day.
private const val WASH_HEAD_NIGHT = 0.42f

private const val WASH_HEAD_DAY = 0.85f

private const val WASH_MID_NIGHT = 0.18f

private const val WASH_MID_DAY = 0.42f

private const val WASH_TAIL_NIGHT = 0.04f

private const val WASH_TAIL_DAY = 0.14f

private const val STAR_ALPHA = 0.7f

private const val CLOUD_ALPHA = 0.38f

private const val WASH_SHIFT_MAX = 0.55f

private const val HORIZON_ALPHA = 0.1f

private const val HALO_ALPHA = 0.38f

private const val SECONDS_TRACK_ALPHA = 0.06f

private const val SECONDS_FILL_ALPHA = 0.45f

private val NIGHT_HEAD = Color(0xFF34408C)

private val NIGHT_TAIL = Color(0xFF1C2150)

private val DAWN_HEAD = Color(0xFFF4A27E)

private val DAWN_TAIL = Color(0xFF9A86C8)

private val DAY_HEAD = Color(0xFF68B4F0)

private val DAY_TAIL = Color(0xFFA6D6F2)

private val DUSK_HEAD = Color(0xFFF0804F)

private val DUSK_TAIL = Color(0xFFB15E9C)

private val SUN_LOW = Color(0xFFFF8C4A)

private val SUN_HIGH = Color(0xFFFFC94D)

private val MOON_DARK_THEME = Color(0xFFE7EAF6)

private val MOON_LIGHT_THEME = Color(0xFF5E6A9C)

private val SKY = listOf(
	SkyStop(0f, NIGHT_HEAD, NIGHT_TAIL),
	SkyStop(270f, NIGHT_HEAD, NIGHT_TAIL),
	SkyStop(SUNRISE, DAWN_HEAD, DAWN_TAIL),
	SkyStop(510f, DAY_HEAD, DAY_TAIL),
	SkyStop(960f, DAY_HEAD, DAY_TAIL),
	SkyStop(SUNSET, DUSK_HEAD, DUSK_TAIL),
	SkyStop(1185f, NIGHT_HEAD, NIGHT_TAIL),
	SkyStop(DAY_MINUTES, NIGHT_HEAD, NIGHT_TAIL),
)

private fun skyAt(minute: Float): SkyTone {
	// Takes the last stop at or before the minute. The index is clamped to size - 2 so there is
	// always a next stop, even at minute 1440.
	val index = SKY.indexOfLast { it.minute <= minute }.coerceIn(0, SKY.size - 2)
	val from = SKY[index]
	val to = SKY[index + 1]
	// Example: minute 600 lies between the stops at 510 and 960, so t = 90 / 450 = 0.2. Both stops
	// carry the same colours, so the tone is constant there.
	val t = ((minute - from.minute) / (to.minute - from.minute)).coerceIn(0f, 1f)

	return SkyTone(lerp(from.head, to.head, t), lerp(from.tail, to.tail, t))
}

// 1 at full night, 0 by day, ramping across dawn and dusk.
private fun nightAmount(minute: Float): Float = when {
	minute < 270f -> 1f
	// Ramps from 1 to 0 over the 90 minutes from 04:30 to 06:00. This matches the sky stops at 270
	// and SUNRISE.
	minute < SUNRISE -> 1f - (minute - 270f) / 90f
	minute < SUNSET -> 0f
	// Ramps from 0 to 1 over the 105 minutes from 18:00 to 19:45. This matches the sky stops at
	// SUNSET and 1185.
	minute < 1185f -> (minute - SUNSET) / 105f
	else -> 1f
}

private fun mix(from: Float, to: Float, t: Float): Float = from + (to - from) * t.coerceIn(0f, 1f)

// Moves the colour toward black on the dark theme and toward white on the light theme,
// by how far its luminance sits from the theme's side.
private fun readable(color: Color, lightTheme: Boolean): Color {
	val depth = color.luminance()

	// On the dark theme, only luminance above 0.35 is pulled toward black. Luminance 0.675 shifts
	// (0.325 / 0.65) × 0.55 = 0.275 of the way. On the light theme, luminance below 0.65 is pulled
	// toward white, at most 0.55 of the way.
	return if (!lightTheme) lerp(color, Color.Black, ((depth - 0.35f) / 0.65f).coerceIn(0f, 1f) * WASH_SHIFT_MAX)
	else lerp(color, Color.White, ((0.65f - depth) / 0.65f).coerceIn(0f, 1f) * WASH_SHIFT_MAX)
}

@Composable
internal fun ClockCard(reduced: Boolean) {
	// Recomputed only when the minute changes.
	val formats = remember { ClockFormats(Locale.getDefault(Locale.Category.FORMAT)) }
	val clockNow = rememberMinute()
	val now = clockNow.value
	val time = remember(now) { timeParts(formats, now) }
	val date = now.toLocalDate()
	// Keyed on the date alone, so the date text is formatted once per day.
	val dateText = remember(date) { plainSpaces(runCatching { formats.date.format(now) }.getOrDefault("")) }
	val minute = minuteOfDay(now)
	val lightTheme = OneConfigTheme.current.isLight
	// Only the tail colour is adjusted for the theme; the head colour keeps its raw sky value.
	val sky = remember(minute, lightTheme) { skyAt(minute).let { SkyTone(it.head, readable(it.tail, lightTheme)) } }
	val night = nightAmount(minute)
	// Half-open range, so 18:00 itself already counts as night.
	val day = minute in SUNRISE..<SUNSET
	// By day, 06:00 gives 0 and 18:00 would give 1, spread over 720 minutes. At night the count
	// starts from sunset and wraps past midnight. At 03:00, (180 - 1080) mod 1440 = 540, and 540 /
	// 720 = 0.75. Night progress stays below 1.
	val progress = if (day) (minute - SUNRISE) / ((SUNSET - SUNRISE)) else {
		val elapsed = (minute - SUNSET).mod(DAY_MINUTES)
		elapsed / ((DAY_MINUTES - (SUNSET - SUNRISE)))
	}
	// sin(π·progress) is 0 at either horizon and 1 at midday. The sun is SUN_LOW when rising or
	// setting and SUN_HIGH at noon.
	val glyph = if (day) lerp(SUN_LOW, SUN_HIGH, sin(PI * progress).toFloat())
	else if (lightTheme) MOON_LIGHT_THEME else MOON_DARK_THEME
	val time_color = (socialTextPrimary)
	val muted = OneConfigTheme.current.mutedText

	Box(
		modifier = Modifier.fillMaxWidth().height(WidgetSize.BLOCK.height).clip(OneConfigTheme.shape(CLOCK_RADIUS)),
	) {
		// Daylight is the inverse of the night amount, so the wash strengthens across dawn and
		// fades across dusk.
		SkyWash(sky, 1f - night)
		SkyArc(
			progress, day, glyph, time_color, night,
			Modifier.align(Alignment.TopEnd)
				.padding(top = SKY_TOP, end = SKY_END)
				.size(width = SKY_WIDTH, height = SKY_HEIGHT),
		)
		// Fades whenever either the time or the date text changes.
		Crossfade(
			targetState = time to dateText,
			modifier = Modifier.fillMaxSize()
				// Keeps the text clear of the sky scene.
				.padding(start = CLOCK_PADDING_X, top = CLOCK_PADDING_Y, end = SKY_END + SKY_WIDTH + SKY_GAP, bottom = CLOCK_PADDING_Y),
			animationSpec = if (reduced) snap() else tween(CLOCK_FADE_MILLIS),
			label = "Clock",
		) { (parts, date) ->
			Column(
				modifier = Modifier.fillMaxSize(),
				verticalArrangement = Arrangement.Center,
				horizontalAlignment = Alignment.Start,
			) {
				TimeLine(parts, time_color, muted)
				ClockText(date, CLOCK_DATE_TEXT, muted, FontWeight.Normal)
			}
		}
		// Seconds line, left out when motion is reduced.
		if (!reduced) SecondsLine(glyph, time_color, Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(start = CLOCK_PADDING_X, end = CLOCK_PADDING_X, bottom = SECONDS_BOTTOM).height(SECONDS_THICKNESS))
	}
}

// Diagonal gradient from the top end, stronger by day.
@Composable
private fun BoxScope.SkyWash(sky: SkyTone, daylight: Float) {
	val head = sky.head.copy(alpha = mix(WASH_HEAD_NIGHT, WASH_HEAD_DAY, daylight))
	val mid = lerp(sky.head, sky.tail, 0.5f).copy(alpha = mix(WASH_MID_NIGHT, WASH_MID_DAY, daylight))
	val foot = sky.tail.copy(alpha = mix(WASH_TAIL_NIGHT, WASH_TAIL_DAY, daylight))
	Canvas(Modifier.matchParentSize()) {
		// Runs from the top end corner to 20% of the width along the bottom edge.
		drawRect(
			brush = Brush.linearGradient(
				0f to head, 0.5f to mid, 1f to foot,
				start = Offset(size.width, 0f),
				end = Offset(size.width * 0.2f, size.height),
			),
		)
	}
}

// Digits with the day-period marker before or after them, as the locale writes it.
@Composable
private fun TimeLine(parts: TimeParts, ink: Color, muted: Color) {
	Row(
		horizontalArrangement = Arrangement.spacedBy(4.dp),
		verticalAlignment = Alignment.Top,
	) {
		if (parts.marker.isNotEmpty() && parts.markerFirst) Marker(parts.marker, muted)
		Text(
			text = parts.digits,
			color = ink,
			style = OneConfigTheme.typography.body.copy(
				fontSize = CLOCK_TIME_TEXT,
				fontWeight = FontWeight.SemiBold,
				fontFeatureSettings = "tnum",
				letterSpacing = CLOCK_TIME_TRACKING,
				lineHeight = CLOCK_TIME_LINE,
			),
			maxLines = 1,
			overflow = TextOverflow.Clip,
			softWrap = false,
		)
		if (parts.marker.isNotEmpty() && !parts.markerFirst) Marker(parts.marker, muted)
	}
}

@Composable
private fun Marker(text: String, color: Color) {
	ClockText(text, CLOCK_MARKER_TEXT, color, FontWeight.Medium, Modifier.padding(top = CLOCK_MARKER_RAISE))
}

@Composable
private fun ClockText(text: String, size: TextUnit, color: Color, weight: FontWeight, modifier: Modifier = Modifier) {
	Text(
		text = text,
		modifier = modifier,
		color = color,
		style = OneConfigTheme.typography.body.run { copy(fontSize = size, fontWeight = weight, fontFeatureSettings = "tnum") },
		maxLines = 1,
		overflow = TextOverflow.Ellipsis,
		softWrap = false,
	)
}

// Stars at night, clouds by day, and the sun or moon on an arc over the horizon.
@Composable
private fun SkyArc(progress: Float, day: Boolean, glyph: Color, ink: Color, night: Float, modifier: Modifier) {
	Canvas(modifier) {
		// Keeps the glyph and most of its halo inside the canvas.
		val inset = SUN_HALO.toPx() * 0.6f
		val horizon = size.height - SKY_HORIZON.toPx()
		val centerX = size.width / 2f
		// The arc ends sit inset from the left and right edges. Its peak sits inset from the top.
		val rx = centerX - inset
		val ry = horizon - inset
		// Stars appear only once night passes 0.5 and reach full strength at 1. Clouds are gone by
		// 0.5, so the two never show together.
		val starlight = ((night - 0.5f) * 2f).coerceIn(0f, 1f)

		if (starlight > 0f) STARS.forEach { star ->
			drawCircle(
				glyph.copy(alpha = STAR_ALPHA * starlight),
				STAR_RADIUS.toPx() * star.scale,
				Offset(size.width * star.at.x, size.height * star.at.y + inset * 0.3f),
			)
		}
		// Clouds fade out as night comes in.
		val cloudiness = ((0.5f - night) * 2f).coerceIn(0f, 1f)

		if (cloudiness > 0f) CLOUDS.forEach { spot ->
			cloud(Offset(size.width * spot.x, size.height * spot.y), CLOUD_PUFF.toPx(), Color.White.copy(alpha = CLOUD_ALPHA * cloudiness))
		}
		drawLine((ink).copy(alpha = HORIZON_ALPHA), Offset(0f, horizon), Offset(size.width, horizon), SKY_HORIZON.toPx(), StrokeCap.Round)
		// Clamped so the orb never leaves the arc.
		val orb = point(centerX, rx, horizon, ry, progress.coerceIn(0f, 1f))

		if (day) sun(orb, glyph) else moon(orb, glyph)
	}
}

private class Star(val at: Offset, val scale: Float)

// Star positions as fractions of the canvas, with size scales.
private val STARS = listOf(
	Star(Offset(0.12f, 0.38f), 0.8f),
	Star(Offset(0.18f, 0.12f), 1.1f),
	Star(Offset(0.34f, 0.3f), 0.7f),
	Star(Offset(0.46f, 0.04f), 1.2f),
	Star(Offset(0.62f, 0.22f), 0.8f),
	Star(Offset(0.78f, 0.06f), 1f),
	Star(Offset(0.9f, 0.32f), 0.9f),
)

// Cloud positions as fractions of the canvas.
private val CLOUDS = listOf(Offset(0.24f, 0.34f), Offset(0.78f, 0.56f))

// Point on the elliptical arc: t = 0 at the left end, 1 at the right end.
private fun point(cx: Float, rx: Float, horizon: Float, ry: Float, t: Float): Offset {
	val angle = PI * t

	/**
	 * t = 0 gives the left end on the horizon. t = 0.5 gives the peak (cx, horizon - ry). t = 1
	 * gives the right end.
	 */
	return Offset(cx - rx * cos(angle).toFloat(), horizon - ry * sin(angle).toFloat())
}

// A flat-bottomed cloud shape around the given point.
private fun DrawScope.cloud(at: Offset, puff: Float, color: Color) {
	val base = at.y + puff * 0.85f
	val left = at.x - puff * 1.75f
	val right = at.x + puff * 1.8f
	val path = Path().apply {
		moveTo(left + puff * 0.5f, base)
		cubicTo(left - puff * 0.15f, base, left - puff * 0.05f, at.y - puff * 0.05f, at.x - puff * 0.85f, at.y - puff * 0.05f)
		cubicTo(at.x - puff * 0.8f, at.y - puff * 1.25f, at.x + puff * 0.8f, at.y - puff * 1.25f, at.x + puff * 0.9f, at.y - puff * 0.1f)
		cubicTo(right + puff * 0.1f, at.y - puff * 0.15f, right + puff * 0.2f, base, right - puff * 0.5f, base)
		close()
	}
	drawPath(path, color)
}

// A halo gradient under a solid disc.
private fun DrawScope.sun(at: Offset, color: Color) {
	drawCircle(Brush.radialGradient(listOf(color.copy(alpha = 0.38f), color.copy(alpha = 0f)), center = at, radius = SUN_HALO.toPx()), radius = SUN_HALO.toPx(), center = at)
	drawCircle(color, SUN_RADIUS.toPx(), at)
}

// A crescent: the disc with an offset circle clipped out, over a faint halo.
private fun DrawScope.moon(at: Offset, color: Color) {
	val radius = MOON_RADIUS.toPx()

	drawCircle(Brush.radialGradient(listOf(color.copy(alpha = HALO_ALPHA * 0.5f), color.copy(alpha = 0f)), center = at, radius = SUN_HALO.toPx()), radius = SUN_HALO.toPx(), center = at)
	// The bite sits up and to the right of the disc and is slightly smaller than it. Clipping it
	// out leaves a crescent open toward the lower left.
	val bite = Offset(at.x + radius * 0.55f, at.y - radius * 0.35f)
	val stencil = Path().apply {
		addOval(Rect(bite, radius * 0.9f))
	}
	clipPath(stencil, ClipOp.Difference) { drawCircle(color, radius, at) }
}

// Fills from the left as the current minute elapses; redrawn every frame.
@Composable
private fun SecondsLine(glyph: Color, ink: Color, modifier: Modifier) {
	val frame = rememberFrame()

	Canvas(modifier) {
		// Reading the frame state ties this draw to it, so the line is redrawn each frame.
		frame.value
		// Fraction of the current minute from wall-clock milliseconds: 30 000 ms gives 0.5.
		val elapsed = (System.currentTimeMillis() % 60_000L) / 60_000f
		val middle = size.height / 2f
		val weight = size.height

		drawLine((ink).copy(alpha = SECONDS_TRACK_ALPHA), Offset(0f, middle), Offset(size.width, middle), weight, StrokeCap.Round)
		// Skipped at zero, so a zero-length round-capped line doesn't draw a dot at the start.
		if (elapsed > 0f) drawLine((glyph).copy(alpha = SECONDS_FILL_ALPHA), Offset(0f, middle), Offset(size.width * elapsed, middle), weight, StrokeCap.Round)
	}
}

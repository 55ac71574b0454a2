package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import kotlinx.coroutines.delay
import org.melmevik.polyplus.client.lobby.LobbyCapture
import org.melmevik.polyplus.client.lobby.LobbySpotAccess
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.min
import org.melmevik.oneconfig.api.ui.v1.components.Divider
import org.melmevik.oneconfig.api.ui.v1.components.ScrollContainer
import org.melmevik.oneconfig.api.ui.v1.components.popupMaxHeight
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.lobbyshell.popup
import org.melmevik.polyplus.client.gui.socialDangerText
import org.melmevik.polyplus.client.lobby.LobbySceneScore
import org.melmevik.polyplus.client.lobby.LobbySpotAction
import org.melmevik.polyplus.client.lobby.LobbySpotState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import org.melmevik.oneconfig.api.ui.v1.components.Text
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import org.melmevik.oneconfig.api.ui.v1.components.Badge
import org.melmevik.oneconfig.api.ui.v1.components.BadgeStyle
import org.melmevik.polyplus.client.gui.socialBorderColor
import org.melmevik.polyplus.client.gui.socialTextPrimary
import kotlin.math.roundToInt
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.RowScope
import org.melmevik.oneconfig.api.ui.v1.components.ProgressBar
import androidx.compose.foundation.background
import org.melmevik.polyplus.client.gui.socialSuccessText
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.height
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import androidx.compose.ui.graphics.graphicsLayer
import org.melmevik.oneconfig.api.ui.v1.components.EscapeCloses

// how often the spot access is re-read while the tool is on screen
private const val ACCESS_TICK_MILLIS = 500L

private const val FULL_SCORE = 100

private const val GREAT_SCORE = 80

private const val DISTANCE_SHOWN = 5

private const val WEAK_SHARE = 0.75

private const val MIN_GAIN = 1

private const val TIP_COUNT = 2

private const val STALE_ALPHA = 0.55f

private val SCENE_PANEL_WIDTH = 320.dp

private val SCENE_PANEL_MAX = 520.dp

private val RING_SIZE = 54.dp

private val RING_STROKE = 5.dp

private val RING_TEXT = 17.sp

internal val BLOCK_RING = 48.dp

internal val BLOCK_RING_TEXT = 15.sp

private val METER_HEIGHT = 3.dp

// a failing lookup counts as hidden
private fun readAccess(): LobbySpotAccess =
    runCatching { LobbyCapture.spotAccess() }.getOrDefault(LobbySpotAccess.Hidden(""))

@Composable
private fun SceneTool(trigger: @Composable (SceneTrigger) -> Unit) {
    // Read once up front so the first frame already has the current access, without waiting a
    // tick.
    val access = remember { mutableStateOf(readAccess()) }
    LaunchedEffect(Unit) {
        while (true) {
            // The loop sleeps before each read and is cancelled when the tool leaves composition.
            delay(ACCESS_TICK_MILLIS)
            access.value = readAccess()
        }
    }
    val current = access.value
    // A hidden spot renders nothing, so the open flag and popup are only created once the spot is
    // visible or blocked.
    if (current is LobbySpotAccess.Hidden) return
    val open = remember { mutableStateOf(false) }
    val blocked = current as? LobbySpotAccess.Blocked
    val reason = blocked?.reason
    val spot = LobbyCapture.spot
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        // a blocked spot disables the toggle and keeps the panel closed
        val active = open.value && reason == null
        // A blocked spot passes a null click handler, leaving the trigger without a toggle.
        val toggle = if (reason == null) remember { { open.value = !open.value } } else null
        trigger(SceneTrigger(reason, spot, active, toggle))
        // The open flag is not reset on a block, so a panel that was open reappears once the block
        // clears.
        if (open.value && reason == null) {
            val close = remember { { open.value = false } }
            Popup(
                popupPositionProvider = rememberWidgetAnchor(),
                onDismissRequest = close,
                properties = PopupProperties(focusable = true),
            ) {
                SceneToolBody(close, spot)
            }
        }
    }
}

// whether the scene tool is shown for the current spot access
internal fun sceneShown(): Boolean = readAccess() !is LobbySpotAccess.Hidden

/** The scene tool as a ring button on the pause screen; a blocked spot shows a lock. */
@Composable
fun SceneWidget() = SceneTool { trigger ->
    val version by LobbyCapture.stateVersion.collectAsState()
    val healthy = trigger.blocked == null
    val color = if (healthy) CalloutColors.ACCENT else CalloutColors.DANGER
    val face = if (healthy) CalloutColors.TEXT else CalloutColors.TEXT_SECONDARY
    // reading the state version recomposes the ring when the capture state changes
    val restReading = version >= 0 && trigger.open && trigger.spot?.recordingPaused == true
    CalloutRing(
        reading = RingReading(progress(trigger.spot), RingStyle.Determinate),
        restReading = restReading,
        size = BLOCK_RING,
        strokeWidth = RING_STROKE,
        onClick = trigger.press,
        tooltip = if (healthy) Legal.SPOT_BUTTON_HINT else Legal.SPOT_BUTTON_HINT_BLOCKED,
        settleDivergence = false,
        contentColor = color,
        contentDimmedColor = if (healthy) CalloutColors.ACCENT_DIM else CalloutColors.DANGER,
    ) {
        Icon(
            icon = when {
                // The lock wins over the armed state, so a blocked spot never shows the pause or
                // spot icon.
                !healthy -> Icons.Lock
                // Armed and paused shows the pause icon, matching the ring's rest reading.
                trigger.open -> if (restReading) Icons.Pause else Icons.Spot
                else -> Icons.SpotOutline
            },
            size = BLOCK_RING_TEXT,
            color = face,
        )
    }
}

private val SCENE_PANEL_WIDTH_2 = 280.dp

// Upper bound on the panel height; the popup edge limit may lower it further.
private val SCENE_PANEL_MAX_2 = 440.dp

/** Progress of a running survey or save, or null when nothing is in progress. */
private fun progress(spot: LobbySpotState): Float? = when (spot) {
    is LobbySpotState.Surveying -> spot.progress
    is LobbySpotState.Saving -> spot.progress
    else -> null
}

/**
 * These are the states during which the last finished result stays on screen.
 */
private fun working(spot: LobbySpotState): Boolean =
    spot is LobbySpotState.Waiting || spot is LobbySpotState.Surveying || spot is LobbySpotState.Saving

/**
 * While a new check is running, keeps showing the last finished result; `stale` marks that case.
 */
@Composable
private fun ScenePanel(spot: LobbySpotState) {
    var last by remember { mutableStateOf(spot as? LobbySpotState.Done) }
    // This runs after composition, so it only keeps the remembered result for later frames and
    // never decides the current one.
    LaunchedEffect(spot) {
        if (spot is LobbySpotState.Done) last = spot
    }
    // A fresh Done result is shown directly, so there is no one-frame lag behind the effect. An
    // older result shows only while a check is working, so Blocked and idle states show none.
    val shown = (spot as? LobbySpotState.Done) ?: last.takeIf { working(spot) }
    // True only when the shown result is the remembered one and a newer check is running.
    val stale = shown != null && shown != spot
    val verdict = verdict(spot, shown)
    Column(
        Modifier.width(SCENE_PANEL_WIDTH_2)
            .heightIn(max = min(popupMaxHeight(POPUP_EDGE), SCENE_PANEL_MAX_2))
            .popup(),
    ) {
        val scroll = rememberScrollState()
        // A weight that does not fill lets the scroll area shrink under the height cap, so the
        // divider and actions stay visible.
        ScrollContainer(scroll, Modifier.weight(1f, false), horizontal = false) {
            SceneBody(shown, verdict, stale)
        }
        Divider()
        Actions(spot, shown)
    }
}

/** The panel's scrolling body: the score header and verdict, then the shown result's categories and requirements, dimmed while [stale]. */
@Composable
private fun SceneBody(shown: LobbySpotState.Done?, verdict: Verdict, stale: Boolean) {
    Column(
        Modifier.fillMaxWidth().padding(start = 14.dp, top = 14.dp, end = 14.dp, bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Header(shown, verdict)
        if (shown != null) {
            Column(
                Modifier.graphicsLayer { alpha = if (stale) STALE_ALPHA else 1f },
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                shown.report.breakdown?.let { Categories(it) }
                Requirements(shown)
            }
        }
    }
}

/** Whether the spot's check waits for the running capture to finish (its ring rests). */
private val LobbySpotState.recordingPaused: Boolean get() = this is LobbySpotState.Waiting

private fun verdict(spot: LobbySpotState, shown: LobbySpotState.Done?): Verdict {
    // A blocking reason overrides every other verdict.
    if (spot is LobbySpotState.Blocked) return Verdict(spot.reason, Tone.FAIL)
    if (shown == null) {
        return when (spot) {
            is LobbySpotState.Waiting -> Verdict("Waiting for the current capture to finish", Tone.NEUTRAL)
            is LobbySpotState.Surveying -> Verdict("Looking around this spot", Tone.NEUTRAL)
            is LobbySpotState.Saving -> Verdict("Saving this scene", Tone.NEUTRAL)
            else -> Verdict("See how this spot scores as a lobby backdrop", Tone.NEUTRAL)
        }
    }
    val report = shown.report
    val breakdown = report.breakdown
    // A report with no breakdown counts as 0, so it can read "Good spot" but never "Great spot".
    val total = breakdown?.total ?: 0
    return when {
        shown.saved -> Verdict(
            if (extraScene(report)) "Saved as an extra scene" else "Saved to your lobby scenes",
            Tone.PASS,
        )
        // A passed report that is still on the capture action shows its message as a failure.
        report.passed && shown.action == LobbySpotAction.CAPTURE ->
            Verdict(shown.message, Tone.FAIL)
        report.passed && total >= 80 -> Verdict("Great spot", Tone.PASS)
        report.passed -> Verdict("Good spot", Tone.PASS)
        else -> Verdict("Not good enough yet: ${mainReason(shown)}", Tone.FAIL)
    }
}

/** True when some non-blocking check failed. */
private fun extraScene(report: LobbySceneScore.Report): Boolean =
    report.checks.any { !it.blocking && it.state == LobbySceneScore.CheckState.FAILED }

/**
 * The lead failure reason for a capture result: the first failing blocking check's reason, else its
 * label, else the result message. Its first letter is lowercased unless the second one is not, so it
 * reads as a clause after a colon in the verdict line.
 */
private fun mainReason(done: LobbySpotState.Done): String {
    val failingBlocking = done.report.checks.firstOrNull { it.blocking && it.state == LobbySceneScore.CheckState.FAILED }
    val reason = failingBlocking?.reason ?: failingBlocking?.label ?: done.message
    // "Too dark" becomes "too dark", but "UI hidden" keeps its capital because its second letter
    // is upper case. A one-letter reason is left as it is.
    return if (reason.length > 1 && reason[1].isLowerCase()) reason[0].lowercaseChar() + reason.substring(1) else reason
}

/** Text colour for a verdict tone. */
@Composable
private fun toneColor(tone: Tone): Color = when (tone) {
    Tone.PASS -> OneConfigTheme.accent
    Tone.FAIL -> socialDangerText
    Tone.NEUTRAL -> OneConfigTheme.current.mutedText
}

// Score ring beside the title row (label and profile tag) and the verdict row.
@Composable
private fun Header(shown: LobbySpotState.Done?, verdict: Verdict) {
    // This is null when no state is shown, and the ring gets it as is.
    val total = shown?.report?.breakdown?.total
    // The same tone colours the ring, the saved glyph and the verdict text.
    val tone = toneColor(verdict.tone)
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ScoreRing(total, tone)
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weight makes the title take only the space left over, so a long title is cut
                // off with an ellipsis and the profile tag keeps its room.
                Text(
                    "Scene check",
                    modifier = Modifier.weight(1f),
                    style = OneConfigTheme.current.typography.label,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                )
                shown?.let { ProfileTag(it.report.profile.label) }
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Comparing to true covers the null case, so the glyph shows only when a state is
                // shown and it is saved.
                if (shown?.saved == true) {
                    PauseGlyph(asset("check-circle"), tone, 13.dp)
                }
                // Neutral verdicts use the muted text colour; other verdicts use their tone
                // colour.
                Text(
                    verdict.text,
                    modifier = Modifier.weight(1f),
                    color = if (verdict.tone == Tone.NEUTRAL) OneConfigTheme.current.mutedText else tone,
                    style = OneConfigTheme.current.typography.small.copy(fontWeight = FontWeight.Medium),
                )
            }
        }
    }
}

private val RING_SIZE_4 = 60.dp

/** A progress ring around a big number. The ring fills from [progress] in the accent colour
 *  when given, otherwise from [total] out of 100 in [tone]; "--" is shown when there is no total. */
@Composable
private fun ScoreRing(
    total: Int?,
    tone: Color,
    diameter: Dp = RING_SIZE_4,
    text: TextUnit = RING_TEXT,
    progress: Float? = null,
) {
    val track = socialBorderColor
    // An explicit progress wins and is clamped to 0..1. Otherwise total is clamped to 0..100, so
    // 150 draws a full ring, 42 sweeps 0.42 × 360 = 151.2°, and a null total draws no arc.
    val fraction = progress?.coerceIn(0f, 1f) ?: ((total ?: 0).coerceIn(0, 100) / 100f)
    val arcTone = if (progress == null) tone else OneConfigTheme.accent
    Box(Modifier.size(diameter), contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            val stroke = Stroke(width = 4.dp.toPx(), cap = StrokeCap.Round)
            // The arc rect is inset by half the 4dp stroke on every side. That is 4dp less in size
            // and 2dp off the corner, so the centred stroke stays inside the canvas.
            val arcSize = Size(size.width - 4.dp.toPx(), size.height - 4.dp.toPx())
            val topLeft = Offset(2.dp.toPx(), 2.dp.toPx())
            // Faint full-circle track, then a sweep-from-top arc in the ring's tone.
            drawArc(color = track, startAngle = -90f, sweepAngle = 360f, useCenter = false,
                topLeft = topLeft, size = arcSize, style = stroke)
            drawArc(color = arcTone, startAngle = -90f, sweepAngle = 360f * fraction, useCenter = false,
                topLeft = topLeft, size = arcSize, style = stroke)
        }
        // The number always comes from total, even when progress drives the arc.
        Text(
            text = total?.toString() ?: "--",
            color = if (total == null) OneConfigTheme.current.mutedText else socialTextPrimary,
            style = OneConfigTheme.current.typography.body.copy(fontWeight = FontWeight.Medium, fontSize = text),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
        )
    }
}

/** A small hairline badge used as a profile tag. */
@Composable
private fun ProfileTag(text: String) {
    Badge(text = text, style = BadgeStyle.Hairline)
}

/**
 * A category with no max counts as fully met (1.0), so weakest never picks it. 3 of 4 gives 0.75,
 * which is not below the 0.75 cut.
 */
private fun share(category: LobbySceneScore.Category) =
    if (category.max > 0.0) category.points / category.max else 1.0

/** Rounded percentage points of the overall score this category could add if it were maxed out. */
private fun gain(category: LobbySceneScore.Category, breakdown: LobbySceneScore.Breakdown) =
    if (breakdown.max > 0.0) ((category.max - category.points) / breakdown.max * 100).roundToInt() else 0

/** Up to two weak categories (below 75% and able to add at least a point), largest shortfall
 *  first. Empty when no category qualifies. */
private fun weakest(b: LobbySceneScore.Breakdown): List<LobbySceneScore.Category> =
    b.categories
        .filter { share(it) < 0.75 && gain(it, b) >= 1 }
        .sortedByDescending { it.max - it.points }
        .take(2)

/** A short hint per category key, falling back to one built from the category's label. */
private fun tipFor(category: LobbySceneScore.Category): String = when (category.key) {
    "built" -> "Build something nearby to score higher"
    "variety" -> "More kinds of blocks in view"
    "lights" -> "Add some lights"
    "relief" -> "Hills or slopes nearby add interest"
    "flat" -> "Stand somewhere flatter"
    "dry" -> "Move away from big bodies of water"
    "sky" -> "Move out from under trees and roofs"
    "cave" -> "Find a cave with pools, glow or plants"
    "room" -> "Try a bigger room"
    else -> "Improve ${category.label.lowercase()} to score higher"
}

/**
 * Shows a meter for each category of the breakdown, a note when the distance to the best spot costs
 * points, and tips for the weakest categories.
 */
@Composable
private fun Categories(breakdown: LobbySceneScore.Breakdown) {
    // Computed once so the highlighted meters and the tips list the same categories.
    val weak = weakest(breakdown)
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Two meters per row; a lone meter in the last row is padded with a spacer.
        breakdown.categories.chunked(2).forEach { pair ->
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                pair.forEach { category ->
                    Meter(category, category in weak)
                }
                if (pair.size == 1) Spacer(Modifier.weight(1f))
            }
        }
        // The distance cost is shown as a share of the maximum, scaled to 100 and rounded: a cost
        // of 1.2 against a maximum of 20 gives 6 points. A maximum of zero or below yields 0,
        // since the division would give NaN or infinity.
        val distance = if (breakdown.max > 0.0) {
            (breakdown.distanceCost / breakdown.max * 100).roundToInt()
        } else {
            0
        }
        // Costs under 5 points get no note.
        if (distance >= 5) {
            Footnote(text = "The best spot is a few steps from you, which costs $distance points")
        }
    }
    // With no weak category, the heading is dropped too.
    if (weak.isNotEmpty()) {
        Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
            Text(
                text = "Ways to score higher",
                color = OneConfigTheme.current.mutedText,
                style = OneConfigTheme.current.typography.caption.copy(fontWeight = FontWeight.Medium),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            weak.map { Tip(tipFor(it), gain(it, breakdown)) }.forEach { TipRow(it) }
        }
    }
}

// --- Layout constants ---

private val METER_HEIGHT_6 = 6.dp

/**
 * A weak category is drawn in the primary text colour at medium weight, with a warning-coloured
 * bar.
 */
@Composable
private fun RowScope.Meter(category: LobbySceneScore.Category, weak: Boolean) {
    // Weight 1 gives every meter in the same row an equal share of the width.
    Column(
        modifier = Modifier.weight(1f),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Only the label takes weight, so the score keeps its natural width and a long label
            // is cut with an ellipsis instead.
            Text(
                text = category.label,
                modifier = Modifier.weight(1f),
                color = if (weak) socialTextPrimary else OneConfigTheme.current.mutedText,
                style = OneConfigTheme.current.typography.caption.copy(
                    fontWeight = if (weak) FontWeight.Medium else FontWeight.Normal
                ),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
            )
            // Both values are rounded for display only, so 7.5 of 10 shows as "8/10" while the bar
            // still uses the exact share; a NaN value makes roundToInt throw.
            Text(
                text = "${category.points.roundToInt()}/${category.max.roundToInt()}",
                style = OneConfigTheme.current.typography.caption.copy(fontWeight = FontWeight.Medium),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
            )
        }
        ProgressBar(
            progress = share(category).toFloat(),
            progressColor = if (weak) OneConfigTheme.current.warning else OneConfigTheme.accent,
            borderColor = socialBorderColor,
            height = METER_HEIGHT_6,
        )
    }
}

// Draws a single tip row: a coloured marker, the tip text and its gain value.
@Composable
private fun TipRow(tip: Tip) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A 6dp circle, centred against the text by the row's alignment.
        Box(
            Modifier
                .size(6.dp)
                .background(OneConfigTheme.current.warning, OneConfigTheme.current.circleShape)
        )

        // Weight 1f gives the tip text all width left over after the marker and gain, so the gain
        // stays pinned to the row's end and long tips wrap here instead.
        Text(
            text = tip.text,
            modifier = Modifier.weight(1f),
            style = OneConfigTheme.current.typography.small
        )

        // The gain never wraps; if too wide, it is cut with an ellipsis.
        Text(
            text = "+" + tip.gain,
            color = OneConfigTheme.current.mutedText,
            style = OneConfigTheme.current.typography.caption.copy(fontWeight = FontWeight.Medium),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false
        )
    }
}

/**
 * Lists the blocking failures of a finished check, or a success line when every blocking check passed,
 * followed by the reasons of non-blocking failures as footnotes (only while the scene isn't saved).
 */
@Composable
private fun Requirements(done: LobbySpotState.Done) {
    val checks = done.report.checks
    // Without this return, an empty report would have no failures and no unchecked entries, so it
    // would show "All requirements met".
    if (checks.isEmpty()) return

    // Blocking checks that failed.
    val failed = checks.filter { it.blocking && it.state == LobbySceneScore.CheckState.FAILED }

    // The success line is only shown when no blocking check was left unchecked.
    val someUnchecked = checks.any { it.blocking && it.state == LobbySceneScore.CheckState.UNCHECKED }

    // Reasons of non-blocking failures; none are shown once the scene is saved.
    val remarks = if (done.saved) emptyList() else checks
        .filter { !it.blocking && it.state == LobbySceneScore.CheckState.FAILED }
        .mapNotNull { it.reason }

    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Failures replace the success line. With no failures but a blocking check still
        // unchecked, neither is shown.
        if (failed.isNotEmpty()) {
            failed.forEach { FailRow(check = it) }
        } else if (!someUnchecked) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                PauseGlyph(asset("check-circle"), socialSuccessText, 13.dp)
                // Kept to one line and cut with an ellipsis.
                Text("All requirements met", style = OneConfigTheme.current.typography.small, maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false)
            }
        }
        // Footnotes follow either branch, so they still appear when blocking checks failed or
        // stayed unchecked.
        remarks.forEach { Footnote(it) }
    }
}

/** A failed check: a warning glyph, its label, and the reason if any. */
@Composable
private fun FailRow(check: LobbySceneScore.Check) {
	// Top alignment keeps the glyph level with the label when a reason adds a second line.
	Row(
		horizontalArrangement = Arrangement.spacedBy(6.dp),
		verticalAlignment = Alignment.Top,
		modifier = Modifier
	) {
		// The fixed 16dp box centres the 13dp glyph, keeping the icon column the same width on
		// every row.
		Box(Modifier.size(16.dp), contentAlignment = Alignment.Center) {
			PauseGlyph(asset("alert-triangle"), socialDangerText, 13.dp)
		}
		// weight(1f) gives the text only the width left after the glyph, so a long label is cut
		// with an ellipsis instead of overflowing the row.
		Column(verticalArrangement = Arrangement.spacedBy(1.dp), modifier = Modifier.weight(1f)) {
			Text(
				text = check.label,
				style = OneConfigTheme.current.typography.small.copy(fontWeight = FontWeight.Medium),
				maxLines = 1,
				overflow = TextOverflow.Ellipsis,
				softWrap = false,
			)
			// With no reason, only the label line is shown.
			check.reason?.let {
				Text(it, style = OneConfigTheme.current.typography.caption, color = socialDangerText)
			}
		}
	}
}

/**
 * Muted caption styling keeps footnotes visually below the panel's main text.
 */
@Composable
private fun Footnote(text: String) {
    Text(
        text = text,
        color = OneConfigTheme.current.mutedText,
        style = OneConfigTheme.current.typography.caption,
    )
}

// Shows progress while the spot is surveyed or saved, otherwise the capture and check buttons.
@Composable
private fun Actions(spot: LobbySpotState, shown: LobbySpotState.Done?) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 10.dp)
    ) {
        when (spot) {
            is LobbySpotState.Surveying -> Progress("Looking around this spot", spot.progress)
            is LobbySpotState.Saving -> Progress("Saving this scene", spot.progress)
            else -> Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Surveying and Saving never reach this branch, so only the Waiting state disables
                // both buttons; every other state leaves them clickable.
                val enabled = spot !is LobbySpotState.Waiting

                PanelButton("Capture this spot", enabled, true) { LobbyCapture.captureSpot() }
                // Both labels call checkSpot; the wording follows whether a finished result is
                // shown, not the current spot state.
                PanelButton(if (shown == null) "Check this spot" else "Check again", enabled, false) { LobbyCapture.checkSpot() }
            }
        }
    }
}

@Composable
private fun Progress(text: String, progress: Float) {
    // The fixed 28dp height, with the gap centered, keeps every progress entry the same size.
    Column(
        modifier = Modifier.fillMaxWidth().height(28.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Weight 1 gives this label all the width the percentage leaves, so a long label is
            // cut with an ellipsis while the percentage stays whole.
            Text(
                text = text,
                modifier = Modifier.weight(1f),
                style = OneConfigTheme.current.typography.small,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Clamps before scaling so the label stays within 0–100%: 0.456 shows "46%", 1.2 shows
            // "100%" and -0.1 shows "0%". Only the label is clamped; the bar receives the raw
            // value.
            Text(
                text = "${(progress.coerceIn(0f, 1f) * 100).roundToInt()}%",
                color = OneConfigTheme.current.mutedText,
                style = OneConfigTheme.current.typography.caption.copy(fontWeight = FontWeight.Medium),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        ProgressBar(progress)
    }
}

/**
 * The RowScope receiver is needed for weight, so buttons in one row split its width equally.
 */
@Composable
private fun RowScope.PanelButton(text: String, enabled: Boolean, primary: Boolean, onClick: () -> Unit) {
    TextButton(
        text = text,
        onClick = onClick,
        modifier = Modifier.weight(1f),
        style = if (primary) ControlStyle.Primary else ControlStyle.Secondary,
        size = ControlSize.Compact,
        enabled = enabled,
    )
}

@Composable
private fun SceneToolBody(
    close: () -> Unit,
    spot: LobbySpotState,
) {
    EscapeCloses(close)
    ScenePanel(spot)
}

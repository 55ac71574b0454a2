package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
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

private val SCENE_PANEL_WIDTH = 280.dp

// Upper bound on the panel height; the popup edge limit may lower it further.
private val SCENE_PANEL_MAX = 440.dp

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
        Modifier.width(SCENE_PANEL_WIDTH)
            .heightIn(max = min(popupMaxHeight(POPUP_EDGE), SCENE_PANEL_MAX))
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

package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.socialSuccessText
import org.melmevik.polyplus.client.lobby.LobbySceneScore
import org.melmevik.polyplus.client.lobby.LobbySpotState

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
                PauseGlyph(path = asset("check-circle"), color = socialSuccessText, size = 13.dp)
                // Kept to one line and cut with an ellipsis.
                Text("All requirements met", style = OneConfigTheme.current.typography.small, maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false)
            }
        }
        // Footnotes follow either branch, so they still appear when blocking checks failed or
        // stayed unchecked.
        remarks.forEach { Footnote(it) }
    }
}

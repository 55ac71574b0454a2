package org.melmevik.polyplus.client.gui.stats

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyLayout
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyShell
import org.melmevik.polyplus.client.gui.lobbyshell.PageScrim
import org.melmevik.polyplus.client.gui.lobbyshell.rightColumn
import org.melmevik.polyplus.client.stats.LocalStats

private const val MIN_SHARE = 0.02f

private const val MIN_BAR = 0.03f

private const val PAST_DAY_ALPHA = 0.55f

private const val TRACK_ALPHA = 0.5f

private val SheetGap = 12.dp

private val IconSize = 34.dp
private val HeroHeight = 146.dp

private val WeekBarHeight = 118.dp
private val DayBarWidth = 30.dp
private const val MAX_ROWS = 20
private const val MAX_TOTALS = 8

@Composable
fun BoxScope.StatsPage(lobby: LobbyShell, onBack: () -> Unit) {
    // Reload the stats whenever the profile changes.
    LaunchedEffect(lobby.profileVersion) {
        // Also runs on first composition, not only after a change.
        LocalStats.refresh()
    }
    val report = LocalStats.report
    // Emitted first so it draws beneath the sheets.
    PageScrim()
    val main = Modifier
        .padding(
            start = LobbyLayout.margin,
            top = LobbyLayout.top,
            end = LobbyLayout.barEnd,
            bottom = LobbyLayout.pageBottom
        )
        .fillMaxSize()
    if (report == null || report.empty) {
        // No report yet means it is still loading; an empty one has nothing to show.
        StatusSheet(loading = report == null, onBack = onBack, modifier = main)
        // Returning here also skips the totals sheet, so the right column stays empty while
        // loading or when there is nothing to show.
        return
    }
    Column(main, verticalArrangement = Arrangement.spacedBy(SheetGap)) {
        HeroSheet(report, onBack, Modifier.fillMaxWidth())
        // weight(1f) gives the places sheet whatever height is left after the hero sheet, so only
        // it stretches with the page.
        PlacesSheet(lobby, report, Modifier.fillMaxWidth().weight(1f))
    }
    TotalsSheet(report, rightColumn())
}

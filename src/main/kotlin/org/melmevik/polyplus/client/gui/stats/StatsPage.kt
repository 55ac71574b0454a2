/*
 * Composes the lobby's stats page: a loading or empty sheet, or else a hero sheet of playtime
 * figures and day bars, a sheet of the most played worlds and servers, and a totals sheet in the
 * right column. StatsPage asks LocalStats to refresh whenever the lobby's profile version changes,
 * then reads LocalStats.report on each composition; a null report means loading. Every sheet draws
 * from the same StatsReport and turns its millisecond durations and counts into text with
 * formatDuration, formatCount and plural. World and server rows match ranked places against the
 * lobby's saved worlds and servers to pick names and icons, and scale each row's bar against the
 * first row's time.
 */
package org.melmevik.polyplus.client.gui.stats

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.ServerData
import net.minecraft.client.resources.language.I18n
import org.melmevik.oneconfig.api.platform.v1.Platform
import org.melmevik.oneconfig.api.ui.v1.components.Divider
import org.melmevik.oneconfig.api.ui.v1.components.PanelHeader
import org.melmevik.oneconfig.api.ui.v1.components.ProgressBar
import org.melmevik.oneconfig.api.ui.v1.components.SectionHeader
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.ThemedIcon
import org.melmevik.polyplus.client.gui.lobbyshell.BackButton
import org.melmevik.polyplus.client.gui.lobbyshell.EmptyState
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyLayout
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyShell
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyWorld
import org.melmevik.polyplus.client.gui.lobbyshell.PageScrim
import org.melmevik.polyplus.client.gui.lobbyshell.PanelTitle
import org.melmevik.polyplus.client.gui.lobbyshell.ServerEntry
import org.melmevik.polyplus.client.gui.lobbyshell.ServerIcon
import org.melmevik.polyplus.client.gui.lobbyshell.pageTitleStyle
import org.melmevik.polyplus.client.gui.lobbyshell.panel
import org.melmevik.polyplus.client.gui.lobbyshell.rightColumn
import org.melmevik.polyplus.client.gui.lobbysocial.ScrollFade
import org.melmevik.polyplus.client.gui.rememberFavicon
import org.melmevik.polyplus.client.gui.socialBorderColor
import org.melmevik.polyplus.client.stats.DayPlay
import org.melmevik.polyplus.client.stats.LocalStats
import org.melmevik.polyplus.client.stats.RankedPlace
import org.melmevik.polyplus.client.stats.StatsReport
import org.melmevik.polyplus.client.stats.VanillaStat

private const val MIN_SHARE = 0.02f

private const val MIN_BAR = 0.03f

private const val PAST_DAY_ALPHA = 0.55f

private const val TRACK_ALPHA = 0.5f

/**
 * Vertical gap between the hero sheet and the places sheet in the left column.
 */
private val SheetGap = 12.dp

/**
 * Edge length of the world and server icons in each ranked row.
 */
private val IconSize = 34.dp

private val HeroHeight = 146.dp

private val WeekBarHeight = 118.dp

private val DayBarWidth = 30.dp

private const val MAX_ROWS = 20

private const val MAX_TOTALS = 8

/**
 * Entry point of the page, composed inside a BoxScope so the totals sheet can be placed with
 * rightColumn() beside the main column.
 */
@Composable
fun BoxScope.StatsPage(lobby: LobbyShell, onBack: () -> Unit) {
    // Reload the stats whenever the profile changes.
    LaunchedEffect(lobby.profileVersion) {
        // LaunchedEffect runs on first composition and again each time profileVersion changes,
        // cancelling any refresh still running for the old key.
        LocalStats.refresh()
    }
    // Read on every recomposition, so a new report from refresh redraws the page without local
    // state.
    val report = LocalStats.report
    PageScrim()
    // Shared bounds for the main column and the status sheet, taken from LobbyLayout so the page
    // lines up with the other lobby pages.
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
        // Returning early also skips the totals sheet, so while loading or empty only the status
        // sheet is shown.
        return
    }
    Column(main, verticalArrangement = Arrangement.spacedBy(SheetGap)) {
        HeroSheet(report, onBack, Modifier.fillMaxWidth())
        // weight(1f) gives the places sheet all the height left under the hero sheet, which sizes
        // to its content.
        PlacesSheet(lobby, report, Modifier.fillMaxWidth().weight(1f))
    }
    // Drawn as a sibling in the outer Box, not inside the Column, so it sits in the right column
    // independent of the left sheets.
    TotalsSheet(report, rightColumn())
}

@Composable
private fun StatusSheet(loading: Boolean, onBack: () -> Unit, modifier: Modifier) {
    Column(
        modifier = modifier.panel().padding(horizontal = 18.dp, vertical = 12.dp),
    ) {
        PageHeader(onBack = onBack)
        if (loading) {
            // weight(1f) lets the message fill all the height under the header, centring it in the
            // remaining space.
            EmptyState(
                title = "Loading stats",
                modifier = Modifier.fillMaxWidth().weight(1f),
            )
        } else {
            EmptyState(
                title = "No stats yet",
                modifier = Modifier.fillMaxWidth().weight(1f),
                text = "Play a world or join a server and your time shows up here. " +
                    "Server time is counted from now on.",
            )
        }
    }
}

@Composable
private fun PageHeader(onBack: () -> Unit) {
    // The empty icon slot keeps the header to the back button and title only.
    PanelHeader(
        title = "Stats",
        titleStyle = pageTitleStyle(),
        leading = {
            BackButton(onBack = onBack)
        },
        icon = {},
        spacing = 8.dp,
    )
}

private val HeroHeight_3 = 158.dp

/** Top sheet of the stats page: the header, a row with the total figure, the week figure and the day bars, then the supporting figures. */
@Composable
private fun HeroSheet(report: StatsReport, onBack: () -> Unit, modifier: Modifier) {
    Column(
        modifier = modifier.panel().padding(start = 18.dp, top = 12.dp, end = 18.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        PageHeader(onBack)
        // HeroHeight_3 bounds the row, so every child, the divider included, measures against one
        // 158 dp height.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(HeroHeight_3),
            horizontalArrangement = Arrangement.spacedBy(28.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // weight(1f) gives the total figure whatever width is left after the fixed 190 dp and
            // 310 dp blocks and the 28 dp gaps, so a long duration is what gets ellipsized.
            TotalFigure(report, Modifier.weight(1f))
            Divider(vertical = true)
            WeekFigure(report, Modifier.width(190.dp))
            WeekBars(report.days, Modifier.width(310.dp))
        }
        // Sits under the fixed-height row, outside it, so the figures line never shifts the day
        // bars.
        SupportingFigures(report)
    }
}

@Composable
private fun TotalFigure(report: StatsReport, modifier: Modifier) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
        SectionHeader("Total playtime", padding = PaddingValues(0.dp))
        // A single 64 sp line; a long duration is ellipsized rather than wrapped, keeping the
        // row's height fixed.
        Text(
            formatDuration(report.totalMillis),
            style = OneConfigTheme.current.typography.body.copy(fontSize = 64.sp, fontWeight = FontWeight.SemiBold),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
        )
        // Can be an empty string when neither world nor server time is positive, leaving a blank
        // line under the figure.
        Text(
            text = playSplit(report),
            color = OneConfigTheme.current.mutedText,
            style = OneConfigTheme.current.typography.small,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
        )
    }
}

/** Merges the world and server playtime into the total figure's breakdown line. */
private fun playSplit(report: StatsReport): String = listOf(
    report.worldMillis.takeIf { it > 0 }?.let { "${formatDuration(it)} in worlds" },
    report.serverMillis.takeIf { it > 0 }?.let { "${formatDuration(it)} on servers" },
).filterNotNull().joinToString(", ")

/**
 * When no time falls in the week, the big figure is left out and the caption explains that
 * tracking starts now.
 */
@Composable
private fun WeekFigure(report: StatsReport, modifier: Modifier) {
    val played = report.weekMillis > 0L
    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
        SectionHeader("This week", padding = PaddingValues(0.dp))
        if (played) {
            Text(
                formatDuration(report.weekMillis),
                style = OneConfigTheme.current.typography.body.copy(fontSize = 36.sp, fontWeight = FontWeight.SemiBold),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
            )
        }
        Text(
            text = if (played) "Last 7 days" else "Counted from now on",
            color = OneConfigTheme.current.mutedText,
            style = OneConfigTheme.current.typography.small,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
        )
    }
}

private val WeekBarHeight_5 = 72.dp

private val DayBarWidth_5 = 18.dp

/**
 * Renders each day as a vertical bar scaled to the busiest day; days with little or no logged
 * playtime still show a faint stub. Each day's bar and label form one merged accessibility node.
 */
@Composable
private fun WeekBars(days: List<DayPlay>, modifier: Modifier) {
    // coerceAtLeast(1L) keeps the division below defined when every day is zero; each bar then
    // gets 0 / 1 = 0, raised to the stub height.
    val max = days.maxOf { it.millis }.coerceAtLeast(1L)
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Bottom,
    ) {
        // Example: with a busiest day of 2 h (7,200,000 ms), a 30 min day gets 1,800,000 /
        // 7,200,000 = 0.25 of the bar height, and a 1 min day gets about 0.008, raised to 0.03.
        days.forEach { day ->
            val fraction = (day.millis.toFloat() / max).coerceAtLeast(0.03f)
            // mergeDescendants folds the bar and label into one accessibility node whose
            // description is the day label.
            Column(
                modifier = Modifier.semantics(mergeDescendants = true) { contentDescription = day.label },
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Bottom alignment in the Row keeps all labels on one baseline even though bar
                // heights differ.
                DayBar(day, fraction)
                // The positional false fills the softWrap parameter, keeping the label on one
                // line.
                Text(
                    text = day.label,
                    modifier = Modifier,
                    color = if (day.today) OneConfigTheme.current.textColor else OneConfigTheme.current.mutedText,
                    style = OneConfigTheme.current.typography.small,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    false,
                )
            }
        }
    }
}

/** A single weekday bar; today's is drawn in the accent color so it stands out. */
@Composable
private fun DayBar(day: DayPlay, share: Float) {
    // Past days use the same accent at 0.55 alpha, so only today's bar is drawn at full strength.
    val fill = if (day.today) OneConfigTheme.accent else OneConfigTheme.accent.copy(alpha = 0.55f)
    // The height argument gets DayBarWidth_5 because with vertical direction it spans across the
    // bar. The bar's length comes from WeekBarHeight_5 on the modifier.
    ProgressBar(
        progress = share,
        modifier = Modifier.height(WeekBarHeight_5),
        foregroundColor = fill,
        backgroundColor = OneConfigTheme.current.componentBackground.copy(alpha = 0.5f),
        height = DayBarWidth_5,
        direction = Orientation.Vertical,
    )
}

// Places sheet: the most played worlds and servers shown side by side.
@Composable
private fun PlacesSheet(lobby: LobbyShell, report: StatsReport, modifier: Modifier) {
    // Both columns take weight(1f), so they split the width left after the 16 dp gaps and the
    // divider evenly.
    Row(
        modifier.panel().padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        PlaceColumn("Most played worlds", Modifier.weight(1f)) { WorldsColumnContent(report, lobby) }
        Divider(vertical = true)
        PlaceColumn("Most played servers", Modifier.weight(1f)) { ServersColumnContent(report, lobby) }
    }
}

@Composable
private fun PlaceColumn(
    title: String,
    modifier: Modifier,
    content: @Composable () -> Unit,
) {
    // fillMaxHeight plus the Box's weight(1f) hand the content all the height under the title,
    // which the rows' fillMaxSize scroll area relies on.
    Column(modifier.fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        PanelTitle(title)
        Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.TopStart) {
            content()
        }
    }
}

@Composable
private fun WorldRows(lobby: LobbyShell, worlds: List<RankedPlace>) {
    val saved = lobby.worlds.saved
    // first() needs a non-empty list; WorldsColumnContent only calls this after checking that
    // report.worlds is not empty. The first entry's time is the scale for every bar, and RankRow
    // clamps shares to 1.
    val peak = worlds.first().millis

    ScrollFade(modifier = Modifier.fillMaxSize(), spacing = 4.dp) {
        WorldRowsContent(worlds, saved, peak)
    }
}

@Composable
private fun ServerRows(lobby: LobbyShell, servers: List<RankedPlace>) {
    val entries = lobby.servers.saved
    // revision is passed through to ServerIcon together with each entry's ServerData.
    val revision = lobby.servers.revision
    // Read from the game options on each composition and used to decide whether unnamed servers
    // may show their address.
    val hiding = Minecraft.getInstance().options.hideServerAddress
    // remember without keys runs the lookup once, on first composition, and keeps the resolved
    // default server name for comparisons in ServerRowsContent.
    val defaultName = remember { Platform.i18n().getUnformattedText(I18n.get("selectServer.defaultName")) }
    // Same precondition as WorldRows: ServersColumnContent calls this only for a non-empty list,
    // and the first entry sets the bar scale.
    val peak = servers.first().millis

    ScrollFade(modifier = Modifier.fillMaxSize(), spacing = 4.dp) {
        ServerRowsContent(servers, entries, defaultName, hiding, peak, revision)
    }
}

@Composable
private fun WorldIcon(bytes: ByteArray?, size: Dp) {
    val image = rememberFavicon(bytes)
    val shape = OneConfigTheme.shape(8.dp)
    // clip comes before background so the fill and the image are cut to the rounded shape; the
    // border is drawn after, along the same shape.
    val border = Modifier
        .size(size)
        .clip(shape)
        .background(OneConfigTheme.current.componentBackground)
        .border(1.dp, socialBorderColor, shape)

    if (image != null) {
        // Crop fills the square without stretching, and FilterQuality.None scales with
        // nearest-neighbour sampling so small favicons keep hard pixel edges.
        Image(image, null, modifier = border, contentScale = ContentScale.Crop, filterQuality = FilterQuality.None)
        return
    }
    // No favicon: show a placeholder block icon at half the icon size
    Box(modifier = border, contentAlignment = Alignment.Center) {
        ThemedIcon("assets/polyplus/mainmenu/minecraft-block.svg", OneConfigTheme.current.mutedText, size / 2)
    }
}

// One ranked row: the rank number, an icon slot, the entry name with its duration,
// and a bar showing its time as a share of the peak.
@Composable
private fun RankRow(rank: Int, name: String, millis: Long, peak: Long, icon: @Composable () -> Unit) {
    // A fixed 46 dp height keeps every row the same size whether or not it has an icon image.
    Row(Modifier.fillMaxWidth().height(46.dp), Arrangement.spacedBy(10.dp), Alignment.CenterVertically) {
        // A fixed 20 dp box aligned to the end right-aligns the rank numbers, so one and two digit
        // ranks line up.
        Box(Modifier.width(20.dp), contentAlignment = Alignment.CenterEnd) {
            Text(rank.toString(), color = OneConfigTheme.current.mutedText, style = OneConfigTheme.current.typography.small, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        icon()
        Column(Modifier.weight(1f), Arrangement.spacedBy(6.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) lets the name take the free width and ellipsize, so the duration next
                // to it always stays visible.
                Text(name, Modifier.weight(1f), style = OneConfigTheme.current.typography.body.copy(fontWeight = FontWeight.Medium), maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(formatDuration(millis), color = OneConfigTheme.current.mutedText, style = OneConfigTheme.current.typography.small, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // The share has a 0.02 floor so tiny entries still show a sliver; example: 6 min
            // against a 10 h peak is 360,000 / 36,000,000 = 0.01, drawn as 0.02. A zero peak is
            // treated as 1 to avoid dividing by zero.
            ShareBar((millis.toFloat() / peak.coerceAtLeast(1L)).coerceIn(0.02f, 1f))
        }
    }
}

// Declared elsewhere in this file and used here:
// private fun countRow(label: String, value: Long, detail: String? = null): TotalRow?
// private fun statRow(totals: Map<VanillaStat, Long>, label: String, stat: VanillaStat): TotalRow?
// private fun ColumnScope.TotalsRowsContent(rows: List<TotalRow>)

@Composable
private fun ShareBar(share: Float) {
    // Uses ProgressBar's default size, direction and colours, unlike the day bars.
    ProgressBar(share)
}

@Composable
private fun TotalsSheet(report: StatsReport, modifier: Modifier) {
    // Built in display order before layout, so the empty check and the row list come from the same
    // pass.
    val rows = totalRows(report)
    if (rows.isEmpty()) {
        // Shown in the panel in place of the whole sheet, so no Totals title appears when nothing
        // would be listed.
        EmptyState(
            "No world stats yet",
            modifier.panel(),
            "Blocks mined, mobs killed and more come from your singleplayer worlds.",
        )
        return
    }
    Column(
        modifier = modifier.panel().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        PanelTitle("Totals")
        // weight(1f) gives the scroll area all height under the title; with the 0 dp spacing, the
        // dividers between rows do the separating.
        ScrollFade(Modifier.fillMaxWidth().weight(1f), 0.dp) {
            TotalsRowsContent(rows)
        }
    }
}

// Builds the totals rows, skipping absent ones and keeping at most eight.
private fun totalRows(report: StatsReport): List<TotalRow> {
    // Missing keys in totals count as zero, and countRow drops them.
    val t = report.totals
    // Order here is the display order, and take(8) keeps the first eight non-null rows; example:
    // when all ten are present, Animals bred and Players killed are cut.
    return listOfNotNull(
        countRow("Blocks mined", report.blocksMined, report.topMined?.let { "Mostly $it" }),
        countRow("Mobs killed", t[VanillaStat.MobKills] ?: 0, report.topKilled?.let { "Mostly $it" }),
        statRow(t, "Deaths", VanillaStat.Deaths),
        t[VanillaStat.WalkedCm]?.takeIf { it > 0 }?.let { TotalRow("Distance walked", formatDistance(it)) },
        countRow("Items crafted", report.itemsCrafted),
        statRow(t, "Jumps", VanillaStat.Jumps),
        statRow(t, "Fish caught", VanillaStat.FishCaught),
        statRow(t, "Villager trades", VanillaStat.VillagerTrades),
        statRow(t, "Animals bred", VanillaStat.AnimalsBred),
        statRow(t, "Players killed", VanillaStat.PlayerKills),
    ).take(8)
}

@Composable
private fun TotalLine(row: TotalRow) {
    // A fixed 44 dp height keeps rows even whether or not the detail line is shown.
    Row(
        Modifier.fillMaxWidth().height(44.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(1.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                row.label,
                style = OneConfigTheme.current.typography.body,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
            )
            // Only rows with a detail, such as the Mostly line under blocks mined, get the second
            // text line.
            row.detail?.let { detail ->
                Text(
                    detail,
                    color = OneConfigTheme.current.mutedText,
                    style = OneConfigTheme.current.typography.small,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                )
            }
        }
        // The value sits outside the weighted column, so it keeps its full width and the label
        // side truncates first.
        Text(
            row.value,
            style = OneConfigTheme.current.typography.body.copy(fontSize = 17.sp, fontWeight = FontWeight.SemiBold),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
        )
    }
}

// Zero counts give no row, so they are left out of the totals.
private fun countRow(label: String, value: Long, detail: String? = null): TotalRow? =
    if (value > 0L) TotalRow(label, formatCount(value), detail) else null

/**
 * A stat missing from the map is treated as 0, so it yields no row.
 */
private fun statRow(totals: Map<VanillaStat, Long>, label: String, stat: VanillaStat): TotalRow? =
    countRow(label, totals[stat] ?: 0L)

@Composable
private fun RowScope.PanelHeaderContent(onBack: () -> Unit) {
    BackButton(onBack)
}

/**
 * Sets the node description to the day label, a colon and the formatted duration, so one node
 * reads both the day and its time.
 */
private fun SemanticsPropertyReceiver.describeDay(day: DayPlay) {
    contentDescription = day.label + ": " + formatDuration(day.millis)
}

// Members used here and declared elsewhere in this file:
// PlacesSheet(lobby: LobbyShell, report: StatsReport, modifier: Modifier)
// PlaceColumn(title: String, modifier: Modifier, content: @Composable () -> Unit)
// WorldRows(lobby: LobbyShell, worlds: List<RankedPlace>)
// ServerRows(lobby: LobbyShell, servers: List<RankedPlace>)
// WorldIcon(bytes: ByteArray?, size: Dp)
// RankRow(rank: Int, name: String, millis: Long, peak: Long, icon: @Composable () -> Unit)
// ShareBar(share: Float)
// TotalsSheet(report: StatsReport, modifier: Modifier)
// TotalLine(row: TotalRow)
// IconSize: Dp

/** Worlds column of the places sheet: an empty hint or the ranked world rows. */
@Composable
private fun WorldsColumnContent(report: StatsReport, lobby: LobbyShell) {
    // The empty branch keeps WorldRows from being called with an empty list, which its first()
    // needs.
    if (report.worlds.isEmpty()) {
        EmptyState(
            "No worlds yet",
            Modifier.fillMaxSize(),
            "Play a singleplayer world and it shows up here."
        )
    } else {
        WorldRows(lobby, report.worlds)
    }
}

/** Servers column of the places sheet: an empty hint or the ranked server rows. */
@Composable
private fun ServersColumnContent(report: StatsReport, lobby: LobbyShell) {
    // The empty branch keeps ServerRows from being called with an empty list, which its first()
    // needs.
    if (report.servers.isEmpty()) {
        EmptyState(
            "No servers yet",
            Modifier.fillMaxSize(),
            "Vanilla doesn't save server time, so it's counted from now on. Join a server to start."
        )
    } else {
        ServerRows(lobby, report.servers)
    }
}

/** Top 20 worlds, named and iconed from the matching saved world when there is one. */
@Composable
private fun ColumnScope.WorldRowsContent(worlds: List<RankedPlace>, saved: List<LobbyWorld>, peak: Long) {
    // Ranks are one-based from the list order, and at most 20 rows are drawn however many places
    // are ranked.
    worlds.take(20).forEachIndexed { index, place ->
        val world = saved.firstOrNull { it.id == place.id }
        RankRow(index + 1, world?.name ?: place.name, place.millis, peak) {
            WorldIcon(world?.icon, IconSize)
        }
    }
}

/**
 * Top 20 servers. Servers no longer in the list get a remembered stand-in entry so
 * the icon still has something to draw; unnamed ones show their address unless hidden.
 */
@Composable
private fun ColumnScope.ServerRowsContent(
    servers: List<RankedPlace>,
    entries: List<ServerEntry>,
    unnamed: String,
    hideAddress: Boolean,
    peak: Long,
    revision: Int
) {
    servers.take(20).forEachIndexed { index, place ->
        val entry = entries.firstOrNull { it.data.ip.equals(place.id, ignoreCase = true) }
        // remember is keyed on the place id, so a fallback ServerData is built once per id and
        // reused across recompositions.
        val data = entry?.data ?: remember(place.id) {
            ServerData(place.name, place.id, ServerData.Type.OTHER)
        }
        // Only a place whose name equals the resolved default server name shows its address, and
        // only when the game options do not hide addresses.
        val name = if (place.name == unnamed && !hideAddress) place.id else place.name
        RankRow(index + 1, name, place.millis, peak) {
            ServerIcon(data, revision, IconSize)
        }
    }
}

@Composable
private fun ColumnScope.TotalsRowsContent(rows: List<TotalRow>) {
    // A divider goes before every row but the first, so n rows get n - 1 dividers.
    rows.forEachIndexed { index, row ->
        if (index > 0) Divider()
        TotalLine(row)
    }
}

// Value/label pairs shown under a divider; figures that are zero are left out.
@Composable
private fun SupportingFigures(report: StatsReport) {
    // Each pair is a value and its label; the list's order is the order drawn left to right.
    val figures = buildList {
        // plural picks the singular or plural label from the count, for example 1 gives session.
        if (report.sessions > 0) add(formatCount(report.sessions.toLong()) to plural(report.sessions.toLong(), "session", "sessions"))
        // These counts are the sizes of the ranked lists, so they count distinct worlds and
        // servers in the report.
        if (report.worlds.size > 0) add(formatCount(report.worlds.size.toLong()) to plural(report.worlds.size.toLong(), "world played", "worlds played"))
        if (report.servers.size > 0) add(formatCount(report.servers.size.toLong()) to plural(report.servers.size.toLong(), "server played", "servers played"))
        // The sessions > 0 check guards the division; integer division gives the average, for
        // example 3,600,000 ms over 4 sessions is 900,000 ms.
        if (report.sessions > 0) add(formatDuration(report.sessionMillis / report.sessions) to "average session")
    }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Divider()
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(30.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // When the list is empty the divider is still drawn, with an empty row under it.
            for ((value, label) in figures) {
                Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = value,
                        style = OneConfigTheme.current.typography.body.copy(
                            fontWeight = FontWeight.SemiBold,
                            fontSize = 20.sp,
                        ),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                    )
                    Text(
                        text = label,
                        color = OneConfigTheme.current.mutedText,
                        style = OneConfigTheme.current.typography.small,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                    )
                }
            }
        }
    }
}


package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import org.melmevik.oneconfig.api.ui.v1.a11y.A11yRole
import org.melmevik.oneconfig.api.ui.v1.components.ButtonStyle
import org.melmevik.oneconfig.api.ui.v1.components.MenuAction
import org.melmevik.oneconfig.api.ui.v1.components.TabItem
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.oneconfig.api.ui.v1.components.TextField
import org.melmevik.oneconfig.api.ui.v1.components.contextMenu
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.clickableWithSound
import org.melmevik.polyplus.client.gui.mutedText
import org.melmevik.polyplus.client.gui.ppShape
import org.melmevik.polyplus.client.gui.rememberSocialHover
import org.melmevik.polyplus.client.gui.socialTextPrimary
import org.melmevik.polyplus.client.gui.themedIcon

/**
 * Empty bodies: each scaffold slot composes nothing.
 */
private val scaffoldRowContent: @Composable RowScope.() -> Unit = {}

private val scaffoldTopContent: @Composable () -> Unit = {}

private val scaffoldBottomContent: @Composable () -> Unit = {}

/**
 * The header a list page shows: a panel with the back button, the page title, a search field and any page actions, followed by the optional
 * [filters] row under it.
 */
@Composable
fun PageHeader(
    title: String,
    query: String,
    onQuery: (String) -> Unit,
    searchPlaceholder: String,
    onBack: () -> Unit,
    filters: (@Composable () -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {},
) {
    Row(
        Modifier.fillMaxWidth().height(54.dp).panel(16.dp).padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        BackButton(onBack)
        PageTitle(title, Modifier.padding(end = 2.dp))
        // The search field takes weight 1, so it fills whatever width the back button, title and
        // actions leave.
        TextField(
            query,
            onQuery,
            Modifier.weight(1f).height(38.dp),
            searchPlaceholder,
            themedIcon("search"),
            64,
            false,
        )
        actions()
    }
    // Filters are emitted after the header panel as a sibling, not inside it, so the caller's
    // container decides where they go.
    filters?.invoke()
}

/**
 * Underline tabs: each tab is a quiet label, the active one is brighter and marked by an underline, and hovering a tab brightens its label.
 * [selected] is the chosen tab's value; [onSelect] sets it. Generic so each page describes its own tabs.
 */
@Composable
fun <T> UnderlineTabs(tabs: List<TabItem<T>>, selected: T, onSelect: (T) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // The click lambda is remembered per tab and onSelect, so each tab keeps the same handler
        // across recompositions unless one of those changes.
        tabs.forEach { tab ->
            UnderlineTab(tab.label, tab.value == selected, remember(onSelect, tab) { { onSelect(tab.value) } })
        }
    }
}

/**
 * One underline tab: the label brightens and an accent line shows along its bottom edge while selected; hovering brightens the label and adds a
 * faint wash. It animates color only and draws its underline inside the tab, so neither state shifts the row.
 */
@Composable
private fun UnderlineTab(label: String, selected: Boolean, onClick: () -> Unit) {
    val (interaction, hovered) = rememberSocialHover()
    val shape = ppShape(8.dp)
    // A hovered tab uses the same bright text as a selected one; the weight change and underline
    // are what mark the selection.
    val textColor by animateColorAsState(if (selected || hovered) socialTextPrimary else mutedText)
    // Only a hovered tab that is not selected gets the wash.
    val wash by animateColorAsState(if (hovered && !selected) socialTextPrimary.copy(alpha = TAB_HOVER_ALPHA) else Color.Transparent)
    val indicator by animateColorAsState(if (selected) OneConfigTheme.accent else Color.Transparent)
    Box(
        Modifier
            .widthIn(min = TAB_MIN_WIDTH)
            .height(TAB_HEIGHT)
            .clip(shape)
            .background(wash)
            .drawBehind {
                // The bar is drawn inside the tab's own bounds along the bottom edge. It takes no
                // layout space, so selecting a tab never changes the row's height.
                val thickness = TAB_BAR_HEIGHT.toPx()
                drawRect(indicator, Offset(0f, size.height - thickness), Size(size.width, thickness))
            }
            .hoverable(interaction)
            .clickableWithSound(label, A11yRole.Tab, selected, onClick = onClick, mapShape = shape)
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.Center,
    ) { Label(label, 15.sp, color = textColor, fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal) }
}

/**
 * The empty state a filtered list shows when nothing matches: names the selected kind and, under a query, points at the search rather than
 * implying the list is empty.
 */
@Composable
fun NoMatchState(noun: String, filterLabel: String?, query: String, modifier: Modifier) {
    // The label carries its own trailing space, so a null label gives "No servers" with no double
    // space.
    val scope = filterLabel?.let { "$it " }.orEmpty()
    // A query of only whitespace counts as no search.
    if (query.isBlank())
        EmptyState("No $scope$noun", modifier, "Pick another tab to see more $noun.")
    else
        EmptyState("No $scope$noun match that search", modifier, "Try a different name.")
}

/**
 * Builds a card's single click handler: every click runs the double-click detector for [onDouble] and then [onSelect].
 */
@Composable
fun rememberCardClick(onDouble: () -> Unit, onSelect: () -> Unit): () -> Unit {
    val double = rememberDoubleClick(onDouble)
    // The double-click detector runs before onSelect on every click, so the first click of a pair
    // also selects. The handler is keyed on both callbacks, so it is rebuilt when either changes.
    return remember(double, onSelect) { { double(); onSelect() } }
}

/**
 * The last-played featured card on the play pages: a fixed-height horizontal strip with [thumb] at the left edge, the [tag] and [name] with any
 * extra [tags], a [detail] line, the optional [trailing] content and the [actionLabel] button. Unless a [wash] is given, an accent gradient runs
 * from the left. A click selects the card, the button runs [onAction] on its own, and [menu] opens as a context menu.
 */
@Composable
fun LastPlayedStrip(
    tag: String,
    name: String,
    selected: Boolean,
    onClick: () -> Unit,
    menu: () -> List<MenuAction>,
    actionLabel: String,
    onAction: () -> Unit,
    actionEnabled: Boolean = true,
    wash: Modifier? = null,
    thumb: @Composable () -> Unit,
    tags: @Composable () -> Unit = {},
    trailing: @Composable () -> Unit = {},
    detail: @Composable () -> Unit,
) {
    val (interaction, hovered) = rememberSocialHover()
    Row(
        Modifier
            .fillMaxWidth()
            .height(StripHeight)
            .cardFrame(selected, hovered)
            .then(
                wash ?: Modifier.background(
                    Brush.horizontalGradient(listOf(OneConfigTheme.accent.copy(alpha = STRIP_WASH_ALPHA), Color.Transparent)),
                ),
            )
            .contextMenu(menu)
            .hoverable(interaction)
            .clickableWithSound("$tag, $name", selected = selected.takeIf { it }, onClick = onClick, mapShape = ppShape(16.dp))
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        thumb()
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp), horizontalAlignment = Alignment.Start) {
            // The kind tag and weight-1 title share a line, so a long name truncates instead of wrapping.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    Tag(tag, TagTone.Accent)
                    tags()
                }
                Label(name, 15.sp, Modifier.weight(1f), fontWeight = FontWeight.Medium)
            }
            detail()
        }
        trailing()
        TextButton(
            actionLabel,
            null,
            Modifier.height(38.dp),
            ButtonStyle.Primary,
            actionEnabled,
            onAction,
        )
    }
}

/**
 * One label/value line of a detail pane: a muted label on the left and its value beside it.
 */
@Composable
fun DetailRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        // The label takes all the spare width, so the value sits at the row's right edge at its
        // natural width.
        Label(label, 12.sp, Modifier.weight(1f), color = mutedText)
        Label(value, 12.sp)
    }
}

/**
 * An epoch-millis time as a friendly relative day ("today", "3 weeks ago"), or null when no time is recorded. Days compare as local calendar
 * dates.
 */
fun relativeDayText(epochMillis: Long): String? {
    // Zero or negative millis means no time was recorded, so there is no text to show.
    if (epochMillis <= 0L) return null
    val zone = ZoneId.systemDefault()
    val then = Instant.ofEpochMilli(epochMillis).atZone(zone).toLocalDate()
    // Both dates are local calendar dates in the same zone, so a time late last night already
    // counts as one day ago. A time in the future gives a negative count.
    val days = ChronoUnit.DAYS.between(then, LocalDate.now(zone))
    return when {
        // Negative counts from future timestamps also read as "today".
        days <= 0 -> "today"
        days == 1L -> "yesterday"
        days < DAYS_IN_WEEK -> "$days days ago"
        // Integer division rounds down: 20 days gives 20 / 7 = 2, "2 weeks ago", and 29 days still
        // gives "4 weeks ago".
        days < DAYS_IN_MONTH -> ago(days / DAYS_IN_WEEK, "week")
        // 45 days gives 45 / 30 = 1, "1 month ago". 364 days gives "12 months ago" because the
        // year cut point is 365.
        days < DAYS_IN_YEAR -> ago(days / DAYS_IN_MONTH, "month")
        else -> ago(days / DAYS_IN_YEAR, "year")
    }
}

/** Formats a whole-unit count as a pluralized relative phrase, for example "1 week ago" or "3 months ago". */
private fun ago(count: Long, unit: String): String = "$count $unit${if (count == 1L) "" else "s"} ago"

/** Days per week, month, and year, the cut points between the coarser relative-time units in [relativeDayText]. */
private const val DAYS_IN_WEEK = 7L

/**
 * A flat 30-day month, so month counts drift slightly from calendar months.
 */
private const val DAYS_IN_MONTH = 30L

/**
 * Leap years are ignored: 730 days gives "2 years ago".
 */
private const val DAYS_IN_YEAR = 365L

/** The height of the last-played strip. */
private val StripHeight = 60.dp

/** The alpha of the accent wash behind the last-played strip. */
private const val STRIP_WASH_ALPHA = 0.35f

/** The height of an underline tab. */
private val TAB_HEIGHT = 40.dp

/** The thickness of the underline an active tab shows, drawn inside the tab's bottom edge so switching tabs does not shift the strip's height. */
private val TAB_BAR_HEIGHT = 2.dp

/**
 * The floor for a tab's width. The underline tab sizes to its label; the floor keeps every tab at least this wide.
 */
private val TAB_MIN_WIDTH = 88.dp

/** The alpha of a tab's hover wash. */
private const val TAB_HOVER_ALPHA = 0.08f

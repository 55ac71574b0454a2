/*
 * Shared Compose building blocks for lobby pages: a header with a back button, a length-capped
 * search field and an optional filter row; underline tabs; an empty-state message for filtered
 * lists; a click handler that combines double-click detection with selection; and a full-width
 * recently-played strip card. Most drawing goes to the component library, along with frame, panel
 * and empty-state helpers used by name here. relativeDayText is separate from the UI. It turns an
 * epoch-millis stamp into a coarse calendar-day label and relies on ago for the plural ending.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.BadgeStyle
import org.melmevik.oneconfig.api.ui.v1.components.BadgeTone
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.MenuAction
import org.melmevik.oneconfig.api.ui.v1.components.TabItem
import org.melmevik.oneconfig.api.ui.v1.components.TabStyle
import org.melmevik.oneconfig.api.ui.v1.components.rememberHoverState
import org.melmevik.oneconfig.api.ui.v1.components.oneConfigClickable
import org.melmevik.oneconfig.api.ui.v1.components.Badge
import org.melmevik.oneconfig.api.ui.v1.components.KeyValueRow
import org.melmevik.oneconfig.api.ui.v1.components.contextMenu
import org.melmevik.oneconfig.api.ui.v1.components.PanelHeader
import org.melmevik.oneconfig.api.ui.v1.components.SearchField
import org.melmevik.oneconfig.api.ui.v1.components.TabRow
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit

/**
 * Page header shared across page bodies: back button, title, a search field
 * followed by [actions], and an optional [filters] row drawn below it.
 */
@Composable
internal fun PageHeader(
    title: String,
    query: String,
    onQuery: (String) -> Unit,
    searchPlaceholder: String,
    onBack: () -> Unit,
    filters: (@Composable () -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {},
) {
    // The search field takes all leftover width through weight(1f), so the actions end up at the
    // right edge. The truncating wrapper is remembered per onQuery, so the field keeps the same
    // callback across recompositions unless the caller's handler changes.
    PanelHeader(
        title,
        modifier = Modifier.height(54.dp).panel(16.dp).padding(horizontal = 12.dp),
        titleStyle = pageTitleStyle(),
        trailing = {
            // The query is capped at 64 characters.
            SearchField(
                query,
                remember(onQuery) { { onQuery(it.take(64)) } },
                Modifier.weight(1f).padding(start = 2.dp),
                searchPlaceholder,
                wantsInitialFocus = false,
                controlSize = ControlSize.Large,
            )
            actions()
        },
        leading = { BackButton(onBack) },
        spacing = 8.dp,
        divider = false,
    )
    // The filters are emitted as a sibling after PanelHeader, not inside it, so where they end up
    // depends on the layout of the caller's parent.
    filters?.invoke()
}

/** Underlined page tabs. */
@Composable
internal fun <T> UnderlineTabs(tabs: List<TabItem<T>>, selected: T, onSelect: (T) -> Unit) {
    TabRow(tabs, selected, onSelect, style = TabStyle.Underline, controlSize = ControlSize.Large, wantsInitialFocus = false)
}

/** Empty state for a filtered list; the active filter label is used as a prefix of the noun. */
@Composable
internal fun NoMatchState(noun: String, filterLabel: String?, query: String, modifier: Modifier) {
    // For example, filterLabel "Favorite" with noun "servers" gives "No Favorite servers", and a
    // null label gives "No servers".
    val mode = filterLabel?.let { "$it " } ?: ""
    // A blank query means the tab or filter alone emptied the list, so the hint points to other
    // tabs. Otherwise the search text is the cause, so the hint asks for a different name.
    if (query.isBlank()) EmptyState("No $mode$noun", modifier, "Pick another tab to see more $noun.")
    else EmptyState("No $mode$noun match that search", modifier, "Try a different name.")
}

/** Click handler that feeds the double-click detector for [onDouble] and then selects the card. */
@Composable
internal fun rememberCardClick(onDouble: () -> Unit, onSelect: () -> Unit): () -> Unit {
    val doubleClick = rememberDoubleClick(onDouble)
    // The double-click detector is fed before selection, and onSelect runs on every click,
    // including the second click of a double-click.
    return remember(doubleClick, onSelect) { { doubleClick(); onSelect() } }
}

/**
 * These are fixed approximations, not calendar lengths. For example, 45 days is 45 / 30 = 1 month,
 * and 400 days is 400 / 365 = 1 year.
 */
private const val DAYS_IN_WEEK = 7L
private const val DAYS_IN_MONTH = 30L
private const val DAYS_IN_YEAR = 365L

/**
 * This is the accent opacity at the left edge of the default gradient, which fades to transparent
 * on the right.
 */
private const val STRIP_WASH_ALPHA = 0.35f
private val StripHeight = 60.dp

/**
 * A recently-played strip: [thumb], a title row (accent tag badge, optional
 * [tags] after it, then the name) with a [detail] slot below it, followed by
 * [trailing] content and the action button. Without a [wash] an accent
 * gradient is drawn behind the strip.
 */
@Composable
internal fun LastPlayedStrip(
    tag: String, name: String, selected: Boolean,
    onClick: () -> Unit, menu: () -> List<MenuAction>,
    actionLabel: String, onAction: () -> Unit, actionEnabled: Boolean = true,
    wash: Modifier? = null,
    thumb: @Composable () -> Unit,
    tags: @Composable () -> Unit = {},
    trailing: @Composable () -> Unit = {},
    detail: @Composable () -> Unit,
) {
    // One hover state drives both the cardFrame highlight and the clickable's interaction source,
    // so the visual hover matches pointer interaction.
    val hover = rememberHoverState()
    // Padding is applied last, so the frame, wash, context menu and click area cover the full
    // strip, including the horizontal padding. selected.takeIf { it } passes true or null, never
    // false.
    Row(
        modifier = cardFrame(Modifier.fillMaxWidth().height(StripHeight), selected, hover.hovered)
            .then(
                wash ?: Modifier.background(
                    Brush.horizontalGradient(
                        listOf(
                            OneConfigTheme.accent.copy(alpha = STRIP_WASH_ALPHA),
                            Color.Transparent,
                        ),
                    ),
                ),
            )
            .contextMenu { menu() }
            .oneConfigClickable(
                contentDescription = "$tag, $name",
                onClick = onClick,
                selected = selected.takeIf { it }, shape = OneConfigTheme.shape(16.dp),
                interactionSource = hover.interactionSource,
            )
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        thumb()
        // The text column takes the width between the thumb and the trailing content. This lets a
        // long name ellipsize instead of pushing the action button off the strip.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp), horizontalAlignment = Alignment.Start) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    Badge(tag.uppercase(), tone = BadgeTone.Accent, style = BadgeStyle.Solid)
                    tags()
                }
                // With weight(1f) and a single line, the name fills whatever width the badges
                // leave and is cut with an ellipsis.
                Text(
                    name,
                    Modifier.weight(1f),
                    style = OneConfigTheme.current.typography.heading,
                    maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false,
                )
            }
            detail()
        }
        trailing()
        // actionEnabled disables only this button; the strip's click and context menu stay active.
        TextButton(actionLabel, onAction, style = ControlStyle.Primary, controlSize = ControlSize.Large, enabled = actionEnabled)
    }
}

/** Label/value detail line inside a strip. */
@Composable
internal fun DetailRow(label: String, value: String) {
    KeyValueRow(label, value)
}

/** "today" / "yesterday" / "3 days ago" for a wall-clock millis stamp; null when never set. */
internal fun relativeDayText(epochMillis: Long): String? {
    // A zero or negative stamp counts as never set.
    if (epochMillis <= 0) return null
    val zone = ZoneId.systemDefault()
    // The stamp is converted to a local date in the system zone, so "yesterday" means before the
    // last local midnight, not 24 or more hours ago.
    val then = Instant.ofEpochMilli(epochMillis).atZone(zone).toLocalDate()
    // Days are counted between calendar dates. A future stamp gives a negative count and falls
    // into "today". For example, 7 days gives 7 / 7 = 1, "1 week ago", and 20 days gives 20 / 7 =
    // 2, "2 weeks ago".
    return when (val days = then.until(LocalDate.now(zone), ChronoUnit.DAYS)) {
        in Long.MIN_VALUE..0 -> "today"
        1L -> "yesterday"
        in 2L until DAYS_IN_WEEK -> "$days days ago"
        in DAYS_IN_WEEK until DAYS_IN_MONTH -> ago(days / DAYS_IN_WEEK, "week")
        in DAYS_IN_MONTH until DAYS_IN_YEAR -> ago(days / DAYS_IN_MONTH, "month")
        else -> ago(days / DAYS_IN_YEAR, "year")
    }
}

/**
 * The "s" is dropped only when count is exactly 1, so 1 gives "1 month ago" and 3 gives "3 months
 * ago".
 */
private fun ago(count: Long, unit: String) = "$count $unit${if (count == 1L) "" else "s"} ago"

private const val MAX_QUERY = 64

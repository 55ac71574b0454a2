package org.melmevik.polyplus.client.gui.replays

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.melmevik.oneconfig.api.ui.v1.components.BadgeStyle
import org.melmevik.oneconfig.api.ui.v1.components.Badge
import org.melmevik.oneconfig.api.ui.v1.components.ControlDefaults
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.MenuAction
import org.melmevik.oneconfig.api.ui.v1.components.contextMenu
import org.melmevik.oneconfig.api.ui.v1.components.selectableCard
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.ThemedIcon
import org.melmevik.polyplus.client.gui.cardSurface
import org.melmevik.polyplus.client.gui.socialBorderColor
import org.melmevik.polyplus.client.gui.socialDangerText
import org.melmevik.polyplus.client.gui.lobbyshell.panel
import org.melmevik.polyplus.client.gui.lobbyshell.DangerTag
import org.melmevik.polyplus.client.gui.lobbyshell.EmptyState
import org.melmevik.polyplus.client.gui.lobbyshell.PanelTitle
import org.melmevik.polyplus.client.gui.lobbyshell.DetailRow
import org.melmevik.polyplus.client.gui.lobbyshell.LastPlayedStrip
import org.melmevik.polyplus.client.gui.lobbyshell.rememberCardClick
import org.melmevik.polyplus.compat.replay.ReplayEntry

/** Icon used for "Watch" actions and the replay placeholder glyph. */
const val VIDEO_ICON: String = "assets/polyplus/mainmenu/video-recorder.svg"

/** Icon on the "Show in folder" action. */
const val FOLDER_ICON: String = "assets/polyplus/mainmenu/link-external-01.svg"

/**
 * The context-menu items for a replay: Watch, Show in folder, plus "Open <provider>" when more than
 * one provider is registered.
 */
fun replayMenuItems(entry: ReplayEntry, onWatch: (ReplayEntry) -> Unit): List<MenuAction> = listOfNotNull(
    MenuAction("Watch", VIDEO_ICON, enabled = entry.playable) { onWatch(entry) },
    MenuAction("Show in folder", FOLDER_ICON) { openFolderSafely(entry.provider) },
    if (ReplayLibrary.providers.size > 1) MenuAction("Open ${entry.provider.name}", VIDEO_ICON) {
        openBrowserSafely(entry.provider)
    } else null,
)

/**
 * A framed thumbnail of the replay's icon, or the video-recorder glyph when it has none.
 * Larger thumbs get rounder corners.
 */
@Composable
fun ReplayThumb(entry: ReplayEntry, width: Dp, height: Dp) {
    // Corners are 12dp once the smaller side exceeds 48dp, else 8dp. The 71×40 strip thumb gets
    // 8dp; the 284×160 panel thumb gets 12dp.
    val shape = OneConfigTheme.shape(if (minOf(width, height) > 48.dp) 12.dp else 8.dp)
    val icon = rememberReplayIcon(entry)
    // Clipping comes before the background, so the fill and a cropped image get the rounded
    // corners; the border reuses the same shape.
    Box(
        Modifier
            .size(width, height)
            .clip(shape)
            .background(OneConfigTheme.current.componentBackground)
            .border(1.dp, socialBorderColor, shape),
        contentAlignment = Alignment.Center,
    ) {
        if (icon != null) {
            // Crop fills the whole frame and trims the overflow, so the thumb keeps its given size
            // whatever the image's aspect.
            Image(icon, contentDescription = null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop, filterQuality = FilterQuality.Medium)
        } else {
            // The glyph scales with the smaller side: a 71×40 thumb gives 40 × 0.42 = 16.8dp.
            ThemedIcon(VIDEO_ICON, OneConfigTheme.current.mutedText, minOf(width, height) * PLACEHOLDER_SCALE)
        }
    }
}

/** Single click selects; double click watches, but only when the replay can be played. */
@Composable
private fun rememberReplayClick(
    entry: ReplayEntry,
    onSelect: (ReplayEntry) -> Unit,
    onWatch: (ReplayEntry) -> Unit,
): () -> Unit = rememberCardClick(
    remember(entry, onWatch) { { if (entry.playable) onWatch(entry) } },
    remember(onSelect, entry) { { onSelect(entry) } },
)

/** Full-width banner showing the replay's icon cropped, or the muted glyph on an accent wash. */
@Composable
private fun ReplayBanner(entry: ReplayEntry) {
    val icon = rememberReplayIcon(entry)
    Box(
        Modifier
            .fillMaxWidth()
            .height(BANNER_HEIGHT)
            .background(OneConfigTheme.accent.copy(alpha = BANNER_FALLBACK_ALPHA)),
        contentAlignment = Alignment.Center,
    ) {
        if (icon != null) {
            Image(icon, contentDescription = null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop, filterQuality = FilterQuality.Medium)
        } else {
            // The banner glyph is 104 × 0.42 ≈ 43.7dp.
            ThemedIcon("assets/polyplus/mainmenu/video-recorder.svg", OneConfigTheme.current.mutedText, BANNER_HEIGHT * PLACEHOLDER_SCALE)
        }
    }
}

/**
 * A replay as a tile: a banner along the top, then the title, the world as a subtitle, the meta line
 * and a "Watch" button pinned to the bottom. The tag row overlays the top-left corner and the length
 * badge sits at the right edge near the banner's bottom. Right-clicking opens [replayMenuItems].
 */
@Composable
fun ReplayCard(
    entry: ReplayEntry,
    selected: Boolean,
    onSelect: (ReplayEntry) -> Unit,
    onWatch: (ReplayEntry) -> Unit,
    modifier: Modifier,
) {
    val shape = OneConfigTheme.shape(16.dp)
    val click = rememberReplayClick(entry, onSelect, onWatch)
    // The remembered value is a lambda that calls replayMenuItems each time it runs, so the
    // provider count is read then rather than fixed when remembered.
    val menuItems = remember(entry, onWatch) { { replayMenuItems(entry, onWatch) } }
    // Clipping first keeps the surface and the border inside the 16dp rounded shape.
    Box(
        modifier = modifier
            .clip(shape)
            .background(cardSurface)
            .border(1.dp, socialBorderColor, shape)
            .contextMenu(items = menuItems)
            .selectableCard(
                selected = selected,
                onClick = click,
                label = entry.name,
                shape = shape,
                preset = ControlDefaults.media,
            ),
    ) {
        Column(Modifier.fillMaxSize()) {
            ReplayBanner(entry)
            // Fills the remaining height so the Watch button sits at the bottom.
            Column(Modifier.fillMaxWidth().weight(1f).padding(12.dp), verticalArrangement = Arrangement.SpaceBetween) {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The title stays on one line and ends in an ellipsis, so long names never
                    // push the Watch button down.
                    Text(entry.name, maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false, style = OneConfigTheme.current.typography.body.copy(fontSize = 16.sp, fontWeight = FontWeight.Medium))
                    // World name, as a quiet subtitle under the title.
                    entry.world?.takeIf { it.isNotBlank() }?.let {
                        Text(it, maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false, color = OneConfigTheme.current.mutedText, style = OneConfigTheme.current.typography.small)
                    }
                    // Meta line: date · size.
                    Text(metaText(entry), maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false, color = OneConfigTheme.current.mutedText, style = OneConfigTheme.current.typography.small)
                }
                // Disabled when the replay can't be played; the click handler itself does not
                // check.
                TextButton("Watch", onClick = remember(onWatch, entry) { { onWatch(entry) } }, style = ControlStyle.Primary, size = ControlSize.Large, enabled = entry.playable)
            }
        }
        // Drawn after the content column, so the Box stacks the tags over the banner's top-left
        // corner.
        ReplayTags(entry, Modifier.padding(10.dp))
        // The top padding is 104dp − 28dp = 76dp, so the length badge sits inside the lower part
        // of the banner at the right edge, not below it.
        entry.lengthText?.let { length ->
            Box(Modifier.align(Alignment.TopEnd).padding(top = BANNER_HEIGHT - 28.dp, end = 10.dp), contentAlignment = Alignment.TopStart) {
                Badge(length.uppercase(), compact = true, style = BadgeStyle.Hairline)
            }
        }
    }
}

/**
 * "Latest replay" as a slim [LastPlayedStrip]: a small thumbnail, the tags, and a detail line
 * (world · length · date · size, or the problem in red when the replay can't be played).
 */
@Composable
fun LatestReplayStrip(
    entry: ReplayEntry,
    selected: Boolean,
    onSelect: (ReplayEntry) -> Unit,
    onWatch: (ReplayEntry) -> Unit,
) {
    val click = rememberReplayClick(entry, onSelect, onWatch)
    // Same lazy menu list as on the card, so the optional "Open" item follows the current provider
    // count.
    val menuItems = remember(entry, onWatch) { { replayMenuItems(entry, onWatch) } }
    val watch = remember(onWatch, entry) { { onWatch(entry) } }
    LastPlayedStrip(
        tag = "Latest replay",
        name = entry.name,
        selected = selected,
        onClick = click,
        menu = menuItems,
        actionLabel = "Watch",
        onAction = watch,
        actionEnabled = entry.playable,
        thumb = { ReplayThumb(entry, STRIP_THUMB_WIDTH, STRIP_THUMB_HEIGHT) },
        tags = { ReplayTagItems(entry) },
        detail = {
            val detail = listOfNotNull(entry.world?.takeIf { it.isNotBlank() }, entry.lengthText, entry.dateText, entry.sizeText).joinToString(" · ")
            if (entry.playable) {
                // The detail line drops a null or blank world and a null length, so no empty
                // segment or doubled " · " appears.
                Text(detail, maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false, color = OneConfigTheme.current.mutedText, style = OneConfigTheme.current.typography.small)
            } else {
                // An unplayable replay shows its problem in place of the details, not alongside
                // them.
                Text(entry.problem, maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false, color = socialDangerText, style = OneConfigTheme.current.typography.small)
            }
        },
    )
}

/**
 * Side panel for the selected replay: a large thumbnail, title and world, the detail rows, the
 * problem text when there is one, and the Watch / folder / provider buttons at the bottom.
 */
@Composable
fun ReplayDetailsPanel(entry: ReplayEntry?, onWatch: (ReplayEntry) -> Unit, modifier: Modifier) {
    Column(modifier.panel().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // With no entry the panel frame still renders, holding only the empty state; the early
        // return skips every entry field.
        if (entry == null) {
            EmptyState("No replay selected", Modifier.fillMaxSize(), "Select a replay to see its details.")
            return@Column
        }
        // ×4 keeps the strip's 71:40 ratio at 284×160.
        ReplayThumb(entry, STRIP_THUMB_WIDTH * 4, STRIP_THUMB_HEIGHT * 4)
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            PanelTitle(entry.name)
            entry.world?.takeIf { it.isNotBlank() }?.let {
                Text(it, maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false, color = OneConfigTheme.current.mutedText, style = OneConfigTheme.current.typography.small)
            }
        }
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Only the length row is optional; the other rows always render.
            entry.lengthText?.let { DetailRow("Length", it) }
            DetailRow("Recorded", entry.fullDateText)
            DetailRow("Size", entry.sizeText)
            DetailRow("Recorded with", entry.provider.name)
        }
        // Uses the same conditions as the danger tags, so the text appears exactly when a "CAN'T
        // OPEN" or "MAY NOT LOAD" tag is shown.
        if (!entry.playable || !entry.warning.isNullOrBlank()) {
            Text(entry.problem, maxLines = 4, overflow = TextOverflow.Ellipsis, color = socialDangerText, style = OneConfigTheme.current.typography.small)
        }
        // Takes the leftover height so the buttons stay at the bottom of the panel.
        Spacer(Modifier.weight(1f))
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton("Watch", VIDEO_ICON, remember(onWatch, entry) { { onWatch(entry) } }, Modifier.fillMaxWidth(), ControlStyle.Primary, ControlSize.Large, entry.playable)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton("Show in folder", FOLDER_ICON, remember(entry) { { openFolderSafely(entry.provider) } }, Modifier.weight(1f), ControlStyle.Secondary, ControlSize.Large)
                // The panel always shows this button, while the context menu adds "Open" only with
                // more than one provider.
                TextButton("Open ${entry.provider.name}", VIDEO_ICON, remember(entry) { { openBrowserSafely(entry.provider) } }, Modifier.weight(1f), ControlStyle.Secondary, ControlSize.Large)
            }
        }
    }
}

/** The replay's tags laid out in a row. */
@Composable
private fun ReplayTags(entry: ReplayEntry, modifier: Modifier = Modifier) {
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(6.dp)) { ReplayTagItems(entry) }
}

/**
 * The provider badge (only when more than one provider is registered), then a danger tag:
 * "CAN'T OPEN" for an unplayable replay, or "MAY NOT LOAD" when it carries a warning.
 */
@Composable
private fun ReplayTagItems(entry: ReplayEntry) {
    // With a single provider no badge is drawn.
    if (ReplayLibrary.providers.size > 1) Badge(entry.provider.name.uppercase(), compact = true, style = BadgeStyle.Hairline)
    // Unplayable takes precedence, so at most one danger tag is shown even when a warning is also
    // set.
    if (!entry.playable) {
        DangerTag("CAN'T OPEN")
    } else if (!entry.warning.isNullOrBlank()) {
        DangerTag("MAY NOT LOAD")
    }
}

/** The metadata line: date · size. */
private fun metaText(entry: ReplayEntry): String = listOf(entry.dateText, entry.sizeText).joinToString(" · ")

/** Size of the thumbnail in the [LastPlayedStrip]. */
private val STRIP_THUMB_WIDTH: Dp = 71.dp
private val STRIP_THUMB_HEIGHT: Dp = 40.dp

/** Height of the banner along the top of a [ReplayCard]. */
private val BANNER_HEIGHT: Dp = 104.dp

/** Size of the placeholder glyph relative to the space it sits in. */
private const val PLACEHOLDER_SCALE: Float = 0.42f

/** Alpha of the accent wash behind the banner. */
private const val BANNER_FALLBACK_ALPHA: Float = 0.22f

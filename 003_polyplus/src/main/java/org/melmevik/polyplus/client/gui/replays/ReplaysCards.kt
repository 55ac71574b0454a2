package org.melmevik.polyplus.client.gui.replays

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.hoverable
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
import org.melmevik.oneconfig.api.ui.v1.components.ButtonStyle
import org.melmevik.oneconfig.api.ui.v1.components.MenuAction
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.oneconfig.api.ui.v1.components.contextMenu
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.clickableWithSound
import org.melmevik.polyplus.client.gui.mutedText
import org.melmevik.polyplus.client.gui.ppShape
import org.melmevik.polyplus.client.gui.rememberSocialHover
import org.melmevik.polyplus.client.gui.socialBorderColor
import org.melmevik.polyplus.client.gui.socialDangerText
import org.melmevik.polyplus.client.gui.SocialText
import org.melmevik.polyplus.client.gui.ThemedIcon
import org.melmevik.polyplus.client.gui.themedIcon
import org.melmevik.polyplus.client.gui.lobbyshell.DetailRow
import org.melmevik.polyplus.client.gui.lobbyshell.EmptyState
import org.melmevik.polyplus.client.gui.lobbyshell.LastPlayedStrip
import org.melmevik.polyplus.client.gui.lobbyshell.Label
import org.melmevik.polyplus.client.gui.lobbyshell.PanelTitle
import org.melmevik.polyplus.client.gui.lobbyshell.Tag
import org.melmevik.polyplus.client.gui.lobbyshell.TagTone
import org.melmevik.polyplus.client.gui.lobbyshell.cardFrame
import org.melmevik.polyplus.client.gui.lobbyshell.panel
import org.melmevik.polyplus.client.gui.lobbyshell.rememberCardClick
import org.melmevik.polyplus.compat.replay.ReplayEntry

private val BannerHeight = 104.dp
val BUTTON_HEIGHT = 38.dp
private val StripThumbWidth = 71.dp
private val StripThumbHeight = 40.dp
/**
 * The accent tint sits under the banner. A cropped preview fills the box, so the tint mainly shows
 * behind the placeholder glyph.
 */
private const val BANNER_FALLBACK_ALPHA = 0.22f

private const val PLACEHOLDER_SCALE = 0.42f

const val VIDEO_ICON = "assets/polyplus/mainmenu/video-recorder.svg"
const val FOLDER_ICON = "assets/polyplus/mainmenu/link-external-01.svg"

/** The actions offered for a replay; the provider's own entry only shows when several
 *  providers are installed. */
internal fun replayMenuItems(entry: ReplayEntry, onWatch: (ReplayEntry) -> Unit): List<MenuAction> = listOfNotNull(
    MenuAction(
        "Watch", VIDEO_ICON, playable = entry.playable,
        onClick = { onWatch(entry) },
    ),
    MenuAction("Show in folder", FOLDER_ICON, onClick = { openFolderSafely(entry.provider) }),
    MenuAction(
        "Open ${entry.provider.name}", VIDEO_ICON,
        onClick = { openBrowserSafely(entry.provider) },
    ).takeIf { ReplayLibrary.providers.size > 1 },
)

/** The recording's own preview image when there is one, else a muted video glyph on the
 *  surface. */
@Composable
internal fun ReplayThumb(entry: ReplayEntry, width: Dp, height: Dp) {
    // The smaller side decides the corner radius. For example, the 71 by 40 strip thumb gets 8 dp,
    // and the 284 by 160 details thumb gets 12 dp.
    val radius = if (minOf(width, height) > 48.dp) 12.dp else 8.dp
    val shape = ppShape(radius)
    val preview = rememberReplayIcon(entry)
    Box(
        modifier = Modifier
            .size(width, height)
            .clip(shape)
            .background(OneConfigTheme.current.componentBackground)
            .border(1.dp, socialBorderColor, shape),
        contentAlignment = Alignment.Center,
    ) {
        if (preview != null) {
            Image(
                bitmap = preview,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
                filterQuality = FilterQuality.Medium,
            )
        } else {
            // The glyph scales with the smaller side: 40 dp gives 16.8 dp, and 160 dp gives 67.2
            // dp.
            ThemedIcon(VIDEO_ICON, mutedText, minOf(width, height) * PLACEHOLDER_SCALE)
        }
    }
}

/** A single click selects; a double click watches when the recording is playable. */
@Composable
private fun rememberReplayClick(
    entry: ReplayEntry,
    onSelect: (ReplayEntry) -> Unit,
    onWatch: (ReplayEntry) -> Unit,
): () -> Unit = rememberCardClick(onDouble = { if (entry.playable) onWatch(entry) }) { onSelect(entry) }

/** The preview slot above the text: the recording's own image when available, else a muted
 *  glyph on a faint accent fill. */
@Composable
private fun ReplayBanner(entry: ReplayEntry) {
    val preview = rememberReplayIcon(entry)
    Box(
        Modifier.fillMaxWidth().height(BannerHeight).background(OneConfigTheme.accent.copy(alpha = BANNER_FALLBACK_ALPHA)),
        contentAlignment = Alignment.Center,
    ) {
        if (preview != null) {
            Image(
                bitmap = preview,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
                filterQuality = FilterQuality.Medium,
            )
        } else {
            // With the 104 dp banner, the placeholder glyph is about 43.7 dp.
            ThemedIcon(VIDEO_ICON, mutedText, BannerHeight * PLACEHOLDER_SCALE)
        }
    }
}

/** The provider tag only shows when the library mixes providers. A recording that can't play
 *  is tagged "Can't open"; one that only carries a `warning` reads as "May not load". */
@Composable
private fun ReplayTagItems(entry: ReplayEntry) {
    // With a single provider every entry would carry the same name, so the tag is left out.
    if (ReplayLibrary.providers.size > 1) Tag(entry.provider.name)
    // The else-if keeps the two danger tags exclusive: an unplayable entry shows only "Can't
    // open", even when it also carries a warning.
    if (!entry.playable) Tag("Can't open", TagTone.Danger)
    else if (!entry.warning.isNullOrBlank()) Tag("May not load", TagTone.Danger)
}

@Composable
private fun ReplayTags(entry: ReplayEntry, modifier: Modifier = Modifier) {
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(6.dp)) { ReplayTagItems(entry) }
}

/**
 * Date and size are joined with " · ", the same separator as the strip's subtitle.
 */
private fun ReplayEntry.metaText(): String = listOf(getDateText(this), getSizeText(this)).joinToString(" · ")

/**
 * Grid card: an image banner up top, then the name, the muted world and date/size, with the
 * Primary `Watch` action at the foot of the card. The duration rides as a compact tag on the
 * banner.
 */
@Composable
fun ReplayCard(
    entry: ReplayEntry,
    selected: Boolean,
    onSelect: (ReplayEntry) -> Unit,
    onWatch: (ReplayEntry) -> Unit,
    modifier: Modifier,
) {
    // The same interaction source feeds both cardFrame and hoverable, so the frame's hover look
    // follows the pointer.
    val (interaction, hovered) = rememberSocialHover()
    // `selected.takeIf { it }` passes null rather than false when unselected. The menu, hover and
    // click modifiers wrap the frame, so all three cover the whole card, banner included.
    Box(
        cardFrame(modifier, selected, hovered).contextMenu { replayMenuItems(entry, onWatch) }.hoverable(interaction)
            .clickableWithSound(entry.name, selected = selected.takeIf { it }, shape = ppShape(16.dp), onClick = rememberReplayClick(entry, onSelect, onWatch)),
    ) {
        Column(Modifier.fillMaxSize()) {
            ReplayBanner(entry)
            // The weight gives the text block all the height under the banner. SpaceBetween then
            // pins the Watch button to the card's foot, whatever the text length.
            Column(Modifier.fillMaxWidth().weight(1f).padding(12.dp), verticalArrangement = Arrangement.SpaceBetween) {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Label(entry.name, 16.sp, fontWeight = FontWeight.Medium)
                    // A null or blank world is skipped, so no empty muted line takes up space.
                    entry.world?.takeIf { it.isNotBlank() }?.let { Label(it, 12.sp, color = mutedText) }
                    Label(entry.metaText(), 12.sp, color = mutedText)
                }
                TextButton(
                    "Watch", icon = null, modifier = Modifier.height(BUTTON_HEIGHT), style = ButtonStyle.Primary, enabled = entry.playable,
                    onClick = { onWatch(entry) },
                )
            }
        }
        // Drawn after the content column, so the tags sit over the banner's top-left corner rather
        // than being covered by the image.
        ReplayTags(entry, Modifier.padding(10.dp))
        // Duration sits at the banner's bottom edge, on the right.
        getLengthText(entry)?.let { length ->
            Box(Modifier.align(Alignment.TopEnd).padding(top = BannerHeight - 28.dp, end = 10.dp)) { Tag(length) }
        }
    }
}

/**
 * Featured most-recent recording, drawn with the shared [LastPlayedStrip] shell: a small still
 * on the left, the name, the tags, a muted detail row (or the problem, in danger, when the
 * recording can't play) and a single Primary `Watch` action. A single click selects and a
 * double click watches, the same pair as [ReplayCard].
 */
@Composable
fun LatestReplayStrip(
    entry: ReplayEntry,
    selected: Boolean,
    onSelect: (ReplayEntry) -> Unit,
    onWatch: (ReplayEntry) -> Unit,
) {
    // Click handling is shared with ReplayCard through rememberReplayClick, so the strip and the
    // grid react the same way to single and double clicks.
    LastPlayedStrip(
        sectionTitle = "Latest replay",
        name = entry.name,
        selected = selected,
        onCardClick = rememberReplayClick(entry, onSelect, onWatch),
        menuItems = { replayMenuItems(entry, onWatch) },
        ctaText = "Watch",
        onCta = { onWatch(entry) },
        ctaEnabled = entry.playable,
        thumb = { ReplayThumb(entry, StripThumbWidth, StripThumbHeight) },
        tags = { ReplayTagItems(entry) },
        subtitle = {
            // World + length + date + size. A recording that can't play swaps them for the
            // reason, in danger, so the disabled action has an answer on the same row.
            val info = listOfNotNull(
                entry.world?.takeIf { it.isNotBlank() },
                getLengthText(entry), getDateText(entry), getSizeText(entry),
            ).joinToString(" · ")
            if (entry.playable) Label(info, 12.sp, color = mutedText)
            else Label(getProblem(entry), 12.sp, color = socialDangerText)
        },
    )
}

/** Details and actions for the selected replay; an empty state when nothing is selected. */
@Composable
fun ReplayDetailsPanel(entry: ReplayEntry?, onWatch: (ReplayEntry) -> Unit, modifier: Modifier) {
    // Four times the strip still keeps its 71:40 ratio: 284 by 160 dp, so ReplayThumb picks the 12
    // dp radius and a 67.2 dp placeholder glyph.
    val placeholderW = StripThumbWidth * 4
    val placeholderH = StripThumbHeight * 4
    Column(panel(modifier).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        if (entry == null) {
            EmptyState("No replay selected", Modifier.fillMaxSize(), "Select a replay to see its details.")
            // Leaves the column early, so the empty state is the only child and none of the detail
            // rows or buttons are composed.
            return@Column
        }
        ReplayThumb(entry, placeholderW, placeholderH)
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            PanelTitle(entry.name)
            entry.world?.takeIf { it.isNotBlank() }?.let { Label(it, 12.sp, color = mutedText) }
        }
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Length is optional; the row is dropped when getLengthText returns null, unlike
            // Recorded and Size, which always show.
            getLengthText(entry)?.let { DetailRow("Length", it) }
            DetailRow("Recorded", getFullDateText(entry))
            DetailRow("Size", getSizeText(entry))
            DetailRow("Recorded with", entry.provider.name)
        }
        // Same test as the tags. A playable entry with a non-blank warning still shows its problem
        // text here, while its Watch button stays enabled.
        if (!entry.playable || !entry.warning.isNullOrBlank()) {
            SocialText(getProblem(entry), fontSize = 12.sp, color = socialDangerText, maxLines = 4, overflow = TextOverflow.Ellipsis)
        }
        // Pushes the action buttons to the bottom of the panel, below however many detail rows are
        // present.
        Spacer(Modifier.weight(1f))
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton("Watch", icon = themedIcon(VIDEO_ICON), modifier = Modifier.fillMaxWidth().height(BUTTON_HEIGHT), style = ButtonStyle.Primary, enabled = entry.playable, onClick = { onWatch(entry) })
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Folder and provider actions stay enabled for unplayable entries, so a broken
                // recording can still be found on disk.
                TextButton("Show in folder", icon = themedIcon(FOLDER_ICON), modifier = Modifier.weight(1f).height(BUTTON_HEIGHT), style = ButtonStyle.Secondary, enabled = true, onClick = { openFolderSafely(entry.provider) })
                TextButton("Open ${entry.provider.name}", icon = themedIcon(VIDEO_ICON), modifier = Modifier.weight(1f).height(BUTTON_HEIGHT), style = ButtonStyle.Secondary, enabled = true, onClick = { openBrowserSafely(entry.provider) })
            }
        }
    }
}

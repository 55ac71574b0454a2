/*
 * Renders the singleplayer world list's grid cards, a last-played strip and a details panel, all
 * read from one SingleplayerState. Each view draws selection by comparing state.selected with its
 * own world. Clicks on a card or the strip go through rememberWorldClick, which either plays the
 * world or records its id and calls state.onSelect. The same actions appear in three places: the
 * card's right-click menu, the strip's menu and the panel's buttons. Each of them calls
 * state.flows or hands the world id to the caller's onHost. Icons come from state.icons keyed by
 * world id, and the views draw themed fallbacks when an entry is absent.
 */
package org.melmevik.polyplus.client.gui.singleplayer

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
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import net.minecraft.class_2561

import org.melmevik.oneconfig.api.platform.v1.Platform
import org.melmevik.oneconfig.api.ui.v1.components.ButtonStyle
import org.melmevik.oneconfig.api.ui.v1.components.MenuAction
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.oneconfig.api.ui.v1.components.TooltipBox
import org.melmevik.oneconfig.api.ui.v1.components.TooltipPlacement
import org.melmevik.oneconfig.api.ui.v1.components.contextMenu
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.SocialText
import org.melmevik.polyplus.client.gui.ThemedIcon
import org.melmevik.polyplus.client.gui.clickableWithSound
import org.melmevik.polyplus.client.gui.mutedText
import org.melmevik.polyplus.client.gui.ppShape
import org.melmevik.polyplus.client.gui.rememberSocialHover
import org.melmevik.polyplus.client.gui.socialBorderColor
import org.melmevik.polyplus.client.gui.socialDangerText
import org.melmevik.polyplus.client.gui.socialTextPrimary
import org.melmevik.polyplus.client.gui.themedIcon
import org.melmevik.polyplus.client.gui.lobbyshell.DetailRow
import org.melmevik.polyplus.client.gui.lobbyshell.EmptyState
import org.melmevik.polyplus.client.gui.lobbyshell.Label
import org.melmevik.polyplus.client.gui.lobbyshell.LastPlayedStrip
import org.melmevik.polyplus.client.gui.lobbyshell.PanelTitle
import org.melmevik.polyplus.client.gui.lobbyshell.Tag
import org.melmevik.polyplus.client.gui.lobbyshell.TagTone
import org.melmevik.polyplus.client.gui.lobbyshell.cardFrame
import org.melmevik.polyplus.client.gui.lobbyshell.hostWorldAllowed
import org.melmevik.polyplus.client.gui.lobbyshell.panel
import org.melmevik.polyplus.client.gui.lobbyshell.rememberCardClick

/** Alpha for the world banner's fallback fill (no custom icon). */
private const val BANNER_FALLBACK_ALPHA = 0.22f

/** Max width of the hover tooltip box on the action buttons. */
private const val TOOLTIP_WIDTH = 240

/** Normal primary + secondary buttons keep this height across singleplayer. */
val BUTTON_HEIGHT = 38.dp

/**
 * Maps a status tone to its text color. Warning shares the primary text color, so only Danger gets
 * a distinct hue.
 */
private val WorldTone.color: Color
    @Composable
    get() =
        when (this) {
            WorldTone.Neutral -> mutedText
            WorldTone.Warning -> socialTextPrimary
            WorldTone.Danger -> socialDangerText
        }

/** Single click selects the world, double click plays it. */
@Composable
private fun rememberWorldClick(
    state: SingleplayerState,
    world: SingleplayerWorld,
): () -> Unit =
    rememberCardClick(
        { state.flows.play(world) },
        {
            // Records the id on the state first, then passes the same id to onSelect.
            state.selectedId = world.id
            state.onSelect(world.id)
        },
    )

/**
 * Fills a full-width strip with the theme accent at 22% alpha. When an icon exists, it is cropped
 * over that fill with FilterQuality.None, so small pixel icons scale up blocky instead of blurred.
 */
@Composable
private fun WorldBanner(
    icon: ImageBitmap?,
    height: Dp,
) {
    val fallback = OneConfigTheme.accent.copy(alpha = BANNER_FALLBACK_ALPHA)
    Box(
        Modifier
            .fillMaxWidth()
            .height(height)
            .background(fallback),
    ) {
        icon?.let {
            Image(
                bitmap = it,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
                filterQuality = FilterQuality.None,
            )
        }
    }
}

/**
 * Uses an 8dp corner radius for tiles above 48dp and 6dp for smaller ones: the 52dp card tile gets
 * 8dp and the 40dp strip tile gets 6dp. Without an icon, a block glyph at half the tile size is
 * centered, for example 26dp on the card.
 */
@Composable
private fun WorldTile(
    icon: ImageBitmap?,
    size: Dp,
) {
    val shape = ppShape(if (size > 48.dp) 8.dp else 6.dp)
    Box(
        Modifier
            .size(size)
            .clip(shape)
            .background(OneConfigTheme.current.componentBackground)
            .border(1.dp, socialBorderColor, shape),
        Alignment.Center,
    ) {
        if (icon != null) {
            Image(
                bitmap = icon,
                contentDescription = null,
                modifier = Modifier.size(size),
                contentScale = ContentScale.Crop,
                filterQuality = FilterQuality.None,
            )
        } else {
            ThemedIcon(
                "assets/polyplus/mainmenu/minecraft-block.svg",
                mutedText,
                size / 2,
            )
        }
    }
}

/** Max number of tags shown for a world. */
private const val CARD_TAGS = 2

/**
 * Shows at most the first two tags. Only the Danger tone maps to the danger style, while Neutral
 * and Warning both render Dark, and an empty list draws nothing. It emits straight into the
 * caller's layout, so both the card's Row and the strip's tags slot can host it.
 */
@Composable
private fun WorldTagItems(world: SingleplayerWorld) {
    for (tag in world.tags.take(CARD_TAGS)) {
        Tag(
            tag.label,
            if (tag.tone == WorldTone.Danger) TagTone.Danger else TagTone.Dark,
        )
    }
}

/**
 * Lays the tags out in a top-aligned row spaced 6dp apart. On the card it is drawn over the
 * banner's top-left corner.
 */
@Composable
private fun WorldTags(
    world: SingleplayerWorld,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        WorldTagItems(world)
    }
}

/**
 * Stacks the title, the meta text (clipped to two lines) and at most one extra line.
 */
@Composable
private fun WorldCardText(
    world: SingleplayerWorld,
    titleSize: Int = 16,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Label(world.name, titleSize.sp, weight = FontWeight.Medium)
        SocialText(world.meta, 12.sp, color = mutedText, maxLines = 2, overflow = TextOverflow.Ellipsis)
        // Copies the status into a local so the nullable value smart-casts for the call below.
        val status = world.status
        if (status != null) {
            SocialText(
                status,
                12.sp,
                color = world.statusTone.color,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        } else if (world.id != world.name) {
            // With no status, the id is shown only when it differs from the name, so a world named
            // the same as its id is not listed twice.
            Label(world.id, 12.sp, color = mutedText)
        }
    }
}

/**
 * Builds the context-menu actions in a fixed order. listOfNotNull drops Host when
 * hostWorldAllowed() is false, leaving five items instead of six. The other entries stay listed
 * even when their can* flag is false, so they appear disabled rather than hidden. Host reuses the
 * play icon and the canPlay gate, and passes only the world id.
 */
private fun worldMenuItems(
    state: SingleplayerState,
    world: SingleplayerWorld,
    onHost: (String) -> Unit,
): List<MenuAction> =
    listOfNotNull(
        MenuAction(
            world.primaryLabel,
            icon = "assets/polyplus/mainmenu/log-in-04.svg",
            enabled = world.canPlay,
            onClick = { state.flows.play(world) },
        ),
        MenuAction(
            label = "Host",
            icon = "assets/polyplus/mainmenu/log-in-04.svg",
            enabled = world.canPlay,
            onClick = { onHost(world.id) },
        ).takeIf { hostWorldAllowed() },
        MenuAction(
            label = "Edit",
            icon = "assets/polyplus/mainmenu/edit-02.svg",
            enabled = world.canEdit,
            onClick = { state.flows.edit(world) },
        ),
        MenuAction(label = "Backup", icon = "copy", enabled = world.canBackup, onClick = { state.flows.backup(world) }),
        MenuAction(label = "Recreate", icon = "refresh", enabled = world.canRecreate, onClick = { state.flows.recreate(world) }),
        MenuAction(
            label = "Delete",
            icon = "trash",
            destructive = true,
            enabled = world.canDelete,
            onClick = { state.flows.delete(world) },
        ),
    )

/**
 * Grid card. Selecting it drives the details panel; the card carries a primary
 * play button and a right-click menu with the world's actions.
 */
@Composable
fun WorldCard(
    state: SingleplayerState,
    world: SingleplayerWorld,
    onHost: (String) -> Unit,
    modifier: Modifier,
) {
    // Banner height, tile size, and how far the tile hangs below the banner.
    val banner = 104.dp
    // The banner, tile and overhang sizes together fix where the tile sits and how much top
    // padding the text needs.
    val tile = 52.dp
    val overhang = 12.dp
    // Highlights the card exactly when the details panel would show this same world.
    val selected = state.selected == world
    // Null when the world has no loaded icon, which makes both the banner and the tile fall back.
    val icon = state.icons[world.id]
    // The interaction source feeds hoverable below, and hovered drives cardFrame's hover styling.
    val (interaction, hovered) = rememberSocialHover()
    // Right-clicks open the menu and left-clicks go to rememberWorldClick. selected.takeIf { it }
    // passes true or null, never false.
    Box(
        modifier
            .cardFrame(selected, hovered)
            .contextMenu { worldMenuItems(state, world, onHost) }
            .hoverable(interaction)
            .clickableWithSound(
                world.name,
                selected = selected.takeIf { it },
                shape = ppShape(16.dp),
                onClick = rememberWorldClick(state, world),
            ),
    ) {
        // Children of the outer Box stack in declaration order. This column draws first, so the
        // tags and tile declared after it paint over the banner.
        Column(Modifier.fillMaxSize()) {
            WorldBanner(icon, banner)
            // Extra top padding leaves room for the tile overhanging the banner.
            Column(
                Modifier
                    .fillMaxWidth()
                    .weight(1F)
                    .padding(start = 12.dp, top = overhang + 8.dp, end = 12.dp, bottom = 12.dp),
                verticalArrangement = Arrangement.SpaceBetween,
            ) {
                WorldCardText(world, titleSize = 16)
                // Repeats the menu's primary action as a visible button, labelled with
                // primaryLabel and disabled when canPlay is false.
                TextButton(
                    text = world.primaryLabel,
                    icon = null,
                    modifier = Modifier.height(BUTTON_HEIGHT),
                    style = ButtonStyle.Primary,
                    enabled = world.canPlay,
                    onClick = { state.flows.play(world) },
                )
            }
        }
        WorldTags(world, Modifier.padding(10.dp))
        // The tile's top is banner − tile + overhang = 104 − 52 + 12 = 64dp, so its bottom lands
        // at 116dp, 12dp below the banner. The text column starts at 104dp with 12 + 8 = 20dp of
        // top padding, so text begins at 124dp, clear of the tile.
        Box(Modifier.offset(x = 12.dp, y = banner - tile + overhang)) {
            WorldTile(icon, tile)
        }
    }
}

/** Strip for the most recently played world; renders nothing when there is none. */
@Composable
fun LastPlayedWorldStrip(
    state: SingleplayerState,
    onHost: (String) -> Unit,
) {
    // Returns before emitting anything when the state has no last-played world.
    val world = state.lastPlayedWorld ?: return
    // Reuses the card's click handler, menu builder, tag items and tile, so the strip selects,
    // plays and offers actions the same way a grid card does.
    LastPlayedStrip(
        caption = "Last played",
        name = world.name,
        selected = state.selected == world,
        onClick = rememberWorldClick(state, world),
        menuItems = { worldMenuItems(state, world, onHost) },
        playLabel = world.primaryLabel,
        onPlay = { state.flows.play(world) },
        playEnabled = world.canPlay,
        icon = {
            WorldTile(state.icons[world.id], 40.dp)
        },
        tags = {
            WorldTagItems(world)
        },
        meta = {
            val status = world.status
            if (status != null) {
                // A status replaces the meta text instead of adding to it, so the strip always
                // shows exactly one meta line.
                Label(status, 12.sp, color = world.statusTone.color)
            } else {
                Label(world.meta, 12.sp, color = mutedText)
            }
        },
    )
}

/** Full-width secondary button with an optional hover tooltip. */
@Composable
private fun ActionButton(
    label: String,
    icon: String,
    enabled: Boolean,
    tooltip: String?,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // Places the tooltip above and centered, capped at 240dp wide. The caller's modifier goes on
    // the tooltip box, so a Row weight sizes the whole control. The inner button then just fills
    // that width at the shared 38dp height.
    TooltipBox(
        text = tooltip,
        modifier = modifier,
        placement = TooltipPlacement.AboveCenter,
        maxWidth = TOOLTIP_WIDTH.dp,
    ) {
        TextButton(
            text = label,
            icon = themedIcon(icon),
            modifier = Modifier
                .fillMaxWidth()
                .height(BUTTON_HEIGHT),
            style = ButtonStyle.Secondary,
            enabled = enabled,
            onClick = onClick,
        )
    }
}

/** Explains a disabled action when the world needs file fixing; null otherwise. */
private fun fixingTooltip(world: SingleplayerWorld, key: String): String? =
    if (world.needsFileFixing) Platform.i18n().getUnformattedText(class_2561.method_43471("selectWorld.requiresFileFixingTooltip.$key")) else null

/**
 * Shows the selected world's details and actions, or an empty-state message when nothing is
 * selected.
 */
@Composable
fun WorldDetailsPanel(
    state: SingleplayerState,
    onHost: (String) -> Unit,
    modifier: Modifier,
) {
    val world = state.selected
    Column(
        modifier
            .panel()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (world == null) {
            EmptyState("No world selected", Modifier.fillMaxSize(), "Select a world to see its details.")
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                PanelTitle(world.name)
                Label(world.id, 12.sp, color = mutedText)
            }
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Both the Game mode and Cheats rows depend on gameMode being non-empty, so a
                // world without one shows neither. Last played is listed unconditionally.
                if (world.gameMode.isNotEmpty()) DetailRow("Game mode", world.gameMode)
                DetailRow("Last played", world.lastPlayedDate)
                if (world.version.isNotEmpty()) DetailRow("Version", world.version)
                if (world.gameMode.isNotEmpty()) DetailRow("Cheats", if (world.commands) "On" else "Off")
            }
            // The status gets up to four lines here, against two on the card.
            world.status?.let { SocialText(it, 12.sp, color = world.statusTone.color, maxLines = 4, overflow = TextOverflow.Ellipsis) }
            // Push the button group to the bottom of the panel.
            Spacer(Modifier.weight(1F))
            // Full-width, equal-weight buttons; Host only when hosting is allowed.
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Host sits alone on a full-width row above the paired buttons, and only while
                // hosting is allowed.
                if (hostWorldAllowed()) {
                    ActionButton(
                        "Host",
                        "assets/polyplus/mainmenu/log-in-04.svg",
                        world.canPlay,
                        null,
                        Modifier.fillMaxWidth(),
                        onClick = { onHost(world.id) },
                    )
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each tooltip is null unless the world needs file fixing. In that case it is
                    // the localized text for the selectWorld.requiresFileFixingTooltip key with
                    // the given suffix appended. weight(1F) splits the row evenly between the two
                    // buttons.
                    ActionButton("Edit", "assets/polyplus/mainmenu/edit-02.svg", world.canEdit, fixingTooltip(world, "edit"), Modifier.weight(1F)) { state.flows.edit(world) }
                    ActionButton(
                        "Backup",
                        "copy",
                        world.canBackup,
                        fixingTooltip(world, "edit"),
                        Modifier.weight(1F),
                    ) { state.flows.backup(world) }
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    ActionButton(
                        "Recreate",
                        "refresh",
                        world.canRecreate,
                        fixingTooltip(world, "recreate"),
                        Modifier.weight(1F),
                    ) { state.flows.recreate(world) }
                    // Delete uses a bare danger-styled TextButton instead of ActionButton, so it
                    // never shows a tooltip. It still splits the row evenly with Recreate and
                    // keeps the shared height.
                    TextButton(
                        "Delete",
                        icon = themedIcon("trash"),
                        modifier = Modifier
                            .weight(1F)
                            .height(BUTTON_HEIGHT),
                        style = ButtonStyle.Danger,
                        enabled = world.canDelete,
                        onClick = { state.flows.delete(world) },
                    )
                }
            }
        }
    }
}

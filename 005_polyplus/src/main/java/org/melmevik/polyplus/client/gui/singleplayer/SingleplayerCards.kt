/*
 * Renders the singleplayer world cards and the side panel for the selected world with Compose.
 * WorldCard draws one world as a banner with an overlapping icon tile, tags, text and a play
 * button, and sends clicks, selection and context-menu actions back into SingleplayerState.
 * WorldDetailsPanel reads state.selected and shows that world's details with action buttons. The
 * card, its menu and the panel all route actions to the same state.flows calls or to onHost with
 * the world id. The card highlight and the panel both read state.selected, and a card click writes
 * the selection.
 */
package org.melmevik.polyplus.client.gui.singleplayer

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.runtime.remember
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
import org.melmevik.design.ui.components.Badge
import org.melmevik.design.ui.components.BadgeStyle
import org.melmevik.design.ui.components.BadgeTone
import org.melmevik.design.ui.components.ControlDefaults
import org.melmevik.design.ui.components.ControlSize
import org.melmevik.design.ui.components.ControlStyle
import org.melmevik.design.ui.components.MenuAction
import org.melmevik.design.ui.components.Text
import org.melmevik.design.ui.components.TextButton
import org.melmevik.design.ui.components.TooltipBox
import org.melmevik.design.ui.components.TooltipPlacement
import org.melmevik.design.ui.components.contextMenu
import org.melmevik.design.ui.components.selectableCard
import org.melmevik.design.ui.theme.PolyTheme
import org.melmevik.oneconfig.api.platform.v1.Platform
import org.melmevik.polyplus.client.gui.ThemedIcon
import org.melmevik.polyplus.client.gui.cardSurface
import org.melmevik.polyplus.client.gui.kitDangerColor
import org.melmevik.polyplus.client.gui.socialBorderColor
import org.melmevik.polyplus.client.gui.socialDangerText
import org.melmevik.polyplus.client.gui.socialTextPrimary
import org.melmevik.polyplus.client.gui.lobbyshell.DetailRow
import org.melmevik.polyplus.client.gui.lobbyshell.EmptyState
import org.melmevik.polyplus.client.gui.lobbyshell.PanelTitle
import org.melmevik.polyplus.client.gui.lobbyshell.hostWorldAllowed
import org.melmevik.polyplus.client.gui.lobbyshell.panel
import org.melmevik.polyplus.client.gui.lobbyshell.rememberCardClick

/**
 * Alpha of the accent tint behind the banner, which is all that shows when a world has no icon.
 */
private const val BANNER_FALLBACK_ALPHA = 0.22f
/**
 * Used as a dp width for the details-panel tooltips.
 */
private const val TOOLTIP_WIDTH = 240
/**
 * At most this many of a world's own tags appear on a card, so a card shows up to three badges
 * when the last-played badge is added.
 */
private const val CARD_TAGS = 2

/**
 * Maps a status tone to its text color; it is used only for the status line in WorldCardText and
 * WorldDetailsPanel.
 */
@Composable
private fun WorldTone.color(): Color = when (this) {
    WorldTone.Neutral -> PolyTheme.current.mutedText
    WorldTone.Warning -> socialTextPrimary
    WorldTone.Danger -> socialDangerText
}

/**
 * Both lambdas are keyed on state and world, so a recycled card never plays or selects a previous
 * world. Select stores the id in state before calling state.onSelect, and the pair is passed to
 * rememberCardClick, whose returned callback becomes the card's onClick.
 */
@Composable
private fun rememberWorldClick(state: SingleplayerState, world: SingleplayerWorld): () -> Unit {
    val play = remember(state, world) { { state.flows.play(world) } }
    val select = remember(state, world) {
        {
            state.selectedId = world.id
            state.onSelect(world.id)
        }
    }
    return rememberCardClick(play, select)
}

/**
 * With a null icon only the tinted background shows. Otherwise the icon is cropped to fill the
 * banner, and FilterQuality.None keeps its pixels sharp when scaled.
 */
@Composable
private fun WorldBanner(icon: ImageBitmap?, modifier: Modifier) {
    val fallback = PolyTheme.accent.copy(alpha = BANNER_FALLBACK_ALPHA)
    Box(modifier = modifier.background(fallback)) {
        if (icon != null) Image(icon, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop, filterQuality = FilterQuality.None)
    }
}

/**
 * Tiles wider than 48dp get an 8dp corner, so the 52dp card tile uses 8dp. Without an icon, a
 * block glyph at half the tile size (26dp for the card) is centered instead.
 */
@Composable
private fun WorldTile(icon: ImageBitmap?, size: Dp) {
    val shape = PolyTheme.shape(if (size > 48.dp) 8.dp else 6.dp)
    Box(
        modifier = Modifier.size(size).clip(shape).background(PolyTheme.current.componentBackground)
            .border(1.dp, socialBorderColor, shape),
        contentAlignment = Alignment.Center,
    ) {
        when {
            icon != null -> Image(icon, null, Modifier.size(size), contentScale = ContentScale.Crop, filterQuality = FilterQuality.None)
            else -> ThemedIcon("assets/polyplus/mainmenu/minecraft-block.svg", PolyTheme.current.mutedText, size = size / 2)
        }
    }
}

@Composable
private fun WorldTagItems(world: SingleplayerWorld) {
    world.tags.take(CARD_TAGS).forEach { tag ->
        Badge(
            tag.label.uppercase(),
            null,
            if (tag.tone == WorldTone.Danger) BadgeTone.Danger else BadgeTone.Neutral,
            true,
            BadgeStyle.Hairline,
        )
    }
}

/**
 * The last-played badge always comes first, ahead of the world's own tags.
 */
@Composable
private fun WorldTags(world: SingleplayerWorld, lastPlayed: Boolean, modifier: Modifier = Modifier) {
    Row(
        modifier,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        if (lastPlayed) Badge(label = "LAST PLAYED", tone = BadgeTone.Accent, style = BadgeStyle.Solid)
        WorldTagItems(world)
    }
}

/**
 * Title and meta are capped at one and two lines. The third line shows the status when there is
 * one; otherwise it shows the id only when it differs from the name, so a world whose id equals
 * its name gets no third line.
 */
@Composable
private fun WorldCardText(world: SingleplayerWorld, titleSize: Int = 16) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(world.name, style = PolyTheme.current.typography.body.copy(fontSize = titleSize.sp, fontWeight = FontWeight.Medium), maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(world.meta, color = PolyTheme.current.mutedText, style = PolyTheme.current.typography.small, maxLines = 2, overflow = TextOverflow.Ellipsis)
        val status = world.status
        when {
            status != null -> Text(status, color = world.statusTone.color(), style = PolyTheme.current.typography.small, maxLines = 2, overflow = TextOverflow.Ellipsis)
            world.id != world.name -> Text(world.id, color = PolyTheme.current.mutedText, style = PolyTheme.current.typography.small, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/**
 * Built with listOfNotNull so that Host, whose takeIf yields null when hostWorldAllowed() is
 * false, drops out instead of appearing disabled. Every entry stays listed, with enabled mirroring
 * the world's can-flags.
 */
private fun worldMenuItems(
    state: SingleplayerState,
    world: SingleplayerWorld,
    onHost: (String) -> Unit,
): List<MenuAction> = listOfNotNull(
    MenuAction(world.primaryLabel, { state.flows.play(world) }, "assets/polyplus/mainmenu/log-in-04.svg", enabled = world.canPlay),
    MenuAction("Host", { onHost(world.id) }, "assets/polyplus/mainmenu/log-in-04.svg", enabled = world.canPlay).takeIf { hostWorldAllowed() },
    MenuAction("Edit", { state.flows.edit(world) }, "assets/polyplus/mainmenu/edit-02.svg", enabled = world.canEdit),
    MenuAction("Backup", { state.flows.backup(world) }, "copy", enabled = world.canBackup),
    MenuAction("Recreate", { state.flows.recreate(world) }, "refresh", enabled = world.canRecreate),
    MenuAction("Delete", { state.flows.delete(world) }, "trash", danger = true, enabled = world.canDelete, tint = kitDangerColor),
)

/**
 * The card is a Box, so later children draw on top: the content column comes first, then the tags,
 * then the icon tile overlaying the banner edge.
 */
@Composable
fun WorldCard(
    state: SingleplayerState,
    world: SingleplayerWorld,
    onHost: (String) -> Unit,
    modifier: Modifier,
    lastPlayed: Boolean = false,
) {
    val banner = 104.dp
    val tile = 52.dp
    val overhang = 12.dp
    // May be null while no icon is loaded for this id, in which case the banner and tile fall back
    // to their placeholder styling.
    val icon = state.icons[world.id]
    val shape = PolyTheme.shape(16.dp)
    val click = rememberWorldClick(state, world)
    Box(
        modifier = modifier
            .clip(shape)
            .background(cardSurface)
            .border(1.dp, socialBorderColor, shape)
            .contextMenu(items = remember(state, world, onHost) { { worldMenuItems(state, world, onHost) } })
            .selectableCard(
                selected = state.selected == world,
                onClick = click,
                contentDescription = if (lastPlayed) "Last played, ${world.name}" else world.name,
                shape = shape,
                categoryTint = ControlDefaults.media,
            ),
    ) {
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
            WorldBanner(icon, Modifier.fillMaxWidth().height(banner))
            // Top padding is overhang + 8 = 20dp below the 104dp banner, so text starts at 124dp,
            // clear of the tile's bottom edge at 116dp. SpaceBetween pushes the play button to the
            // bottom.
            Column(
                Modifier.fillMaxWidth().weight(1f)
                    .padding(start = 12.dp, top = overhang + 8.dp, end = 12.dp, bottom = 12.dp),
                verticalArrangement = Arrangement.SpaceBetween,
            ) {
                WorldCardText(world)
                TextButton(
                    label = world.primaryLabel,
                    onClick = remember(state, world) { { state.flows.play(world) } },
                    style = ControlStyle.Primary,
                    size = ControlSize.Large,
                    enabled = world.canPlay,
                )
            }
        }
        // Placed after the content column so the badges sit over the banner's top-left corner,
        // inside a 10dp inset.
        WorldTags(world, lastPlayed, Modifier.padding(10.dp))
        // Icon tile straddles the lower edge of the banner.
        Box(Modifier.offset(12.dp, banner - tile + overhang)) { WorldTile(icon, tile) }
    }
}

/**
 * Wraps a full-width secondary button in a tooltip anchored above it; a null tooltip is passed
 * straight through to TooltipBox.
 */
@Composable
private fun ActionButton(
    label: String,
    icon: String,
    enabled: Boolean,
    tooltip: String?,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    TooltipBox(
        tooltip = tooltip,
        placement = TooltipPlacement.AboveCenter,
        width = TOOLTIP_WIDTH.dp,
        modifier = modifier,
    ) {
        TextButton(
            modifier = Modifier.fillMaxWidth(),
            label = label,
            icon = icon,
            style = ControlStyle.Secondary,
            size = ControlSize.Large,
            enabled = enabled,
            onClick = onClick,
        )
    }
}

/**
 * Returns null for worlds that need no file fixing. Otherwise it looks up the text under
 * selectWorld.requiresFileFixingTooltip plus the given key, through class_2561.method_43471 and
 * the platform's i18n.
 */
private fun fixingTooltip(world: SingleplayerWorld, key: String): String? =
    if (world.needsFileFixing) Platform.i18n().getUnformattedText(class_2561.method_43471("selectWorld.requiresFileFixingTooltip.$key")) else null

@Composable
fun WorldDetailsPanel(
    state: SingleplayerState,
    onHost: (String) -> Unit,
    modifier: Modifier,
) {
    // Read once per composition; a null selection shows the empty state in place of all details
    // and actions.
    val world = state.selected
    Column(
        modifier.panel().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (world == null) {
            EmptyState("No world selected", Modifier.fillMaxSize(), body = "Select a world to see its details.")
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                PanelTitle(world.name)
                Text(world.id, color = PolyTheme.current.mutedText, style = PolyTheme.current.typography.small, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Game mode, and the cheats row that depends on it, appear only when the game mode
                // is non-empty; the last played date is always shown.
                if (world.gameMode.isNotEmpty()) DetailRow("Game mode", world.gameMode)
                DetailRow("Last played", world.lastPlayedDate)
                if (world.version.isNotEmpty()) DetailRow("Version", world.version)
                if (world.gameMode.isNotEmpty()) DetailRow("Cheats", if (world.commands) "On" else "Off")
            }
            val status = world.status
            if (status != null) {
                // The status line gets up to four lines here, against two on the card, because the
                // panel has more room.
                Text(status, color = world.statusTone.color(), style = PolyTheme.current.typography.small, maxLines = 4, overflow = TextOverflow.Ellipsis)
            }
            // Takes all leftover height, so the action buttons always sit at the bottom of the
            // panel.
            Spacer(Modifier.weight(1f))
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Host appears only when allowed and is enabled by canPlay, the same rule the
                // context menu uses.
                if (hostWorldAllowed()) {
                    ActionButton(
                        "Host", "assets/polyplus/mainmenu/log-in-04.svg", world.canPlay, null, Modifier.fillMaxWidth(),
                        remember(onHost, world) { { onHost(world.id) } },
                    )
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    ActionButton(
                        "Edit", "assets/polyplus/mainmenu/edit-02.svg", world.canEdit, fixingTooltip(world, "edit"), Modifier.weight(1f),
                        remember(state, world) { { state.flows.edit(world) } },
                    )
                    ActionButton(
                        "Backup", "copy", world.canBackup, fixingTooltip(world, "edit"), Modifier.weight(1f),
                        remember(state, world) { { state.flows.backup(world) } },
                    )
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    ActionButton(
                        "Recreate", "refresh", world.canRecreate, fixingTooltip(world, "recreate"), Modifier.weight(1f),
                        remember(state, world) { { state.flows.recreate(world) } },
                    )
                    // Delete uses the danger style directly and has no tooltip wrapper, unlike the
                    // other panel actions.
                    TextButton(
                        label = "Delete",
                        icon = "trash",
                        style = ControlStyle.Danger,
                        size = ControlSize.Large,
                        enabled = world.canDelete,
                        modifier = Modifier.weight(1f),
                        onClick = remember(state, world) { { state.flows.delete(world) } },
                        tint = kitDangerColor,
                    )
                }
            }
        }
    }
}

/*
 * Draws the singleplayer world picker, with a card for each world and a details panel for the
 * selected one. Both read the same SingleplayerState: icons keyed by world id, the selected world,
 * and the flows object that runs play, edit, backup, recreate and delete. A single click on a card
 * writes selectedId and calls onSelect, and a double click plays the world. The card's context
 * menu and the panel offer the same actions, each enabled by the world's matching can flag. Host
 * appears only when hostWorldAllowed() returns true and hands the world id to the caller's onHost.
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
import net.minecraft.network.chat.Component
import org.melmevik.oneconfig.api.platform.v1.Platform
import org.melmevik.oneconfig.api.ui.v1.components.Badge
import org.melmevik.oneconfig.api.ui.v1.components.BadgeStyle
import org.melmevik.oneconfig.api.ui.v1.components.BadgeTone
import org.melmevik.oneconfig.api.ui.v1.components.ControlDefaults
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.MenuAction
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.oneconfig.api.ui.v1.components.TooltipBox
import org.melmevik.oneconfig.api.ui.v1.components.TooltipPlacement
import org.melmevik.oneconfig.api.ui.v1.components.contextMenu
import org.melmevik.oneconfig.api.ui.v1.components.selectableCard
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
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

private val WorldTone.color: Color
    @Composable get() = when (this) {
        WorldTone.Neutral -> OneConfigTheme.current.mutedText
        // Warning uses the primary text colour rather than a separate hue. Only Danger gets a
        // distinct colour.
        WorldTone.Warning -> socialTextPrimary
        WorldTone.Danger -> socialDangerText
    }

/**
 * A single click stores the world id in state.selectedId before calling the onSelect callback with
 * that id. A double click skips selection and starts play through state.flows.
 */
@Composable
private fun rememberWorldClick(state: SingleplayerState, world: SingleplayerWorld): () -> Unit = rememberCardClick(
    onDouble = { state.flows.play(world) },
    onSelect = {
        state.selectedId = world.id
        state.onSelect.invoke(world.id)
    }
)

/**
 * The alpha applied to the theme accent when a banner has no icon, so the fallback shows the
 * accent at 22% opacity.
 */
private const val BANNER_FALLBACK_ALPHA = 0.22f

/**
 * The caller's modifier sets the size; the card passes full width by 104dp. FilterQuality.None
 * scales the bitmap with nearest-neighbour sampling, which keeps small pixel icons sharp rather
 * than blurred.
 */
@Composable
private fun WorldBanner(icon: ImageBitmap?, modifier: Modifier) {
    // The translucent accent shows only when there is no icon. A present icon is cropped to fill
    // the whole box and covers it.
    val fallback = OneConfigTheme.accent.copy(alpha = BANNER_FALLBACK_ALPHA)
    Box(modifier.background(fallback), contentAlignment = Alignment.TopStart) {
        if (icon != null) {
            Image(
                bitmap = icon, contentDescription = null, modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop, filterQuality = FilterQuality.None,
            )
        }
    }
}

/**
 * A square of the given size showing the world icon, or a placeholder glyph when the icon is null.
 */
@Composable
private fun WorldTile(icon: ImageBitmap?, size: Dp) {
    // Tiles larger than 48dp get 8dp corners; the card's 52dp tile therefore uses 8dp.
    val shape = OneConfigTheme.shape(if (size > 48.dp) 8.dp else 6.dp)
    // clip comes before background so the fill follows the rounded shape. The border reuses the
    // same shape so its outline matches the clipped edge.
    Box(
        Modifier
            .size(size)
            .clip(shape)
            .background(OneConfigTheme.current.componentBackground)
            .border(1.dp, socialBorderColor, shape),
        contentAlignment = Alignment.Center,
    ) {
        if (icon != null) {
            Image(
                bitmap = icon, contentDescription = null, modifier = Modifier.size(size),
                contentScale = ContentScale.Crop, filterQuality = FilterQuality.None,
            )
        } else {
            // Without an icon a block glyph fills half the tile, e.g. 26dp in a 52dp tile.
            ThemedIcon(
                "assets/polyplus/mainmenu/minecraft-block.svg",
                OneConfigTheme.current.mutedText,
                size / 2
            )
        }
    }
}

/**
 * The cap on tag badges per card. Extra tags are dropped; a world with four tags shows only the
 * first two.
 */
private const val CARD_TAGS = 2

/**
 * Only a Danger tone becomes a danger badge. Neutral and Warning tags both render as neutral
 * badges, and each label is upper-cased.
 */
@Composable
private fun WorldTagItems(world: SingleplayerWorld) {
    // At most two of the world's tags appear on a card. With the "LAST PLAYED" badge that makes up
    // to three badges per row.
    world.tags.take(CARD_TAGS).forEach { tag ->
        Badge(
            text = tag.label.uppercase(),
            tone = if (tag.tone == WorldTone.Danger) BadgeTone.Danger else BadgeTone.Neutral,
            compact = true,
            style = BadgeStyle.Hairline,
        )
    }
}

/**
 * When present, the LAST PLAYED badge comes first as a solid accent badge, followed by the
 * hairline tag badges, spaced 6dp apart.
 */
@Composable
private fun WorldTags(world: SingleplayerWorld, lastPlayed: Boolean, modifier: Modifier = Modifier) {
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        if (lastPlayed) {
            Badge(
                text = "LAST PLAYED",
                tone = BadgeTone.Accent,
                style = BadgeStyle.Solid,
            )
        }
        WorldTagItems(world)
    }
}

/**
 * Stacks up to three lines: the name, the meta text, then either the status or the id. titleSize
 * is in sp; the card uses the default of 16.
 */
@Composable
private fun WorldCardText(world: SingleplayerWorld, titleSize: Int = 16) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
        // maxLines 1 with softWrap off keeps a long name on one line, cut with an ellipsis instead
        // of wrapping.
        Text(
            world.name,
            style = OneConfigTheme.current.typography.body.copy(
                fontSize = titleSize.sp,
                fontWeight = FontWeight.Medium
            ),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false
        )
        // Meta text may wrap onto a second line before it is cut with an ellipsis.
        Text(
            world.meta,
            style = OneConfigTheme.current.typography.small,
            color = OneConfigTheme.current.mutedText,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
        val statusText = world.status
        // A status line takes the third slot. Without one, the id fills it, but only when it
        // differs from the name, so the same text never shows twice.
        if (statusText != null) {
            Text(
                statusText,
                style = OneConfigTheme.current.typography.small,
                color = world.statusTone.color,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        } else if (world.id != world.name) {
            Text(
                world.id,
                style = OneConfigTheme.current.typography.small,
                color = OneConfigTheme.current.mutedText,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false
            )
        }
    }
}

/**
 * Builds the context-menu entries for one world. listOfNotNull drops the Host entry when hosting
 * is not allowed, so the menu has five or six entries. Disabled actions stay listed but cannot be
 * clicked. The first entry uses world.primaryLabel, the same label as the card's main button.
 */
private fun worldMenuItems(
    state: SingleplayerState,
    world: SingleplayerWorld,
    onHost: (String) -> Unit
): List<MenuAction> = listOfNotNull(
    MenuAction(
        label = world.primaryLabel,
        icon = "assets/polyplus/mainmenu/log-in-04.svg",
        enabled = world.canPlay,
        onClick = { state.flows.play(world) }
    ),
    if (hostWorldAllowed()) MenuAction(
        label = "Host",
        icon = "assets/polyplus/mainmenu/log-in-04.svg",
        enabled = world.canPlay,
        onClick = { onHost(world.id) }
    ) else null,
    MenuAction(
        label = "Edit",
        icon = "assets/polyplus/mainmenu/edit-02.svg",
        enabled = world.canEdit,
        onClick = { state.flows.edit(world) }
    ),
    MenuAction(label = "Backup", icon = "copy", enabled = world.canBackup, onClick = { state.flows.backup(world) }),
    MenuAction(
        label = "Recreate",
        icon = "refresh",
        enabled = world.canRecreate,
        onClick = { state.flows.recreate(world) }
    ),
    MenuAction(
        label = "Delete",
        icon = "trash",
        enabled = world.canDelete,
        destructive = true,
        color = kitDangerColor,
        onClick = { state.flows.delete(world) }
    ),
)

/**
 * Lays out one world card inside a Box whose children stack in order: the content column, then the
 * tag badges, then the icon tile. Each later child draws over the earlier ones. The caller's
 * modifier sets the card's size.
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
    // The tile hangs this far below the banner. Its offset is banner - tile + overhang = 104 - 52
    // + 12 = 64dp, so its bottom sits at 116dp, 12dp past the 104dp banner edge.
    val overhang = 12.dp
    // May be null when no icon is loaded for this id. Banner and tile both fall back to their own
    // placeholders.
    val icon = state.icons[world.id]
    // One 16dp shape is shared by the clip, the border and the selection outline, so all three
    // keep the same corners.
    val shape = OneConfigTheme.shape(16.dp)
    val click = rememberWorldClick(state, world)

    // selected compares state.selected with this world using ==. The label gives the card its
    // accessible name; a last-played world named "Alpha" gets "Last played, Alpha".
    Box(
        modifier = modifier
            .clip(shape)
            .background(cardSurface)
            .border(1.dp, socialBorderColor, shape)
            .contextMenu { worldMenuItems(state, world, onHost) }
            .selectableCard(
                selected = state.selected == world,
                onClick = click,
                shape = shape,
                preset = ControlDefaults.media,
                label = if (lastPlayed) "Last played, ${world.name}" else world.name,
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // The banner takes a fixed 104dp. The column below it takes all remaining height through
        // weight(1f).
        Column(Modifier.fillMaxSize()) {
            WorldBanner(icon, Modifier.fillMaxWidth().height(banner))
            // The top padding is overhang + 8 = 20dp, so the text starts at 104 + 20 = 124dp,
            // which is 8dp below the tile's bottom edge at 116dp. SpaceBetween pushes the button
            // to the bottom of the card.
            Column(
                Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .padding(start = 12.dp, top = overhang + 8.dp, end = 12.dp, bottom = 12.dp),
                verticalArrangement = Arrangement.SpaceBetween,
            ) {
                WorldCardText(world)
                // The card's main button matches the menu's first entry in label, enabled flag and
                // play action.
                TextButton(
                    world.primaryLabel,
                    style = ControlStyle.Primary,
                    size = ControlSize.Large,
                    enabled = world.canPlay,
                    onClick = { state.flows.play(world) }
                )
            }
        }
        // Placed after the Column in the same Box, so the badges overlay the banner's top-left
        // corner instead of taking layout space.
        WorldTags(world, lastPlayed, Modifier.padding(10.dp))
        // Drawn last so the tile sits on top of the banner.
        Box(Modifier.offset(x = 12.dp, y = banner - tile + overhang), contentAlignment = Alignment.TopStart) {
            WorldTile(icon, tile)
        }
    }
}

/**
 * The tooltip width for the panel's action buttons, in dp once converted.
 */
private const val TOOLTIP_WIDTH = 240

/**
 * Wraps a large secondary button in a tooltip placed above its centre. The caller's modifier sizes
 * the tooltip box, and the button fills that box's width.
 */
@Composable
private fun ActionButton(
    label: String,
    icon: String,
    enabled: Boolean,
    tooltip: String?,
    modifier: Modifier,
    onClick: () -> Unit
) {
    // TOOLTIP_WIDTH is a plain number, converted to dp here.
    TooltipBox(tooltip, modifier, TooltipPlacement.AboveCenter, TOOLTIP_WIDTH.dp) {
        TextButton(
            label,
            modifier = Modifier.fillMaxWidth(),
            icon = icon,
            style = ControlStyle.Secondary,
            size = ControlSize.Large,
            enabled = enabled,
            onClick = onClick
        )
    }
}

/** Tooltip shown when the world needs file fixing, null otherwise. */
private fun fixingTooltip(world: SingleplayerWorld, key: String): String? = if (world.needsFileFixing)
    /**
     * The key completes the translation id, e.g. "edit" gives
     * "selectWorld.requiresFileFixingTooltip.edit".
     */
    Platform.i18n().getUnformattedText(Component.translatable("selectWorld.requiresFileFixingTooltip.$key"))
else null

/**
 * Shows the selected world's name, id, details, optional status and action buttons. The panel
 * reads state.selected on every recomposition, so changing the selection redraws it.
 */
@Composable
fun WorldDetailsPanel(state: SingleplayerState, onHost: (String) -> Unit, modifier: Modifier) {
    val world = state.selected
    Column(
        modifier = modifier.panel().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // With nothing selected, the panel shows only the empty state and none of the actions.
        if (world == null) {
            EmptyState(
                "No world selected",
                text = "Select a world to see its details.",
                modifier = Modifier.fillMaxSize()
            )
        } else {
            // The title block keeps a tight 2dp gap. Unlike the card, it shows the id even when
            // the id equals the name.
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                PanelTitle(world.name)
                Text(
                    world.id,
                    style = OneConfigTheme.current.typography.small,
                    color = OneConfigTheme.current.mutedText,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false
                )
            }
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Empty game mode or version strings hide their rows. Last played is always
                // listed.
                if (world.gameMode.isNotEmpty()) DetailRow("Game mode", world.gameMode)
                DetailRow("Last played", world.lastPlayedDate)
                if (world.version.isNotEmpty()) DetailRow("Version", world.version)
                // Cheats shares the game-mode check, so the two rows appear or disappear together.
                if (world.gameMode.isNotEmpty()) DetailRow("Cheats", if (world.commands) "On" else "Off")
            }
            // The status may run to four lines here, compared with two on the card.
            world.status?.let { st ->
                Text(
                    st,
                    style = OneConfigTheme.current.typography.small,
                    color = world.statusTone.color,
                    maxLines = 4,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // Takes all leftover height, pinning the action buttons to the bottom of the panel.
            Spacer(Modifier.weight(1f))
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Host gets a full-width row of its own. It passes no tooltip, so it never shows
                // the file-fixing hint, and its enabled flag is canPlay, as in the menu.
                if (hostWorldAllowed()) {
                    ActionButton(
                        "Host",
                        "assets/polyplus/mainmenu/log-in-04.svg",
                        world.canPlay,
                        null,
                        Modifier.fillMaxWidth()
                    ) {
                        onHost(world.id)
                    }
                }
                // Each button has weight(1f), so the two split the row's width equally after the
                // 8dp gap.
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    ActionButton(
                        "Edit",
                        "assets/polyplus/mainmenu/edit-02.svg",
                        world.canEdit,
                        fixingTooltip(world, "edit"),
                        Modifier.weight(1f)
                    ) { state.flows.edit(world) }
                    // Backup passes the "edit" key, so it shows the same file-fixing tooltip text
                    // as Edit.
                    ActionButton("Backup", "copy", world.canBackup, fixingTooltip(world, "edit"), Modifier.weight(1f)) {
                        state.flows.backup(world)
                    }
                }
                // The second row pairs Recreate with Delete and splits the width the same way as
                // the row above.
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    ActionButton(
                        "Recreate",
                        "refresh",
                        world.canRecreate,
                        fixingTooltip(world, "recreate"),
                        Modifier.weight(1f)
                    ) { state.flows.recreate(world) }
                    // Delete is a plain TextButton rather than an ActionButton, so it never gets a
                    // file-fixing tooltip.
                    TextButton(
                        "Delete",
                        modifier = Modifier.weight(1f),
                        icon = "trash",
                        style = ControlStyle.Danger,
                        size = ControlSize.Large,
                        enabled = world.canDelete,
                        color = kitDangerColor,
                        onClick = { state.flows.delete(world) }
                    )
                }
            }
        }
    }
}

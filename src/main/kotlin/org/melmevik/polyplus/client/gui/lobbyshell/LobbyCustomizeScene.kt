package org.melmevik.polyplus.client.gui.lobbyshell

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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.oneconfig.api.ui.v1.a11y.A11yRole
import org.melmevik.oneconfig.api.ui.v1.components.Select
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.oneConfigClickable
import org.melmevik.oneconfig.api.ui.v1.components.rememberHoverState
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.PolyPlusRecentServers
import org.melmevik.polyplus.client.gui.socialHoverBorder
import org.melmevik.polyplus.client.lobby.LobbyPacks
import org.melmevik.polyplus.client.lobby.LobbyScene
import org.melmevik.polyplus.client.lobby.LobbySceneEntry
import org.melmevik.polyplus.client.lobby.LobbySceneStore
import org.melmevik.polyplus.client.lobby.SceneMode
import org.melmevik.polyplus.client.party.PartyRepository
import org.melmevik.polyplus.client.party.PartyScene

// The Scene section of the Lobby Customize dock, plus the All scenes and
// Server scenes pages it links to.
//
// Scenes are captured spots and the bundled catalogue (LobbySceneStore). This
// section picks the mode (automatic / a chosen scene / following the server),
// with a hint restating the choice, grids of scene tiles that pin a scene in a
// click, links into All scenes, Server scenes and the capture settings, then
// reset.

private const val OWN_LIMIT = 6

/** Fixed tile height in the panel grid. */
private val TileHeight = 84.dp

/** Horizontal padding between the tiles' edges and their text. */
private val TileLabelInset = 8.dp

/** Scene label, check mark and age stamp text on a tile. */
private val TileText = Color.White

/** Place line on a tile. */
private val TileSubText = Color.White.copy(alpha = 0.82f)

/** Hairline of frosted white around an idle tile. */
private val TileBorder = Color.White.copy(alpha = 0.16f)

/** Backing strip behind the age stamp, over a bright shot. */
private val TileChip = Color.Black.copy(alpha = 0.42f)

/** Transparent sky down to a readable base, so the label sits on dark. */
private val TileScrim =
    Brush.verticalGradient(
        0.3f to Color.Transparent,
        1.0f to Color.Black.copy(alpha = 0.68f),
    )

/** Drop shadow under tile text, so it survives a bright sky. */
private val TileTextShadow =
    Shadow(
        color = Color(0x8C000000),
        offset = Offset(0f, 1f),
        blurRadius = 4f,
    )

/** Icon size for a recent-servers row in the Server scenes page. */
private val ServerIconSize = 28.dp

/** Width of the per-server scene select in the Server scenes page. */
private val ServerSelectWidth = 150.dp

/** Short name of a scene mode for the mode switch. */
internal fun modeLabel(mode: SceneMode): String =
    when (mode) {
        SceneMode.AUTOMATIC -> "Automatic"
        SceneMode.PICK -> "Pick"
        SceneMode.FOLLOW_SERVER -> "Follow server"
    }

/** The Scene section: mode switch, scene tiles, links into the scene pages and reset. */
@Composable
fun SceneSection(lobby: LobbyShell, state: CustomizeState) {
    // Collected as state, so joining or leaving a party recomposes the section and flips the
    // enabled state.
    val party by PartyRepository.party.collectAsState()
    // A party member shows the leader's scene unless they keep their own backdrop.
    val following = PartyScene.isMember(party) && !PartyScene.keepOwnBackdrop
    val mode = LobbySceneStore.mode
    val pinned = LobbySceneStore.pinned
    val revision = LobbyPacks.revision
    val servers = lobby.servers.recent
    // Counts only recent servers that have a scene, matching what the Server scenes page lists and
    // resets.
    val serverCount = servers.count { LobbySceneStore.serverScene(it.data.ip) != null }
    Segmented(
        SceneMode.entries,
        mode,
        remember {
            { picked: SceneMode ->
                LobbySceneStore.mode = picked
                LobbyScene.reload()
            }
        },
        label = remember { ::modeLabel },
        enabled = !following,
    )
    PanelHint(modeHint(mode, pinned, following))
    // Everything under this key is thrown away and rebuilt when the packs' revision changes,
    // including the remembered click lambdas in the grids.
    key(revision) {
        // The check mark shows only in PICK mode. A pin kept from an earlier pick stays unmarked
        // under Automatic or Follow server.
        val selected = if (mode == SceneMode.PICK) pinned else null
        SceneGroupLabel("Your scenes")
        val own = ownTiles(selected)
        val bundled = LobbySceneStore.bundledScenes
        // Only your own block can be empty. The bundled block always gets a grid.
        if (own.isEmpty()) {
            PanelHint("Spots you capture show up here")
        } else {
            // Tiles are disabled while following the party leader, so a click cannot pin over the
            // leader's scene.
            SceneTileGrid(own, selected, !following)
        }
        SceneGroupLabel("Melmevik scenes")
        SceneTileGrid(bundled, selected, !following)
    }
    DrillRow(
        "image-01",
        "See all",
        plural(LobbySceneStore.captures.size + LobbySceneStore.bundledScenes.size, "scene"),
        remember(state) { { state.open(CustomizePage.AllScenes) } },
    )
    DrillRow(
        "globe-01",
        "Server scenes",
        if (serverCount == 0) "None set" else "$serverCount set",
        remember(state) { { state.open(CustomizePage.ServerScenes) } },
    )
    DrillRow(
        "video-recorder",
        "Capture",
        if (LobbySceneStore.captureEnabled) "On" else "Off",
        remember(state) { { state.open(CustomizePage.Capture) } },
    )
    PanelHint("Capture spots from the pause menu")
    ResetRow(
        remember {
            {
                // Clear the stored choice first, so the reload that follows picks from the
                // automatic defaults.
                LobbySceneStore.resetChoice()
                LobbyScene.reload()
            }
        },
        active = mode != SceneMode.AUTOMATIC || pinned != null || serverCount > 0,
    )
}

/** The mode chosen in the Scene section, restated as one line. */
private fun modeHint(mode: SceneMode, pinned: String?, following: Boolean): String =
    when {
        // Following is tested first, so it overrides whatever mode is stored.
        following -> "Your party leader picks the scene right now"
        mode == SceneMode.AUTOMATIC -> "Shows your best recent spot"
        mode == SceneMode.PICK ->
            // Name it when the id still resolves, instead of a slug.
            sceneLabel(pinned)?.let { "Always shows $it" } ?: "Pick a scene below"
        else ->
            LobbySceneStore.lastWorld?.let { "Following ${worldLabel(it)}" }
                ?: "Follows the last server you played"
    }

/** Label of a scene by id, or null when nothing resolves under that id. */
private fun sceneLabel(id: String?): String? {
    // With no pin there is nothing to name, and modeHint falls back to "Pick a scene below".
    if (id == null) return null
    // Captures first: on a shared id the capture wins.
    return (LobbySceneStore.captures + LobbySceneStore.bundledScenes).firstOrNull { it.id == id }?.label
}

/**
 * What a world id reads as: the server's name when it is a recent server (the
 * id is an ip), the capturing world's name for a single-player world, else the
 * bare id tail.
 */
private fun worldLabel(world: String): String {
    // A recent server wins over a capture's world name. With no colon in the id, substringAfter
    // returns the whole id.
    PolyPlusRecentServers.recent().firstOrNull { LobbySceneStore.worldKey(it.ip) == world }
        ?.let { return PolyPlusRecentServers.listLabel(it.name, it.ip) }
    return LobbySceneStore.captures.firstOrNull { it.world == world }
        ?.let { LobbySceneStore.worldName(it) }
        ?: world.substringAfter(':')
}

/**
 * Your own block: the usable scenes, favourite first, then most recent first,
 * capped at six. A manual pin always survives the cap.
 */
private fun ownTiles(pinned: String?): List<LobbySceneEntry> {
    // sortedByDescending is stable, so scenes with the same capturedAt keep their store order.
    val own = LobbySceneStore.usableScenes.sortedByDescending { it.capturedAt }
    // favourite first, then most recent: a stable partition keeps each group.
    val mixed = (own.filter { it.favourite } + own.filterNot { it.favourite }).distinctBy { it.id }
    val shown = mixed.take(OWN_LIMIT)
    // A manual pin always survives, swapped into the cap when it missed the cut.
    if (pinned == null || shown.any { it.id == pinned }) return shown
    // A pin that is not among the usable scenes (a bundled scene, say) is never added here, so the
    // list comes back as the plain top six.
    val pinnedEntry = mixed.firstOrNull { it.id == pinned } ?: return shown
    // The pin takes the last slot and the sixth entry drops. With 8 usable scenes and the pin
    // ranked 8th, this gives the first five plus the pin, still 6 tiles.
    return shown.take(OWN_LIMIT - 1) + pinnedEntry
}

/** Quiet eyebrow over a tile group, so your spots read apart from the pack. */
@Composable
private fun SceneGroupLabel(text: String) {
    val ui = OneConfigTheme.current
    Text(
        text,
        Modifier.fillMaxWidth().padding(top = 4.dp),
        color = ui.textColorSecondary,
        typography = ui.typography.small.copy(fontWeight = FontWeight.Medium),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/**
 * A wrapping grid of scene tiles at panel width. Enabled, a click on a tile
 * pins that scene.
 *
 * @param selected the scene that should read as chosen.
 */
@Composable
fun SceneTileGrid(
    entries: List<LobbySceneEntry>,
    selected: String?,
    enabled: Boolean,
    modifier: Modifier = Modifier,
) {
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(TileGap)) {
        // chunked(3) turns 7 entries into rows of 3, 3 and 1. The last row then gets two weighted
        // spacers, so its tile stays one third wide.
        entries.chunked(TILE_COLUMNS).forEach { row ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(TileGap)) {
                row.forEach { entry ->
                    SceneTile(
                        entry = entry,
                        selected = entry.id == selected,
                        modifier = Modifier.weight(1f),
                        enabled = enabled,
                        onClick = remember(entry) { { pickScene(entry.id) } },
                    )
                }
                // Keep the grid's columns even on a short final row.
                repeat(TILE_COLUMNS - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

private const val TILE_COLUMNS = 3

private val TileGap = 8.dp
private val TileRadius = 11.dp

/**
 * One scene tile: the scene's own picture as the background, a bottom scrim,
 * the label and place over it, and a frame that shows hover and the current
 * pick. The favourite seal sits top-left, the check for the pick top-right.
 *
 * @param onClick what a click does; by default it pins the scene.
 */
@Composable
fun SceneTile(
    entry: LobbySceneEntry,
    selected: Boolean,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: (() -> Unit)? = remember(entry) { { pickScene(entry.id) } },
) {
    val shape = OneConfigTheme.shape(TileRadius)
    val sub = sceneTileLine(entry)
    val hover = rememberHoverState()
    val accent = OneConfigTheme.accent
    val frame = when {
        // The chosen scene reads unmissably, even idle.
        selected -> accent
        // The selected accent outranks hover. A disabled tile shows no hover frame.
        hover.hovered && enabled -> socialHoverBorder
        else -> TileBorder
    }
    val typography = OneConfigTheme.current.typography
    // Screen readers hear the label and the place line together.
    val a11yLabel = "${entry.label}, $sub"
    // Role RadioButton with selected, since one tile in the group is the pick.
    Box(
        modifier
            .height(TileHeight)
            .alpha(if (enabled) 1f else OneConfigTheme.current.disabledAlpha)
            .clip(shape)
            .oneConfigClickable(
                a11yLabel,
                onClick = onClick,
                a11yRole = A11yRole.RadioButton,
                enabled = enabled,
                selected = selected,
                shape = shape,
                interactionSource = hover.interactionSource,
            ),
    ) {
        // Background first, then the scrim over it, then the text, so the label sits on the
        // darkened base.
        SceneMoodBackdrop(entry, Modifier.matchParentSize())
        Box(Modifier.matchParentSize().background(TileScrim))
        if (entry.favourite) {
            Box(Modifier.align(Alignment.TopStart).padding(6.dp)) { FavouriteStar() }
        }
        if (selected) {
            // The chosen tile wears a check.
            Box(
                Modifier.align(Alignment.TopEnd).padding(5.dp).size(16.dp)
                    .clip(CircleShape)
                    .background(accent),
                contentAlignment = Alignment.Center,
            ) { LobbyIcon("check", TileText, 11.dp) }
        }
        Column(
            Modifier.align(Alignment.BottomStart).fillMaxWidth()
                .padding(horizontal = TileLabelInset, vertical = 7.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                entry.label,
                color = TileText,
                typography = typography.label.copy(
                    fontWeight = FontWeight.SemiBold,
                    shadow = TileTextShadow,
                ),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(
                    tilePlace(entry),
                    Modifier.weight(1f),
                    color = TileSubText,
                    typography = typography.caption.copy(shadow = TileTextShadow),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Bundled scenes carry no age stamp.
                if (!entry.bundled) {
                    // shortAge may give null, and then no chip is drawn.
                    shortAge(entry.capturedAt)?.let { AgeChip(it) }
                }
            }
        }
        // Drawn last, so the frame sits over the image.
        Box(
            Modifier.matchParentSize()
                .border(if (selected) 2.dp else 1.dp, frame, shape),
        )
    }
}

/** The tile's place line: the world the scene was taken in, else what it is. */
private fun tilePlace(entry: LobbySceneEntry): String =
    scenePlace(entry).ifBlank { if (entry.bundled) "Melmevik" else LobbySceneStore.worldName(entry) }

/** The full-canvas scene browser for all of your scenes. */
@Composable
fun AllScenesPage(lobby: LobbyShell, state: CustomizeState) {
    // Remembered, so the browser's state survives recomposition of this page.
    val browser = remember { SceneBrowserState() }
    SceneBrowser(
        browser,
        Modifier.fillMaxSize().padding(CustomizeKit.inset, 4.dp, CustomizeKit.inset, CustomizeKit.inset),
    )
}

/** Per-server scenes: recent servers you can give their own scene. */
@Composable
fun ServerScenesPage(lobby: LobbyShell, state: CustomizeState) {
    val servers = lobby.servers.recent
    val revision = LobbyPacks.revision
    PanelPageColumn {
        PanelSection(null, divider = false) {}
        PanelSection("Recent servers") {
            if (servers.isEmpty()) {
                PanelHint("Servers you join show up here.")
            } else {
                // Null means automatic; rebuilt when the packs' revision changes.
                val options = remember(revision) {
                    // The leading null is the "Automatic" option. distinct keeps one entry when a
                    // capture and a bundled scene share an id.
                    listOf<String?>(null) +
                        (LobbySceneStore.usableScenes + LobbySceneStore.bundledScenes).map { it.id }.distinct()
                }
                servers.forEach { entry ->
                    key(entry.data.ip) { ServerSceneRow(lobby, entry, options) }
                }
            }
        }
        // Like the reset itself, this looks only at recent servers.
        val anySet = servers.any { LobbySceneStore.serverScene(it.data.ip) != null }
        PanelSection(null) {
            ResetRow(
                remember(servers) {
                    {
                        // Only servers in the recent list are cleared. Scenes set for other
                        // servers stay.
                        servers.forEach { LobbySceneStore.setServerScene(it.data.ip, null) }
                        // Following a server, reload so the change shows at once.
                        if (LobbySceneStore.mode == SceneMode.FOLLOW_SERVER) LobbyScene.reload()
                    }
                },
                active = anySet,
            )
        }
    }
}

/** One server row: its icon and name, and a scene select for it alone. */
@Composable
private fun ServerSceneRow(lobby: LobbyShell, entry: ServerEntry, options: List<String?>) {
    val ui = OneConfigTheme.current
    val data = entry.data
    // This can be an id missing from options. The label below then reads "Missing scene".
    val current = LobbySceneStore.serverScene(data.ip)
    Row(
        Modifier.fillMaxWidth().height(CustomizeKit.rowHeight).padding(horizontal = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        ServerIcon(data, lobby.servers.revision, ServerIconSize)
        Text(
            data.shownName,
            Modifier.weight(1f),
            color = ui.textColor,
            typography = ui.typography.body,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Select(
            current,
            options,
            onSelect = remember(data) {
                { id: String? ->
                    LobbySceneStore.setServerScene(data.ip, id)
                    // Reload when this server is the world being followed.
                    if (LobbySceneStore.mode == SceneMode.FOLLOW_SERVER &&
                        LobbySceneStore.lastWorld == LobbySceneStore.worldKey(data.ip)
                    ) {
                        LobbyScene.reload()
                    }
                }
            },
            modifier = Modifier.width(ServerSelectWidth),
            label = remember { { id: String? -> id?.let { sceneLabel(it) ?: "Missing scene" } ?: "Automatic" } },
            a11yLabel = "Scene for ${data.shownName}",
        )
    }
}

/** A capture's age stamp ("2m"): backed over the bright pixels, one line. */
@Composable
private fun AgeChip(text: String) {
    Box(
        Modifier.clip(OneConfigTheme.shape(4.dp)).background(TileChip)
            .padding(horizontal = 5.dp, vertical = 1.dp),
    ) {
        Text(
            text,
            color = TileText,
            typography = OneConfigTheme.current.typography.caption.copy(
                fontSize = 10.sp,
                fontWeight = FontWeight.Medium,
            ),
            maxLines = 1,
        )
    }
}

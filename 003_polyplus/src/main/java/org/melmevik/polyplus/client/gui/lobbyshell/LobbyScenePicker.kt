/*
 * Builds the lobby's scene picker, the panel opened from the dock's scene tile. In it the player
 * pins a backdrop (Automatic, one of their captures or a bundled scene), picks lobby music and
 * volume, and turns scene capture on or off. SceneControl shows it on the home page while
 * lobby.sceneOpen is set. Scene rows call pick, which writes LobbySceneStore.pinned and reloads
 * LobbyScene when the shown scene must change. When the player follows a party leader, every scene
 * row is disabled and none is selected. Settings rows write PolyPlusLobbyConfig and save at once,
 * and describe turns a capture entry into its comma-joined detail line.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.runtime.Composable
import org.melmevik.polyplus.client.lobby.LobbyMusic
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.offset
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.EscapeCloses
import kotlin.math.roundToInt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import org.melmevik.oneconfig.api.ui.v1.components.IconButton
import org.melmevik.oneconfig.api.ui.v1.components.TooltipPlacement
import org.melmevik.polyplus.client.gui.socialTextPrimary
import org.melmevik.polyplus.client.gui.socialTextSecondary
import org.melmevik.polyplus.client.gui.themedIcon
import org.melmevik.polyplus.client.lobby.LobbyPacks
import org.melmevik.polyplus.client.lobby.LobbySceneStore
import org.melmevik.polyplus.client.party.PartyRepository
import org.melmevik.polyplus.client.party.PartyScene
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import org.melmevik.oneconfig.api.ui.v1.components.ConfirmDialog
import org.melmevik.polyplus.client.lobby.LobbySceneEntry
import androidx.compose.foundation.border
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.layout.height
import org.melmevik.polyplus.client.gui.clickableWithSound
import org.melmevik.polyplus.client.gui.ppShape
import org.melmevik.polyplus.client.gui.rememberSocialHover
import org.melmevik.polyplus.client.gui.socialHoverBorder
import org.melmevik.polyplus.client.PolyPlusLobbyConfig
import org.melmevik.polyplus.client.gui.SocialDropdown
import org.melmevik.polyplus.client.gui.OnboardingSlider
import org.melmevik.polyplus.client.gui.mutedText
import androidx.compose.ui.graphics.GraphicsLayerScope
import org.melmevik.oneconfig.api.ui.v1.a11y.A11yRole
import org.melmevik.polyplus.client.gui.getSocialTextSecondary
import org.melmevik.polyplus.client.gui.getSocialOffStateBackground
import org.melmevik.polyplus.client.gui.SocialSwitch
import androidx.compose.foundation.layout.Spacer
import java.util.Locale
import org.melmevik.polyplus.client.gui.SocialText
import org.melmevik.polyplus.client.lobby.LobbyRealm
import org.melmevik.polyplus.client.lobby.LobbyScene
import org.melmevik.polyplus.client.lobby.LobbySceneScore
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp

/** Empty content slot for the scene picker. */
internal val scenePickerContent: @Composable () -> Unit = {
}

/** Labels a [LobbyMusic] track in the picker by its string form. */
private val musicLabel: (LobbyMusic) -> String = LobbyMusic::toString

/**
 * Bounds of the sunset and night ranges. describe repeats these same values as literals in its
 * when branches.
 */
private const val SUNSET_START = 11500L

private const val NIGHT_START = 13500L

private const val NIGHT_END = 22500L

/**
 * Bottom-left dock of the lobby; it delegates to [LobbyDock].
 */
@Composable
fun SceneButton(lobby: LobbyShell) {
    LobbyDock(lobby)
}

/**
 * The open background picker, anchored at the bottom start of the overlay, shifted horizontally by
 * [barStart] and kept above the page's bottom area. Escape closes it.
 */
@Composable
fun BoxScope.SceneControl(lobby: LobbyShell, barStart: () -> Float) {
    // The scene picker belongs to the main landing page only.
    if (lobby.page != LobbyPage.Home || !lobby.sceneOpen) return

    // The offset lambda reads barStart during placement, so the picker follows the bar without
    // recomposing. Bottom padding keeps it above the page's bottom area, and its width is one
    // layout unit.
    Box(
        Modifier
            .align(Alignment.BottomStart)
            .offset { IntOffset(barStart().roundToInt(), 0) }
            .padding(bottom = LobbyLayout.pageBottom)
            .width(LobbyLayout.unitWidth),
    ) {
        // Escape and the close button both clear sceneOpen, the same flag the dock's scene tile
        // toggles.
        EscapeCloses { lobby.sceneOpen = false }
        ScenePicker(onClose = { lobby.sceneOpen = false })
    }
}

/**
 * Fades the scrollable content at the scroll container's top/bottom so partially hidden rows blend
 * into the panel instead of being cut off. Uses an offscreen layer + destination-out so it reveals
 * whatever sits beneath regardless of the layer's background.
 */
private fun Modifier.scrollMask(scroll: ScrollState, edge: Float): Modifier =
    this
        .graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen)
        .drawWithContent {
            drawContent()
            // The top band is edge pixels only once the content has scrolled away from the top,
            // and the bottom band only while more remains below. Example: h = 400, edge = 24,
            // scrolled part-way gives stops at 0, 0.06, 0.94 and 1.
            val top = if (scroll.value > 0) edge else 0f
            val bottom = if (scroll.value < scroll.maxValue) edge else 0f
            val h = size.height
            drawRect(
                brush = Brush.verticalGradient(
                    0f to Color.Transparent,
                    (top / h).coerceIn(0f, 1f) to Color.White,
                    ((h - bottom) / h).coerceIn(0f, 1f) to Color.White,
                    1f to Color.Transparent,
                ),
                blendMode = BlendMode.DstOut,
            )
        }

private const val KILOBYTE = 1024L

private const val VOLUME_MAX = 100f

private const val VOLUME_STEP = 5f

private const val VOLUME_SLIDER_WIDTH = 150f

private val PickerHeight = 320.dp

/** Height of the top/bottom scroll fade band. */
private val FadeHeight = 24.dp

@Composable
private fun ScenePicker(onClose: () -> Unit) {
    // Collected as state, so a party change recomposes the picker and recomputes member and
    // following.
    val party by PartyRepository.party.collectAsState()
    val member = PartyScene.isMember(party)
    val keepOwn = PartyScene.keepOwnBackdrop
    // A party member who has not chosen to keep their own backdrop follows the leader. That
    // disables every scene row and deselects all of them.
    val following = member && !keepOwn
    // Null means Automatic. Otherwise it is the id of a capture or bundled scene.
    val pinned = LobbySceneStore.pinned

    Column(
        modifier = Modifier.fillMaxWidth().panel().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) pushes the close button to the row's end.
            Label("Lobby scene", size = 16.sp, weight = FontWeight.Medium, modifier = Modifier.weight(1f))
            IconButton(
                themedIcon("assets/polyplus/mainmenu/x-close.svg"), null, "Close", Modifier, null,
                socialTextPrimary, TooltipPlacement.BelowStart, onClose,
            )
        }

        // The party block appears only for members. The follow note shows only while following,
        // but the keep-own switch stays visible, so a member can stop following.
        if (member) {
            if (following) {
                Column(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Label("Following your party leader", size = 14.sp, weight = FontWeight.Medium)
                    // Example: a followed label of "Birch forest" reads "Birch forest. Only the
                    // leader chooses it.". A null label shows the waiting text instead.
                    val followed = PartyScene.followedLabel()?.let { "$it. Only the leader chooses it." }
                        ?: "Waiting for the leader's scene."
                    Label(followed, size = 12.sp, color = socialTextSecondary)
                }
            }
            // Writes the negation of the keepOwn value read at composition. The flip is then seen
            // through PartyScene on the next recomposition.
            SwitchRow(
                title = "Keep my own backdrop",
                detail = "Use your own scene and time in parties.",
                checked = keepOwn,
                enabled = true,
                onToggle = { PartyScene.keepOwnBackdrop = !keepOwn },
            )
        }

        // Capped height; the lists scroll inside it.
        val scroll = rememberScrollState()
        // The mask comes before verticalScroll, so it draws over the fixed viewport rather than
        // the moving content. The Dp overload of scrollMask is used here, with a 48 dp band inside
        // a 531 dp cap.
        Column(
            modifier = Modifier
                .heightIn(max = PickerHeight_4)
                .scrollMask(scroll, FadeHeight_4)
                .verticalScroll(scroll),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Selected only when nothing is pinned and the player isn't following. A click clears
            // the pin through pick(null).
            SceneRow(
                title = "Automatic",
                detail = "Best recent scene",
                selected = !following && pinned == null,
                onClick = { pick(null) },
                enabled = !following,
            )

            Heading("Your captures")
            // Rebuilds the capture rows whenever the pack revision changes.
            key(LobbyPacks.revision) {
                val usable = LobbySceneStore.usableScenes
                val locked = LobbySceneStore.lockedScenes
                // The note shows only when there are neither usable nor locked captures.
                if (usable.isEmpty() && locked.isEmpty()) {
                    Note("No captures yet. Good spots appear here after you play your worlds.")
                }
                // Usable captures are listed first, then locked ones. A lock reason replaces the
                // detail line and disables the row.
                for (entry in usable) CaptureRow(entry, following, pinned)
                for ((entry, reason) in locked) CaptureRow(entry, following, pinned, locked = reason)
            }

            Heading("Melmevik scenes")
            for (bundled in LobbySceneStore.bundledScenes) {
                SceneRow(
                    title = bundled.label,
                    detail = describe(bundled),
                    selected = !following && pinned == bundled.id,
                    onClick = { pick(bundled.id) },
                    enabled = !following,
                )
            }

            Heading("Music")
            MusicPicker()

            Heading("Capture")
            CaptureSwitchRow()
        }
    }
}

private val PickerHeight_4 = 531.dp

private val FadeHeight_4 = 48.dp

/**
 * One capture entry in the scene list, with its rename and delete dialogs.
 */
@Composable
private fun CaptureRow(
    entry: LobbySceneEntry,
    following: Boolean,
    pinned: String?,
    locked: String? = null,
) {
    // Per-row dialog flags. Only one row's dialog opens from its own buttons, and each flag is
    // cleared by that dialog's dismiss or cancel.
    var confirmingDelete by remember { mutableStateOf(false) }
    var renaming by remember { mutableStateOf(false) }
    SceneRow(
        title = entry.label,
        detail = locked ?: describe(entry),
        selected = !following && pinned == entry.id,
        enabled = locked == null && !following,
        onClick = remember(entry) { { pick(entry.id) } },
        trailing = {
            // Stop button press from forwarding through to parent
            val stopProp = remember { BasicTooltipProps(stopPropagation = true) }
            // Rename button
            IconButton(onClick = { renaming = true }, tooltip = { Tooltip(text = "Rename scene") }, props = stopProp) {
                Icon(modifier = Modifier.size(13f), `object` = themedIcon("edit"), tint = Preset.lightblack)
            }
            // Delete button
            IconButton(
                onClick = { confirmingDelete = true },
                tooltip = { Tooltip(text = "Delete scene") },
                props = stopProp,
            ) {
                Icon(modifier = Modifier.size(13f), `object` = themedIcon("trash"))
            }
        },
    )
    if (renaming) {
        RenameSceneDialog(
            entry = entry,
            onDismiss = remember { { renaming = false } },
        )
    }
    if (confirmingDelete) {
        // Confirm clears the flag before delete runs, so the dialog leaves composition on the same
        // pass. The callbacks are remembered per entry.
        ConfirmDialog(
            title = "Delete ${entry.label}?",
            message = "This capture will be deleted from your computer.",
            confirmText = "Delete",
            cancelText = "Cancel",
            icon = themedIcon("trash"),
            isDanger = true,
            syntheticElement = true,
            onConfirm = remember(entry) { { confirmingDelete = false; delete(entry.id) } },
            onCancel = remember { { confirmingDelete = false } },
        )
    }
}

// A selectable scene row with a title, a detail line, hover styling and a trailing slot.
@Composable
private fun SceneRow(
    title: String,
    detail: String,
    selected: Boolean,
    onClick: () -> Unit,
    enabled: Boolean = true,
    trailing: @Composable () -> Unit = {},
) {
    // Hover is tracked only while enabled, so a disabled row never shows the hover border.
    val (interactionSource, hovered) = rememberSocialHover()
    val shape = ppShape(8.dp)
    // The border is always 1 dp and only changes colour, so hovering never shifts the layout. A
    // disabled row gets no click handling at all.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp)
            .card(8.dp, selected)
            .border(1.dp, if (hovered && !selected && enabled) socialHoverBorder else Color.Transparent, shape)
            .hoverable(interactionSource, enabled)
            // Only a selected row reports its selection state to accessibility
            .then(if (enabled) Modifier.clickableWithSound(contentDescription = "$title, $detail", selected = selected.takeIf { it }, shape = shape, onClick = onClick) else Modifier)
            .padding(start = 12.dp, end = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text all the space left over after the trailing buttons.
        Column(
            modifier = Modifier
                .weight(1f)
                .graphicsLayer { sceneRowGraphicsLayer(enabled, this) },
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Label(title, 14.sp, weight = FontWeight.Medium)
            Label(detail, 12.sp, color = socialTextSecondary)
        }
        trailing()
    }
}

@Composable
private fun CaptureSwitchRow() {
    // The click reads captureEnabled again rather than the composed value, so it always flips the
    // current setting.
    SwitchRow(
        title = "Capture scenes",
        detail = "Saves good spots while you play",
        checked = LobbySceneStore.captureEnabled,
        enabled = true,
    ) { LobbySceneStore.captureEnabled = !LobbySceneStore.captureEnabled }
}

@Composable
private fun MusicPicker() {
    // Seeded from config once per entry into composition. onSelected updates the local state and
    // the config together and saves, so the dropdown changes at once.
    var music by remember { mutableStateOf(PolyPlusLobbyConfig.lobbyMusic) }
    SocialDropdown(
        label = "Play",
        options = LobbyMusic.entries,
        selected = music,
        labelOf = musicLabel,
        modifier = Modifier.fillMaxWidth(),
        onSelected = {
            music = it
            PolyPlusLobbyConfig.lobbyMusic = it
            PolyPlusLobbyConfig.save()
        },
    )
    // Shows the detail note only when musicDetail returns text for the chosen entry.
    musicDetail(music)?.let { Note(it) }
    // Volume and mute controls appear only for entries other than OFF and MINECRAFT, for example
    // MATCH_SCENE.
    if (music != LobbyMusic.OFF && music != LobbyMusic.MINECRAFT) {
        MusicVolume()
        MuteUnfocusedRow()
    }
}

/** "Mute when unfocused" switch: same pattern as [CaptureSwitchRow]. */
@Composable
private fun MuteUnfocusedRow() {
    // Seeded from config once. The click flips it, writes the config and saves, in that order.
    val state = remember { mutableStateOf(PolyPlusLobbyConfig.muteLobbyMusicUnfocused) }
    var muted by state
    SwitchRow(
        title = "Mute when unfocused",
        detail = "Fades out while the game is in the background",
        checked = muted,
        enabled = true,
    ) {
        muted = !muted
        PolyPlusLobbyConfig.muteLobbyMusicUnfocused = muted
        PolyPlusLobbyConfig.save()
    }
}

// The MusicVolume composable: a row holding a volume label, a slider bound to the lobby music
// volume and the current percentage.
@Composable
private fun MusicVolume() {
    // Seeded from the stored volume once per entry into composition.
    var percent by remember { mutableStateOf(PolyPlusLobbyConfig.lobbyMusicVolume) }
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Label("Volume", 12.sp, color = mutedText)
        Box(
            modifier = Modifier.weight(1f),
            contentAlignment = Alignment.TopStart,
        ) {
            // onChange keeps the local value and the config field in step without saving. Saving
            // is left to PolyPlusLobbyConfig.save, passed as onSave.
            OnboardingSlider(
                value = percent / 100f,
                max = 150f,
                trackWidth = 15.dp,
                trackHeight = 5.dp,
                sliderKey = "Lobby music volume",
                progressText = "${percent.roundToInt()}%",
                onSave = PolyPlusLobbyConfig::save,
                onChange = { progress -> percent = progress; PolyPlusLobbyConfig.lobbyMusicVolume = percent },
            )
        }
        Label("${percent.roundToInt()}%", 12.sp)
    }
}

private fun musicDetail(music: LobbyMusic): String? = when (music) {
    LobbyMusic.MINECRAFT -> "The game's own menu music"
    LobbyMusic.MATCH_SCENE -> "Follows the scene and time of day"
    LobbyMusic.OFF -> "No music in the lobby"
}

// A labelled toggle row with hover feedback and a click sound; dimmed and inert while disabled.
@Composable
private fun SwitchRow(title: String, detail: String, checked: Boolean, enabled: Boolean, onToggle: () -> Unit) {
    // The layer block is remembered per enabled value. A disabled row draws at half alpha, never
    // lights on hover and has no click handler.
    val (interaction, hovered) = rememberSocialHover()
    val layer = remember<GraphicsLayerScope.() -> Unit>(enabled) {
        { alpha = if (enabled) 1f else 0.5f }
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp)
            .graphicsLayer(layer)
            .rowFrame(false, hovered && enabled)
            .hoverable(interaction, enabled)
            .then(
                if (enabled) {
                    // Announced as a switch whose description is the title and detail joined with
                    // ", ", carrying the checked state.
                    Modifier.clickableWithSound(
                        title + ", " + detail,
                        A11yRole.Switch,
                        checked = checked,
                        onClick = onToggle,
                    )
                } else {
                    Modifier
                }
            )
            .padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Label(title, 14.sp)
            Label(detail, 12.sp, color = getSocialTextSecondary())
        }
        Label(if (checked) "On" else "Off", 12.sp, color = getSocialTextSecondary())
        SocialSwitch(checked, 42.dp, 21.dp, getSocialOffStateBackground())
    }
}

@Composable
private fun Heading(text: String) {
    // The 6 dp spacer adds to the column's 8 dp spacing, so a heading sits 14 dp below the row
    // above it.
    Column {
        Spacer(Modifier.height(6.dp))
        Label(text, 12.sp, color = socialTextPrimary, fontWeight = FontWeight.Medium)
    }
}

@Composable
private fun Note(text: String) {
    SocialText(text, 12.sp, color = socialTextSecondary)
}

// Pins the scene; reloads unless the pinned scene is already the one shown.
private fun pick(id: String?) {
    // Returns early when the id is already pinned, so clicking the selected row again does
    // nothing.
    if (LobbySceneStore.pinned == id) return
    LobbySceneStore.pinned = id
    // Clearing the pin always reloads. Pinning the scene that is already shown only records the
    // pin.
    if (id == null || LobbyScene.currentId != id) LobbyScene.reload()
}

private fun describe(entry: LobbySceneEntry): String {
    // Example: "minecraft:cherry_grove" becomes "cherry grove", then "Cherry grove". An id without
    // a colon is formatted whole, and an empty biome stays empty.
    val biome = entry.biome.substringAfter(':').replace('_', ' ').let { b ->
        if (b.isEmpty()) b else b.first().titlecase(Locale.ROOT) + b.substring(1)
    }
    // Example: a clock of 36000 gives 36000 % 24000 = 12000, which is "Sunset". A negative clock
    // leaves a negative remainder and falls to "Day".
    val time = when (entry.clock % 24000L) {
        in 0L until 11500 -> "Day"
        in 11500L until 13500 -> "Sunset"
        in 13500L until 22500 -> "Night"
        else -> "Day"
    }
    val score = entry.points?.let { "$it pts" }
    // Integer division. For example, 2,500,000 bytes shows "2441 KB". A size of zero or less is
    // left out, as is a null points value.
    val size = if (entry.bytes > 0) "${entry.bytes / 1024} KB" else null

    // Example: OUTDOOR, overworld, plains, clock 14000, 120 points and 51,200 bytes give "Plains,
    // Night, 120 pts, 50 KB". Outside the overworld the time part is dropped, and INDOOR inserts
    // "Indoors" after the biome.
    return when (entry.setting) {
        LobbySceneScore.Profile.CAVE -> {
            val place = if (entry.realm == LobbyRealm.NETHER) biome else caveName(entry.biome)
            listOfNotNull(place, score, size)
        }
        LobbySceneScore.Profile.INDOOR -> listOfNotNull(biome, "Indoors", score, size)
        LobbySceneScore.Profile.OUTDOOR -> {
            val tod = if (entry.realm == LobbyRealm.OVERWORLD) time else null
            listOfNotNull(biome, tod, score, size)
        }
    }.joinToString(", ")
}

/**
 * Only these exact ids get a special name. Any other biome, including an empty one, becomes
 * "Cave".
 */
private fun caveName(biome: String): String = when (biome) {
    "minecraft:deep_dark" -> "Deep dark"
    "minecraft:lush_caves" -> "Lush cave"
    "minecraft:dripstone_caves" -> "Dripstone cave"
    else -> "Cave"
}

/**
 * Resolves the left edge offset for the active-indicator bar.
 *
 * While the measured start is [Float.NaN], [LobbyLayout.barStart] is used instead, since `roundToInt`
 * throws on NaN.
 */
private fun Density.barStartOffset(barStart: () -> Float): IntOffset {
    // A value that is not NaN is rounded to the nearest pixel, and the vertical offset is always
    // 0.
    return IntOffset(x = barStart().let { px ->
        if (px.isNaN()) LobbyLayout.barStart.roundToPx() else px.roundToInt()
    }, y = 0)
}

/** Fades a scrollable's top/bottom edges with a destination-in mask, so content dissolves instead of clipping hard. */
private fun Modifier.scrollMask(scroll: ScrollState, edge: Dp) = this.drawWithContent {
    // Render the scrollable content first. A destination-in gradient then keeps its colour and multiplies
    // alpha by the fade.
    drawContent()
    // When neither direction can scroll, the content is left unmasked. A zero height returns
    // before the fade fraction would divide by it.
    val canUp = scroll.canScrollBackward
    val canDown = scroll.canScrollForward
    if (!canUp && !canDown) return@drawWithContent
    val h = size.height
    if (h <= 0f) return@drawWithContent
    val fadePx = edge.toPx()
    // Derive the middle stop as a fraction of the measured viewport, so the fade band is `fadePx` tall.
    // Clamped so the two middle stops never cross.
    val y0 = (fadePx / h).coerceIn(0f, 0.5f)
    drawRect(
        brush = Brush.verticalGradient(
            0f to if (canUp) Color.Transparent else Color.Black,
            y0 to Color.Black,
            1f - y0 to Color.Black,
            1f to if (canDown) Color.Transparent else Color.Black,
        ),
        blendMode = BlendMode.DstIn,
    )
}

@Composable
private fun CaptureRowButtons(
    entry: LobbySceneEntry,
    renaming: MutableState<Boolean>,
    deleting: MutableState<Boolean>,
) {
    // The rename button appears only for entries the store allows renaming. Delete is always
    // offered.
    if (LobbySceneStore.canRename(entry)) {
        IconButton(themedIcon("assets/polyplus/mainmenu/edit-02.svg"), "Rename capture", Modifier, onClick = { renaming.value = true })
    }
    IconButton(themedIcon("assets/polyplus/mainmenu/trash-01.svg"), "Delete capture", Modifier, onClick = { deleting.value = true })
}

private fun confirmCaptureDelete(entry: LobbySceneEntry, deleting: MutableState<Boolean>) {
    deleting.value = false
    // Read before deleting, because it decides whether the shown scene must be reloaded once its
    // entry is gone.
    val wasSelected = LobbyScene.currentId == entry.id
    LobbySceneStore.delete(entry)
    if (wasSelected) LobbyScene.reload()
}

private fun GraphicsLayerScope.sceneRowAlpha(enabled: Boolean) {
    alpha = if (enabled) 1f else 0.5f
}

private fun selectMusic(music: MutableState<LobbyMusic>, selected: LobbyMusic) {
    music.value = selected
    PolyPlusLobbyConfig.lobbyMusic = selected
    PolyPlusLobbyConfig.save()
}

/** Snaps the slider progress to whole 5% steps and stores it as the music volume. */
private fun applyMusicVolume(volume: MutableState<Float>, progress: Float) {
    // Example: progress 0.437 gives 43.7 / 5 = 8.74, which rounds to 9, for a volume of 45.
    volume.value = (progress * 100f / 5f).roundToInt() * 5f
    PolyPlusLobbyConfig.lobbyMusicVolume = volume.value
}

private fun GraphicsLayerScope.switchRowAlpha(enabled: Boolean) {
    alpha = if (enabled) 1f else 0.5f
}

package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt
import org.melmevik.oneconfig.api.ui.v1.components.IconButton
import org.melmevik.polyplus.client.PolyPlusLobbyConfig
import org.melmevik.polyplus.client.gui.themedIcon
import org.melmevik.polyplus.client.lobby.LobbyMusic
import org.melmevik.polyplus.client.lobby.LobbyScene
import org.melmevik.polyplus.client.lobby.LobbySceneEntry
import org.melmevik.polyplus.client.lobby.LobbySceneStore

/**
 * Resolves the left edge offset for the active-indicator bar.
 *
 * While the measured start is [Float.NaN], [LobbyLayout.barStart] is used instead, since `roundToInt`
 * throws on NaN.
 */
private fun Density.barStartOffset(barStart: () -> Float): IntOffset {
    return IntOffset(x = barStart().let { px ->
        if (px.isNaN()) LobbyLayout.barStart.roundToPx() else px.roundToInt()
    }, y = 0)
}

/** Fades a scrollable's top/bottom edges with a destination-in mask, so content dissolves instead of clipping hard. */
private fun Modifier.scrollMask(scroll: ScrollState, edge: Dp) = this.drawWithContent {
    // Render the scrollable content first. A destination-in gradient then keeps its colour and multiplies
    // alpha by the fade.
    drawContent()
    val canUp = scroll.canScrollBackward
    val canDown = scroll.canScrollForward
    // With nothing to scroll either way, the content is drawn unmasked.
    if (!canUp && !canDown) return@drawWithContent
    val h = size.height
    // Guards the fadePx / h division against a zero height.
    if (h <= 0f) return@drawWithContent
    val fadePx = edge.toPx()
    // Derive the middle stop as a fraction of the measured viewport, so the fade band is `fadePx` tall.
    // Clamped so the two middle stops never cross.
    val y0 = (fadePx / h).coerceIn(0f, 0.5f)
    // An edge that cannot scroll further stays opaque black, so only edges with hidden content
    // fade.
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
    // Rename appears only for entries the store allows, while delete is always offered.
    if (LobbySceneStore.canRename(entry)) {
        IconButton(themedIcon("assets/polyplus/mainmenu/edit-02.svg"), "Rename capture", Modifier, onClick = { renaming.value = true })
    }
    IconButton(themedIcon("assets/polyplus/mainmenu/trash-01.svg"), "Delete capture", Modifier, onClick = { deleting.value = true })
}

private fun confirmCaptureDelete(entry: LobbySceneEntry, deleting: MutableState<Boolean>) {
    deleting.value = false
    // Read before the delete so the reload decision reflects which scene was active when the entry
    // was removed.
    val wasSelected = LobbyScene.currentId == entry.id
    LobbySceneStore.delete(entry)
    // Reloads only when the active scene itself was deleted.
    if (wasSelected) LobbyScene.reload()
}

private fun GraphicsLayerScope.sceneRowAlpha(enabled: Boolean) {
    alpha = if (enabled) 1f else 0.5f
}

private fun selectMusic(music: MutableState<LobbyMusic>, selected: LobbyMusic) {
    music.value = selected
    PolyPlusLobbyConfig.lobbyMusic = selected
    // Saved on every change, so the pick persists immediately.
    PolyPlusLobbyConfig.save()
}

/** Snaps the slider progress to whole 5% steps and stores it as the music volume. */
private fun applyMusicVolume(volume: MutableState<Float>, progress: Float) {
    // Progress is treated as a 0–1 fraction and stored in whole 5% steps; for example 0.43 gives
    // 43 / 5 = 8.6, which rounds to 9 and is stored as 45.
    volume.value = (progress * 100f / 5f).roundToInt() * 5f
    PolyPlusLobbyConfig.lobbyMusicVolume = volume.value
}

private fun GraphicsLayerScope.switchRowAlpha(enabled: Boolean) {
    alpha = if (enabled) 1f else 0.5f
}

package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import kotlinx.coroutines.delay
import org.melmevik.polyplus.client.lobby.LobbyCapture
import org.melmevik.polyplus.client.lobby.LobbySpotAccess

// how often the spot access is re-read while the tool is on screen
private const val ACCESS_TICK_MILLIS = 500L
private const val FULL_SCORE = 100
private const val GREAT_SCORE = 80
private const val DISTANCE_SHOWN = 5
private const val WEAK_SHARE = 0.75
private const val MIN_GAIN = 1
private const val TIP_COUNT = 2
private const val STALE_ALPHA = 0.55f
private val SCENE_PANEL_WIDTH = 320.dp
private val SCENE_PANEL_MAX = 520.dp
private val RING_SIZE = 54.dp
private val RING_STROKE = 5.dp
private val RING_TEXT = 17.sp
internal val BLOCK_RING = 48.dp
internal val BLOCK_RING_TEXT = 15.sp
private val METER_HEIGHT = 3.dp

// a failing lookup counts as hidden
private fun readAccess(): LobbySpotAccess =
    runCatching { LobbyCapture.spotAccess() }.getOrDefault(LobbySpotAccess.Hidden(""))

@Composable
private fun SceneTool(trigger: @Composable (SceneTrigger) -> Unit) {
    // Read once up front so the first frame already has the current access, without waiting a
    // tick.
    val access = remember { mutableStateOf(readAccess()) }
    LaunchedEffect(Unit) {
        while (true) {
            // The loop sleeps before each read and is cancelled when the tool leaves composition.
            delay(ACCESS_TICK_MILLIS)
            access.value = readAccess()
        }
    }
    val current = access.value
    // A hidden spot renders nothing, so the open flag and popup are only created once the spot is
    // visible or blocked.
    if (current is LobbySpotAccess.Hidden) return
    val open = remember { mutableStateOf(false) }
    val blocked = current as? LobbySpotAccess.Blocked
    val reason = blocked?.reason
    val spot = LobbyCapture.spot
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        // a blocked spot disables the toggle and keeps the panel closed
        val active = open.value && reason == null
        // A blocked spot passes a null click handler, leaving the trigger without a toggle.
        val toggle = if (reason == null) remember { { open.value = !open.value } } else null
        trigger(SceneTrigger(reason, spot, active, toggle))
        // The open flag is not reset on a block, so a panel that was open reappears once the block
        // clears.
        if (open.value && reason == null) {
            val close = remember { { open.value = false } }
            Popup(
                popupPositionProvider = rememberWidgetAnchor(),
                onDismissRequest = close,
                properties = PopupProperties(focusable = true),
            ) {
                SceneToolPanel(close, spot)
            }
        }
    }
}

// whether the scene tool is shown for the current spot access
internal fun sceneShown(): Boolean = readAccess() !is LobbySpotAccess.Hidden

/** The scene tool as a ring button on the pause screen; a blocked spot shows a lock. */
@Composable
fun SceneWidget() = SceneTool { trigger ->
    val version by LobbyCapture.stateVersion.collectAsState()
    val healthy = trigger.blocked == null
    val color = if (healthy) CalloutColors.ACCENT else CalloutColors.DANGER
    val face = if (healthy) CalloutColors.TEXT else CalloutColors.TEXT_SECONDARY
    // reading the state version recomposes the ring when the capture state changes
    val restReading = version >= 0 && trigger.armed && trigger.spot?.recordingPaused == true
    CalloutRing(
        reading = RingReading(trigger.spot?.progress, RingStyle.Determinate),
        restReading = restReading,
        size = BLOCK_RING,
        strokeWidth = RING_STROKE,
        onClick = trigger.onClick,
        tooltip = if (healthy) Legal.SPOT_BUTTON_HINT else Legal.SPOT_BUTTON_HINT_BLOCKED,
        settleDivergence = false,
        contentColor = color,
        contentDimmedColor = if (healthy) CalloutColors.ACCENT_DIM else CalloutColors.DANGER,
    ) {
        Icon(
            icon = when {
                // The lock wins over the armed state, so a blocked spot never shows the pause or
                // spot icon.
                !healthy -> Icons.Lock
                // Armed and paused shows the pause icon, matching the ring's rest reading.
                trigger.armed -> if (restReading) Icons.Pause else Icons.Spot
                else -> Icons.SpotOutline
            },
            size = BLOCK_RING_TEXT,
            color = face,
        )
    }
}

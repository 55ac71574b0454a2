package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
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

@Composable
private fun ScenePicker(onClose: () -> Unit) {
    val party by PartyRepository.party.collectAsState()
    val member = PartyScene.isMember(party)
    val keepOwn = PartyScene.keepOwnBackdrop
    // Following means being in a party without keeping your own backdrop. While following, every
    // scene row is disabled and none shows as selected.
    val following = member && !keepOwn
    val pinned = LobbySceneStore.pinned

    Column(
        modifier = Modifier.fillMaxWidth().panel().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Label("Lobby scene", size = 16.sp, weight = FontWeight.Medium, modifier = Modifier.weight(1f))
            IconButton(
                themedIcon("assets/polyplus/mainmenu/x-close.svg"), null, "Close", Modifier, null,
                socialTextPrimary, TooltipPlacement.BelowStart, onClose,
            )
        }

        // Only party members see the follow status and the switch. Outside a party nothing is
        // followed.
        if (member) {
            if (following) {
                Column(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Label("Following your party leader", size = 14.sp, weight = FontWeight.Medium)
                    // A null label means the leader's scene is not known yet, so the waiting text
                    // shows instead.
                    val followed = PartyScene.followedLabel()?.let { "$it. Only the leader chooses it." }
                        ?: "Waiting for the leader's scene."
                    Label(followed, size = 12.sp, color = socialTextSecondary)
                }
            }
            SwitchRow(
                title = "Keep my own backdrop",
                detail = "Use your own scene and time in parties.",
                checked = keepOwn,
                enabled = true,
                onChange = { PartyScene.keepOwnBackdrop = !keepOwn },
            )
        }

        // Capped height; the lists scroll inside it.
        val scroll = rememberScrollState()
        Column(
            modifier = Modifier
                .heightIn(max = PickerHeight)
                .scrollMask(scroll, FadeHeight)
                .verticalScroll(scroll),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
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
                // The note shows only when both the usable and the locked lists are empty.
                if (usable.isEmpty() && locked.isEmpty()) {
                    Note("No captures yet. Good spots appear here after you play your worlds.")
                }
                for (entry in usable) CaptureRow(entry, following, pinned)
                // Locked captures are still listed, after the usable ones, with the reason they
                // cannot be picked.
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

private val PickerHeight = 531.dp

private val FadeHeight = 48.dp

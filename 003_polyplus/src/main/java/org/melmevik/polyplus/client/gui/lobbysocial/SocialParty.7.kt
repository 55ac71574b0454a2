package org.melmevik.polyplus.client.gui.lobbysocial

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.oneconfig.api.ui.v1.components.Chip
import org.melmevik.oneconfig.api.ui.v1.components.MenuItem
import org.melmevik.oneconfig.api.ui.v1.components.MenuItemSize
import org.melmevik.polyplus.client.gui.ConfirmPrompt
import org.melmevik.polyplus.client.gui.mutedText
import org.melmevik.polyplus.client.gui.themedIcon
import org.melmevik.polyplus.client.gui.lobbyshell.Label
import org.melmevik.polyplus.client.gui.lobbyshell.popup
import org.melmevik.polyplus.client.network.http.responses.Party
import org.melmevik.polyplus.client.network.http.responses.PartyInvitePolicy
import org.melmevik.polyplus.client.party.PartyAudio
import org.melmevik.polyplus.client.party.PartyRepository
import org.melmevik.polyplus.client.party.PartyVoiceSettings

private val MenuWidth = 230.dp

/** Party popup menu: voice controls, invite policy and party actions. */
@Composable
internal fun PartyMenu(party: Party, onVoice: (() -> Unit)? = null, onClose: () -> Unit) {
    // Null shows the menu; true opens the picker for the input device, false for the output
    // device.
    var devices by remember { mutableStateOf<Boolean?>(null) }
    val leader = PartyRepository.isLeader(party)
    Column(
        Modifier.width(MenuWidth).popup().padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Copied into a local because a delegated state property can't be smart-cast, so the null
        // check would not narrow it.
        val picking = devices
        if (picking != null) {
            // Device picker swaps in for the menu body.
            DevicePicker(input = picking) { devices = null }
        } else {
            Label("Voice", size = 12.sp, color = mutedText, weight = FontWeight.Medium)
            VoiceModeChips(party)
            // Invite policy is leader-only.
            if (leader) {
                Label("Who can invite", size = 12.sp, color = mutedText, weight = FontWeight.Medium)
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    val policy = party.settings.invitePolicy
                    // Any policy other than Members marks "Only me", so exactly one chip is always
                    // selected.
                    Chip("Only me", policy != PartyInvitePolicy.Members) { PartyRepository.setInvitePolicy(PartyInvitePolicy.Leader) }
                    Chip("Everyone", policy == PartyInvitePolicy.Members) { PartyRepository.setInvitePolicy(PartyInvitePolicy.Members) }
                }
            }
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // With an onVoice handler the voice and device rows collapse into one entry.
                if (onVoice != null) {
                    MenuItem(
                        "Voice and devices",
                        icon = themedIcon("assets/polyplus/mainmenu/settings-02.svg"),
                    ) { onClose(); onVoice() }
                } else {
                    // A blank device label is shown as "Default".
                    val inputLabel = PartyAudio.deviceLabel(PartyVoiceSettings.inputDevice()).ifBlank { "Default" }
                    MenuItem(
                        "Microphone: $inputLabel",
                        icon = themedIcon("assets/polyplus/mainmenu/microphone-01.svg"),
                    ) { devices = true }
                    DeviceVolume(input = true)
                    val outputLabel = PartyAudio.deviceLabel(PartyVoiceSettings.outputDevice()).ifBlank { "Default" }
                    MenuItem(
                        "Speaker: $outputLabel",
                        icon = themedIcon("assets/polyplus/mainmenu/headphones-02.svg"),
                    ) { devices = false }
                    DeviceVolume(input = false)
                }
                MenuItem(
                    "Leave party",
                    icon = themedIcon("assets/polyplus/mainmenu/x-close.svg"),
                ) { onClose(); PartyRepository.leave() }
                if (leader) {
                    MenuItem(
                        "Disband party",
                        icon = themedIcon("assets/polyplus/mainmenu/trash-01.svg"),
                        destructive = true,
                    ) {
                        // The menu closes first and the prompt opens on its own; disband runs only
                        // once the user confirms.
                        onClose(); ConfirmPrompt.ask(
                            "Disband party?", "Everyone will be removed from the party.", "Disband",
                        ) { PartyRepository.disband() }
                    }
                }
            }
        }
    }
}

package org.melmevik.polyplus.client.gui.lobbysocial

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.ChipDefaults
import org.melmevik.oneconfig.api.ui.v1.components.Confirm
import org.melmevik.oneconfig.api.ui.v1.components.MenuItem
import org.melmevik.oneconfig.api.ui.v1.components.MenuItemSize
import org.melmevik.oneconfig.api.ui.v1.components.TabItem
import org.melmevik.oneconfig.api.ui.v1.components.TabRow
import org.melmevik.oneconfig.api.ui.v1.components.TabStyle
import org.melmevik.polyplus.client.gui.kitDangerColor
import org.melmevik.polyplus.client.gui.lobbyshell.popup
import org.melmevik.polyplus.client.network.http.responses.Party
import org.melmevik.polyplus.client.network.http.responses.PartyInvitePolicy
import org.melmevik.polyplus.client.party.PartyAudio
import org.melmevik.polyplus.client.party.PartyRepository
import org.melmevik.polyplus.client.party.PartyVoiceSettings

@Composable
fun PartyMenu(party: Party, onVoice: (() -> Unit)? = null, onClose: () -> Unit) {
    // null shows the menu; true / false shows the input / output device picker
    val devices = remember { mutableStateOf<Boolean?>(null) }
    val isLeader = PartyRepository.isLeader(party)

    Column(
        popup(Modifier.width(MenuWidth)).padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Copied to a local because a smart cast to Boolean doesn't work on the state's value
        // property.
        val picking = devices.value
        if (picking != null) {
            DevicePicker(input = picking, onBack = { devices.value = null })
            // Leaving the Column lambda early lets the device picker replace the whole menu body,
            // so nothing below is composed while a device is being picked.
            return@Column
        }
        PartyMenuHeading("Voice")
        VoiceModeChips(party)
        if (isLeader) {
            PartyMenuHeading("Who can invite")
            // Any policy other than Members shows as "Only me", so exactly one chip is always
            // selected.
            TabRow(
                items = listOf(
                    TabItem(PartyInvitePolicy.Leader, "Only me"),
                    TabItem(PartyInvitePolicy.Members, "Everyone"),
                ),
                selected = if (party.settings.invitePolicy == PartyInvitePolicy.Members) PartyInvitePolicy.Members else PartyInvitePolicy.Leader,
                onSelect = it@{ PartyRepository.setInvitePolicy(it) },
                style = TabStyle.Chips,
                size = ChipDefaults.size,
            )
        }
        Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
            // With a voice screen to go to, the device rows shrink to one link; without one, both
            // devices are picked and set here.
            if (onVoice != null) {
                // The menu closes before the voice screen opens.
                MenuItem("Voice and devices", icon = "assets/polyplus/mainmenu/settings-02.svg", size = MenuItemSize.Regular, onClick = { onClose(); onVoice() })
            } else {
                // A blank device label is shown as "Default".
                MenuItem("Microphone: ${PartyAudio.deviceLabel(PartyVoiceSettings.inputDevice()).ifBlank { "Default" }}", icon = "assets/polyplus/mainmenu/microphone-01.svg", size = MenuItemSize.Regular, onClick = { devices.value = true })
                DeviceVolume(input = true)
                MenuItem("Speaker: ${PartyAudio.deviceLabel(PartyVoiceSettings.outputDevice()).ifBlank { "Default" }}", icon = "assets/polyplus/mainmenu/headphones-02.svg", size = MenuItemSize.Regular, onClick = { devices.value = false })
                DeviceVolume(input = false)
            }
            MenuItem("Leave party", icon = "assets/polyplus/mainmenu/x-close.svg", size = MenuItemSize.Regular, onClick = { onClose(); PartyRepository.leave() })
            if (isLeader) {
                // The menu closes first, and disband is sent only from the confirm dialog's
                // onConfirm, never by this click itself.
                MenuItem("Disband party", icon = "assets/polyplus/mainmenu/trash-01.svg", size = MenuItemSize.Regular, danger = true, colorOverride = kitDangerColor, onClick = {
                    onClose()
                    Confirm.ask(title = "Disband party?", message = "Everyone will be removed from the party.", confirmLabel = "Disband", onConfirm = { PartyRepository.disband() }, icon = "trash")
                })
            }
        }
    }
}

/*
 * Renders the party popup menu as a small page switcher. A remembered page value decides what the
 * single popup column shows, and each sub-page's back callback sets it to Main again. The main
 * page reads the leader flag and invite policy, and it sends actions to PartyRepository,
 * PartyAudio and PartyVoiceSettings. When a voice callback is supplied, the device and voice
 * controls are handed to it instead of the inline sub-pages. Actions that leave the menu call
 * onClose before they do their own work.
 */
package org.melmevik.polyplus.client.gui.lobbysocial

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.melmevik.design.ui.components.ChipDefaults
import org.melmevik.design.ui.components.Confirm
import org.melmevik.design.ui.components.MenuItem
import org.melmevik.design.ui.components.MenuItemSize
import org.melmevik.design.ui.components.TabItem
import org.melmevik.design.ui.components.TabRow
import org.melmevik.design.ui.components.TabStyle
import org.melmevik.polyplus.client.gui.kitDangerColor
import org.melmevik.polyplus.client.gui.lobbyshell.popup
import org.melmevik.polyplus.client.network.http.responses.Party
import org.melmevik.polyplus.client.network.http.responses.PartyInvitePolicy
import org.melmevik.polyplus.client.party.PartyAudio
import org.melmevik.polyplus.client.party.PartyRepository
import org.melmevik.polyplus.client.party.PartyVoiceSettings

/** Width of the party menu's main and device pages. */
private val MenuWidth = 180.dp

/** Width of the voice settings and soundboard pages. */
private val PanelMenuWidth = 220.dp

/**
 * The party menu popup: a main page with voice, invite and leave/disband controls, plus
 * sub-pages for the device pickers, the voice settings and the soundboard.
 */
@Composable
fun PartyMenu(
    party: Party,
    onVoice: (() -> Unit)? = null,
    onClose: () -> Unit,
) {
    // The page lives in remembered state, so changing it only recomposes the popup. A menu that
    // leaves composition and is shown again starts back at Main.
    var page by remember { mutableStateOf(PartyMenuPage.Main) }
    // This is read again on every recomposition. It gates both the invite policy row and the
    // disband item.
    val isLeader = PartyRepository.isLeader(party)

    // Voice and Soundboard use the wider 220dp panel, and every other page uses 180dp. For
    // example, opening Voice settings widens the popup from 180dp to 220dp.
    val wide =
        page == PartyMenuPage.Voice || page == PartyMenuPage.Soundboard

    Column(
        modifier = Modifier
            .width(if (wide) PanelMenuWidth else MenuWidth)
            .popup()
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        when (page) {
            PartyMenuPage.Main -> {
                PartyMenuHeading("Voice")
                VoiceModeChips(party)
                if (isLeader) {
                    PartyMenuHeading("Who can invite")
                    // Only the Members policy is shown as "Everyone". Any other policy value
                    // selects the "Only me" tab.
                    val anyoneCanInvite =
                        party.settings.invitePolicy == PartyInvitePolicy.Members
                    // The onSelect lambda is remembered without keys, so one instance is kept
                    // across recompositions. It passes the picked PartyInvitePolicy to
                    // partyMenuPolicyChanged.
                    TabRow(
                        listOf(
                            TabItem(PartyInvitePolicy.Leader, "Only me"),
                            TabItem(PartyInvitePolicy.Members, "Everyone"),
                        ),
                        selected = if (anyoneCanInvite) PartyInvitePolicy.Members
                        else PartyInvitePolicy.Leader,
                        onSelect = remember { { partyMenuPolicyChanged(it) } },
                        style = TabStyle.Chips,
                        size = ChipDefaults.size,
                    )
                }

                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    if (onVoice == null) {
                        // Without a voice callback the device and voice controls are shown inline.
                        MenuItem(
                            text = "Microphone: ${
                                PartyAudio.deviceLabel(PartyVoiceSettings.inputDevice()).ifBlank { "Default" }
                            }",
                            icon = "assets/polyplus/mainmenu/microphone-01.svg",
                            onClick = remember { { page = PartyMenuPage.Microphone } },
                            size = MenuItemSize.Regular,
                        )
                        // Each volume control sits directly under its device item, and the input
                        // flag chooses microphone or speaker.
                        DeviceVolume(input = true)
                        // As with the microphone, a blank label from PartyAudio.deviceLabel is
                        // shown as "Default".
                        MenuItem(
                            text = "Speaker: ${
                                PartyAudio.deviceLabel(PartyVoiceSettings.outputDevice()).ifBlank { "Default" }
                            }",
                            icon = "assets/polyplus/mainmenu/headphones-02.svg",
                            onClick = remember { { page = PartyMenuPage.Speaker } },
                            size = MenuItemSize.Regular,
                        )
                        DeviceVolume(input = false)
                        MenuItem(
                            text = "Voice settings",
                            icon = "assets/polyplus/mainmenu/settings-02.svg",
                            onClick = remember { { page = PartyMenuPage.Voice } },
                            size = MenuItemSize.Regular,
                        )
                        MenuItem(
                            text = "Soundboard",
                            icon = "assets/polyplus/mainmenu/music-note.svg",
                            onClick = remember { { page = PartyMenuPage.Soundboard } },
                            size = MenuItemSize.Regular,
                        )
                    } else {
                        // A single item replaces the inline device and voice entries and hands
                        // control to the caller.
                        MenuItem(
                            text = "Voice and devices",
                            icon = "assets/polyplus/mainmenu/settings-02.svg",
                            onClick = remember(onClose, onVoice) {
                                {
                                    // The menu is closed before the caller's voice UI is opened.
                                    // The lambda is remembered with both callbacks as keys, so new
                                    // callbacks replace the captured ones.
                                    onClose()
                                    onVoice()
                                }
                            },
                            size = MenuItemSize.Regular,
                        )
                    }
                    MenuItem(
                        text = "Leave party",
                        icon = "assets/polyplus/mainmenu/x-close.svg",
                        onClick = remember(onClose) {
                            {
                                // The popup is closed first, then the repository leave is
                                // requested.
                                onClose()
                                PartyRepository.leave()
                            }
                        },
                        size = MenuItemSize.Regular,
                    )
                    // Disbanding is offered only to the party leader.
                    if (isLeader) {
                        MenuItem(
                            text = "Disband party",
                            icon = "assets/polyplus/mainmenu/trash-01.svg",
                            onClick = remember(onClose) {
                                {
                                    // The menu closes before the confirmation is asked, so the
                                    // dialog takes its place. PartyRepository.disband runs only
                                    // inside onConfirm, so nothing is disbanded until the user
                                    // confirms.
                                    onClose()
                                    Confirm.ask(
                                        title = "Disband party?",
                                        text = "Everyone will be removed from the party.",
                                        confirmLabel = "Disband",
                                        confirmIcon = "trash",
                                        onConfirm = { PartyRepository.disband() },
                                    )
                                }
                            },
                            size = MenuItemSize.Regular,
                            dangerous = true,
                            color = kitDangerColor,
                        )
                    }
                }
            }

            // Microphone and Speaker share one DevicePicker. Its input flag is true only for
            // Microphone, and back returns to Main.
            PartyMenuPage.Microphone,
            PartyMenuPage.Speaker,
                -> DevicePicker(
                input = page == PartyMenuPage.Microphone,
                onBack = remember { { page = PartyMenuPage.Main } },
            )

            // Like every sub-page, this sets the page to Main on back. Because the state setter is
            // stable, the keyless remember is enough.
            PartyMenuPage.Voice -> VoiceMenuPage(
                onBack = remember { { page = PartyMenuPage.Main } },
            )

            // The soundboard panel gets the wider width and a back action to Main. Its content
            // lambda is empty.
            PartyMenuPage.Soundboard -> PartyMenuPanel(
                title = "Soundboard",
                onBack = remember { { page = PartyMenuPage.Main } },
            ) {
            }
        }
    }
}

package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import org.melmevik.polyplus.client.gui.lobbyshell.socialDotLabel
import org.melmevik.polyplus.client.party.PartyRepository
import org.melmevik.polyplus.client.social.GroupsRepository

// The classic layout's row of extra buttons; the hidden overflow goes into the MorePopup.
@Composable
private fun ClassicExtras(screen: OneClientPauseScreen, layout: ClassicLayout) {
    // Collected as state so the Social badge recomposes when groups or invites change.
    val groups by GroupsRepository.groups.collectAsState()
    val invites by PartyRepository.incomingInvites.collectAsState()
    val worldInGrid = screen.capture.entry(PauseSlot.WORLD) != null || layout.beside != null
    // Host takes the grid slot only when World does not already fill it and world options are
    // unavailable. Otherwise Host is offered here as an extra.
    val hostInGrid = !worldInGrid && !screen.canWorldOptions
    Row(
        // lays out at its content width instead of being squeezed by its parent
        modifier = Modifier.wrapContentWidth(unbounded = true).blockPointer(),
        horizontalArrangement = Arrangement.spacedBy(CLASSIC_GAP),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (screen.online) {
            // unread groups and pending party invites fold into the Social button's badge
            ExtraButton(
                asset("message-chat-circle"), "Social",
                badge = socialDotLabel(groups.any { it.unread }, invites.isNotEmpty()),
            ) { screen.openSocial() }
        }
        ExtraButton(asset("diamond-01"), "Wardrobe") { screen.openWardrobe() }
        // World options appears among the extras only when the World slot or the beside slot is in
        // use.
        if (screen.canWorldOptions && worldInGrid) {
            ExtraButton(asset("globe-01"), "World options") { screen.openWorldOptions() }
        }
        if (screen.canHost && !hostInGrid) {
            ExtraButton(asset("log-in-04"), "Host") { screen.openHost() }
        }
        // Mods and More are both shown only when the layout has help entries. An empty list drops
        // both buttons.
        if (layout.help.isNotEmpty()) {
            ExtraButton("settings", "Mods") { screen.openMods() }
            // The popup sits inside this Box so it is anchored at the More button's top-start
            // corner.
            Box(
                modifier = Modifier
                    .focusRequester(rememberMoreTrigger(screen.moreOpen && !screen.moreLinked)),
                contentAlignment = Alignment.TopStart,
            ) {
                ExtraButton(asset("dots-vertical"), "More", active = screen.moreOpen) {
                    toggleMore(screen)
                }
                if (screen.moreOpen) {
                    MorePopup(
                        screen, rememberToolAnchor(loading = true), expandAbove = true,
                        hostInline = false, overflow = layout.hidden,
                    )
                }
            }
        }
    }
}

package org.melmevik.polyplus.client.gui.screens.realms

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.minecraft.class_4877
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.IconButton
import org.melmevik.oneconfig.api.ui.v1.components.TextButton

// Lays out the row of action buttons for a realm: set up, renew, play or join, invite,
// configure, and leave, depending on the realm's state and the player's role.
@Composable
private fun RealmActions(
    screen: RealmsShellScreen,
    server: class_4877,
    mine: Boolean,
    setup: Boolean
) {
    Row(
        Modifier.fillMaxWidth().padding(top = 4.dp),
        Arrangement.spacedBy(6.dp),
        Alignment.CenterVertically
    ) {
        // Only the main button takes this weight, so it fills the spare width while the icon and
        // Leave buttons keep their natural size.
        val weight = Modifier.weight(1f)
        // Order matters: Set up wins even when field_22608 is set, and a non-owner of such a realm
        // falls through to Join, enabled only when playable.
        when {
            setup -> TextButton("Set up", { screen.setUp(server) }, weight, ControlStyle.Primary, ControlSize.Large, true, true)
            // field_22608: the realm's subscription has expired
            server.field_22608 && mine -> TextButton("Renew", { screen.renew(server) }, weight, ControlStyle.Primary, ControlSize.Large, true, true)
            else -> TextButton(if (mine) "Play" else "Join", { screen.play(server) }, weight, ControlStyle.Primary, ControlSize.Large, server.playable, true)
        }
        if (mine && !setup) {
            // Invite is hidden when field_22608 is set, but the owner still gets Configure.
            if (!server.field_22608) {
                IconButton("assets/polyplus/mainmenu/user-plus-01.svg", "Invite players", { screen.invite(server) }, size = ControlSize.Large)
            }
            IconButton("assets/polyplus/mainmenu/settings-02.svg", "Configure", { screen.configure(server) }, size = ControlSize.Large)
        } else if (!mine) {
            // Non-owners never get Invite or Configure, and Leave shows whatever the setup or
            // field_22608 state.
            TextButton("Leave", { screen.setLeaving(server) }, style = ControlStyle.Ghost, size = ControlSize.Large)
        }
    }
}

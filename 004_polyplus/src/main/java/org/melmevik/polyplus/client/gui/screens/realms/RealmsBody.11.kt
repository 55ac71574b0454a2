package org.melmevik.polyplus.client.gui.screens.realms

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp
import net.minecraft.class_4871
import net.minecraft.class_4877
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.PlayerHead
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.polyplus.client.gui.lobbyshell.headShape
import org.melmevik.polyplus.client.network.http.responses.Friend

// Head of the player who sent the invite; a blank owner name is passed on as no name.
@Composable
private fun InviteHead(invite: class_4871, size: Dp) {
    PlayerHead(invite.inviteOwnerId, size, name = invite.inviteOwner.ifBlank { null },
        shape = headShape(size))
}

/**
 * Reading value during composition subscribes the caller, so it recomposes whenever the friends
 * list changes.
 */
private fun realmGridLambda0(friendsDelegate: State<List<Friend>>): List<Friend> = friendsDelegate.value

@Composable
private fun unavailableLambda0(screen: RealmsShellScreen) {
    // remember keyed on screen keeps one bound reference across recompositions, so the button gets
    // a stable onClick until the screen instance changes.
    TextButton(text = "More info", style = ControlStyle.Primary, size = ControlSize.Large, onClick = remember(screen) {
        screen::openMoreInfo
    })
}

@Composable
private fun unavailableLambda1(screen: RealmsShellScreen) {
    TextButton(text = "Learn more", style = ControlStyle.Primary, size = ControlSize.Large, onClick = remember(screen) {
        screen::openLearnMore
    })
}

@Composable
private fun unavailableLambda2(screen: RealmsShellScreen) {
    TextButton(
        text = "Try again",
        icon = "refresh",
        style = ControlStyle.Primary,
        size = ControlSize.Large,
        onClick = remember(screen) {
            // Same stable reference as above; a retry reloads through the screen rather than this
            // composable.
            screen::refresh
        },
    )
}

@Composable
private fun realmListLambda0(screen: RealmsShellScreen) {
    TextButton(
        text = "Try again",
        icon = "refresh",
        style = ControlStyle.Primary,
        size = ControlSize.Large,
        onClick = remember(screen) {
            // Matches the unavailable state's retry, so both error views refresh the same way.
            screen::refresh
        },
    )
}

@Composable
private fun realmListLambda1(screen: RealmsShellScreen) {
    BuyButton(screen)
}

@Composable
private fun realmListLambda2(screen: RealmsShellScreen, servers: List<class_4877>) {
    RealmGrid(screen, servers)
}

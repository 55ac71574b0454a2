package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.polyplus.client.gui.lobbysocial.rememberAvailability

private const val SORT_MENU_WIDTH = 220

private const val GRID_ICON = "dots-grid"
private const val LIST_ICON = "align-left"

private val DirectPreviewHeight = 220.dp

const val FOLDER_ICON = "folder"
const val FOLDER_NAME_MAX = 32

private val MENU_GAP = 8.dp
private val ACTION_GAP = 8.dp
private val SEARCH_MIN_WIDTH = 200.dp
private val REALMS_MAX_HEIGHT = 236.dp
private val REALM_MOTD_HEIGHT = 34.dp
private val SERVER_CARD_MIN_WIDTH = 320.dp
private val SERVER_ROW_GAP = 6.dp

private val SERVER_CARD_ICON = 56.dp
private const val SERVER_CARD_WASH = 0.35f

private const val VANILLA_MOTD_WIDTH = 271
private const val VANILLA_MOTD_LINES = 2

private val MOTD_SIZE = 12.sp
private val MOTD_LINE_HEIGHT = 17.sp

private const val SEPARATOR = " \u00b7 "

private val REALM_ROW_GAP = 6.dp

@Composable
fun BoxScope.MultiplayerPage(
    lobby: LobbyShell,
) {
    // One availability value feeds both the friends query and the panel.
    val availability = rememberAvailability()
    val friends = rememberOnlineFriends(availability)
    // Refresh realms when the page opens.
    LaunchedEffect(Unit) { LobbyRealms.refresh() }

    // Box children draw in order, so the scrim goes first and sits beneath every later element.
    PageScrim()

    // Remembering the callbacks per lobby keeps the same lambda instance across recompositions, so
    // children receiving them see unchanged parameters.
    val onBack = remember(lobby) { { lobby.show(LobbyPage.Home) } }
    val onDirect = remember(lobby) { { lobby.directOpen = true } }
    val onDelete = remember(lobby) { { entry: ServerEntry -> lobby.deleting = entry } }

    ServerBrowser(
        lobby = lobby,
        onBack = onBack,
        onDirect = onDirect,
        onDelete = onDelete,
        modifier = Modifier
            .padding(
                start = LobbyLayout.margin,
                top = LobbyLayout.top,
                end = LobbyLayout.barEnd,
                bottom = LobbyLayout.pageBottom,
            )
            .fillMaxSize(),
    )

    // Drawn after the browser, the friends panel lies above it wherever the two overlap.
    FriendsPanel(
        friends = friends,
        availability = availability,
        modifier = Modifier
            .align(Alignment.TopEnd)
            .padding(
                top = LobbyLayout.top,
                end = LobbyLayout.margin,
                bottom = LobbyLayout.rightColumnBottom,
            )
            .width(LobbyLayout.unitWidth)
            .fillMaxHeight(),
    )

    // Dialogs come last so they cover both the browser and the friends panel.
    if (lobby.directOpen) {
        val onDismiss = remember(lobby) { { lobby.directOpen = false } }
        DirectConnectDialog(lobby, onDismiss)
    }

    // The confirm callback is keyed on the entry as well, so a changed target is never confirmed
    // through a callback that still holds the previous entry.
    lobby.deleting?.let { entry ->
        val onConfirm = remember(lobby, entry) { { lobby.forget(entry) } }
        val onDismiss = remember(lobby) { { lobby.deleting = null } }
        DeleteServerDialog(entry, onConfirm, onDismiss)
    }

    FolderPromptDialog(lobby.servers)
}

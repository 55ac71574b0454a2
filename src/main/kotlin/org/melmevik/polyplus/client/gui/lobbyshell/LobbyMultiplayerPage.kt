/*
 * Builds the lobby's multiplayer page: a searchable server browser with a Realms section, a panel
 * of online friends, and dialogs for direct connect, deleting, editing and folder names. Rows and
 * menus only set state on LobbyShell and LobbyServers (directOpen, deleting, editing,
 * folderPrompt). The page composes the matching dialog while that state is set, and dismissing it
 * clears the state. ServerBrowser filters and searches the entries, asks LobbyServers for a folder
 * layout when the full unsearched list shows, then picks a draggable, grouped or flat view.
 * DraggableServerSlots lays slots out itself, reports their rectangles to SlotDrag and commits
 * drops through commitSlotDrop.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.zIndex
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.runtime.rememberCoroutineScope
import kotlin.math.max
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.ui.draw.alpha
import org.melmevik.polyplus.client.gui.socialTextPrimary
import org.melmevik.oneconfig.api.ui.v1.components.IconButtonStyle
import org.melmevik.oneconfig.api.ui.v1.components.IconButton
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.LazyColumn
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
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import org.melmevik.oneconfig.api.ui.v1.components.Button
import org.melmevik.oneconfig.api.ui.v1.components.ButtonType
import org.melmevik.oneconfig.api.ui.v1.components.ComponentSize
import org.melmevik.oneconfig.api.ui.v1.components.ConfirmDialog
import org.melmevik.oneconfig.api.ui.v1.components.ModalDialog
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.polyplus.client.featured.ServerFolders
import androidx.compose.runtime.collectAsState
import org.melmevik.polyplus.client.gui.lobbysocial.SocialAvailability
import org.melmevik.polyplus.client.gui.lobbysocial.seedOf
import org.melmevik.polyplus.client.network.http.responses.Friend
import org.melmevik.polyplus.client.social.FriendsRepository
import org.melmevik.polyplus.client.social.PlayerNamesRepository
import org.melmevik.polyplus.privacy.PrivacyConsent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import org.melmevik.polyplus.client.gui.lobbysocial.ScrollFade
import org.melmevik.polyplus.client.ui.components.PolyplusTokens
import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlin.math.roundToInt
import net.minecraft.client.multiplayer.ServerData
import org.melmevik.oneconfig.api.ui.v1.components.ScrollContainer
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.PolyPlusMainMenuConfig
import org.melmevik.polyplus.client.gui.RasterImage
import org.melmevik.polyplus.client.gui.rememberFavicon
import org.melmevik.polyplus.client.gui.socialBorderColor
import org.melmevik.polyplus.client.gui.socialSuccessColor
import org.melmevik.polyplus.client.gui.themedIcon
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.layout.Box
import org.melmevik.oneconfig.api.ui.v1.components.contextMenu
import org.melmevik.oneconfig.api.ui.v1.components.oneConfigClickable
import org.melmevik.oneconfig.api.ui.v1.components.rememberHoverState
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.key
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import org.melmevik.polyplus.client.gui.socialDangerText
import org.melmevik.oneconfig.api.ui.v1.components.MenuAction
import org.melmevik.polyplus.client.gui.kitDangerColor
import androidx.compose.foundation.text.BasicText
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.Constraints
import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.resolver.ServerAddress
import net.minecraft.network.chat.Component
import org.melmevik.polyplus.client.gui.serveredit.DriveServerProbe
import org.melmevik.polyplus.client.gui.serveredit.ServerEditDialog
import org.melmevik.polyplus.client.gui.serveredit.ServerStatusProbe
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import org.melmevik.oneconfig.api.ui.v1.components.PlayerHead
import org.melmevik.oneconfig.api.ui.v1.components.TabItem
import org.melmevik.polyplus.client.PolyPlusLobbyConfig
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.unit.coerceAtLeast
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import org.melmevik.oneconfig.api.ui.v1.components.reorderAutoScroll
import org.melmevik.oneconfig.api.ui.v1.components.reorderContainer
import org.melmevik.oneconfig.api.ui.v1.components.reorderOverlay
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.focusProperties
import org.melmevik.oneconfig.api.ui.v1.components.AnchoredPopupButton
import org.melmevik.oneconfig.api.ui.v1.components.MenuList
import org.melmevik.oneconfig.api.ui.v1.components.Placement
import org.melmevik.oneconfig.api.ui.v1.components.DialogButtons
import org.melmevik.oneconfig.api.ui.v1.components.DialogTitle
import org.melmevik.oneconfig.api.ui.v1.components.TextField
import org.melmevik.oneconfig.api.ui.v1.components.MenuEntry
import org.melmevik.oneconfig.api.ui.v1.components.MenuHeading
import org.melmevik.oneconfig.api.ui.v1.components.MenuItemSize
import org.melmevik.oneconfig.api.ui.v1.components.MenuRadioGroup
import org.melmevik.polyplus.client.gui.serveredit.ServerPreviewCard

private const val SORT_MENU_WIDTH = 220

private const val GRID_ICON = "dots-grid"

private const val LIST_ICON = "align-left"

private val DirectPreviewHeight = 220.dp

const val FOLDER_ICON = "folder"

const val FOLDER_NAME_MAX = 32

private val MENU_GAP = 8.dp

private val ACTION_GAP = 8.dp

/**
 * Width kept free for the header's search field: serverActionsContent caps the action row at the
 * available width minus this and ACTION_GAP.
 */
private val SEARCH_MIN_WIDTH = 200.dp

private val REALMS_MAX_HEIGHT = 236.dp

private val REALM_MOTD_HEIGHT = 34.dp

/**
 * Smallest cell width for every server and realm grid here. The adaptive lazy grids,
 * realmCardGridContent and DraggableServerSlots all derive their column counts from it.
 */
private val SERVER_CARD_MIN_WIDTH = 320.dp

/**
 * Vertical gap between rows in list view, used by GroupedServerList and by DraggableServerSlots
 * when the list layout is on.
 */
private val SERVER_ROW_GAP = 6.dp

/**
 * Favicon size on a server card; RealmCard reuses it through SERVER_CARD_ICON_8 so realm heads
 * match. At 56dp ServerIcon picks the 12dp corner, because 56 is above its 48dp threshold.
 */
private val SERVER_CARD_ICON = 56.dp

private const val SERVER_CARD_WASH = 0.35f

private const val VANILLA_MOTD_WIDTH = 271

private const val VANILLA_MOTD_LINES = 2

private val MOTD_SIZE = 12.sp

private val MOTD_LINE_HEIGHT = 17.sp

private const val SEPARATOR = " \u00b7 "

private val REALM_ROW_GAP = 6.dp

/**
 * Full lobby page: scrim, server browser, friends panel on the right, then whichever dialogs
 * LobbyShell's state asks for. Children of the BoxScope draw in call order, so the dialogs are
 * composed last to sit above the browser and the panel.
 */
@Composable
fun BoxScope.MultiplayerPage(
    lobby: LobbyShell,
) {
    // One availability value feeds both the friends query and the panel, so the two react to the
    // same social state.
    val availability = rememberAvailability()
    val friends = rememberOnlineFriends(availability)
    // Refresh realms when the page opens.
    LaunchedEffect(Unit) { LobbyRealms.refresh() }

    // Composed first, so it lies beneath everything composed after it in this box.
    PageScrim()

    // Callbacks are remembered per lobby, so ServerBrowser gets the same lambda instances across
    // recompositions instead of new ones on every pass.
    val onBack = remember(lobby) { { lobby.show(LobbyPage.Home) } }
    val onDirect = remember(lobby) { { lobby.directOpen = true } }
    // Deleting only records the entry; DeleteServerDialog below is shown while lobby.deleting is
    // non-null and removes the server only on confirm.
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

    // Aligned to the top end of the same box as the browser, one LobbyLayout.unitWidth wide and
    // full height.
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

    // The dialog exists only while directOpen is set, so its address, error flag and probe start
    // fresh each time it opens.
    if (lobby.directOpen) {
        val onDismiss = remember(lobby) { { lobby.directOpen = false } }
        DirectConnectDialog(lobby, onDismiss)
    }

    // onConfirm is keyed on the entry as well as the lobby, so it never closes over an earlier
    // pending entry.
    lobby.deleting?.let { entry ->
        val onConfirm = remember(lobby, entry) { { lobby.forget(entry) } }
        val onDismiss = remember(lobby) { { lobby.deleting = null } }
        DeleteServerDialog(entry, onConfirm, onDismiss)
    }

    // The add/edit form the rows' Add and Edit open (LobbyShell.addServer/editServer).
    lobby.editing?.let { edit ->
        val onDismiss = remember(lobby) { { lobby.editing = null } }
        // The pending edit's server and index go to the form with LobbyShell's finish callbacks as
        // bound references; dismissing only clears lobby.editing.
        ServerEditDialog(edit.server, edit.index, lobby::finishEdit, lobby::finishDelete, onDismiss)
    }

    // Always composed; it draws nothing until a menu puts a prompt into servers.folderPrompt.
    FolderPromptDialog(lobby.servers)
}

/**
 * The server browser over a world (ServersShellScreen): no friends panel; back goes to [toPlay], and a
 * join leaves the world through PartyJoin ([LobbyShell.inGame]).
 */
@Composable
fun InGameServersPage(lobby: LobbyShell, toPlay: () -> Unit) = Box(Modifier.fillMaxSize()) {
    val onDirect = remember(lobby) { { lobby.directOpen = true } }
    val onDelete = remember(lobby) { { entry: ServerEntry -> lobby.deleting = entry } }
    // Back goes to toPlay instead of the home page, and the whole box is padded by margin because
    // no friends column sits beside it.
    ServerBrowser(lobby, toPlay, onDirect, onDelete, Modifier.padding(LobbyLayout.margin).fillMaxSize())
    if (lobby.directOpen) DirectConnectDialog(lobby, remember(lobby) { { lobby.directOpen = false } })
    lobby.deleting?.let { entry -> DeleteServerDialog(entry, { lobby.forget(entry) }, { lobby.deleting = null }) }
    lobby.editing?.let { edit -> ServerEditDialog(edit.server, edit.index, lobby::finishEdit, lobby::finishDelete, { lobby.editing = null }) }
    // Same folder prompt handling as the lobby page, so folder menus work in this screen too.
    FolderPromptDialog(lobby.servers)
}

/**
 * Shows the dialog for the kind of prompt in servers.folderPrompt. Each confirm path changes
 * LobbyServers and then clears folderPrompt, and dismissing clears it with no change. Because
 * folderPrompt holds a single value, at most one folder dialog is open at a time.
 */
@Composable
private fun FolderPromptDialog(servers: LobbyServers) {
    // One close lambda, remembered per servers, serves all three prompt kinds.
    val close = remember(servers) { { servers.folderPrompt = null } }

    when (val prompt = servers.folderPrompt) {
        null -> {}
        is MoveFolderPrompt -> {
            // The field starts with the folder this server's address is filed under, or empty when
            // it has none.
            val current = ServerFolders.folderOf(prompt.entry.data.ip).orEmpty()
            // Every existing folder name is offered as a suggestion chip.
            val known = ServerFolders.names()
            FolderNameDialog(
                title = "Move to folder",
                initial = current,
                confirmLabel = "Move",
                onDismiss = close,
                suggestions = known,
                onConfirm = remember(servers, prompt) {
                    { name: String ->
                        servers.setFolder(prompt.entry, name)
                        // FolderNameDialog only reports the name, so the prompt is cleared here
                        // after the move; without this the dialog would stay open.
                        servers.folderPrompt = null
                    }
                },
            )
        }
        is RenameFolderPrompt -> FolderNameDialog(
            title = "Rename folder",
            initial = prompt.folder,
            confirmLabel = "Rename",
            onDismiss = close,
            onConfirm = remember(servers, prompt) {
                { name: String ->
                    servers.renameFolder(prompt.folder, name)
                    servers.folderPrompt = null
                }
            },
        )
        is DeleteFolderPrompt -> {
            val name = prompt.folder
            // Danger-styled confirmation with a trash icon; a click outside counts as dismiss, and
            // confirm deletes the folder and then closes the prompt.
            ConfirmDialog(
                title = "Delete $name?",
                body = "The servers in it stay in your list.",
                confirmText = "Delete folder",
                onConfirm = remember(servers, prompt, close) {
                    {
                        servers.deleteFolder(prompt.folder)
                        close()
                    }
                },
                onDismiss = close,
                cancelText = "Cancel",
                danger = true,
                icon = "trash",
                dismissOnOutsideClick = true,
            )
        }
    }
}

/**
 * Prompts for a single folder name; `suggestions` are offered as chips that fill in the field.
 */
@Composable
private fun FolderNameDialog(
    title: String,
    initial: String,
    confirmLabel: String,
    onDismiss: () -> Unit,
    suggestions: List<String> = emptyList(),
    onConfirm: (String) -> Unit,
) {
    // Seeded from initial on first composition only, so a later change to initial does not
    // overwrite what the user has typed.
    var name by remember { mutableStateOf(initial) }
    val focus = remember { FocusRequester() }
    // 400dp wide; a click outside the dialog dismisses it.
    ModalDialog(onDismiss = onDismiss, width = 400.dp, dismissOnOutsideClick = true) {
        // The primary action hands over the trimmed name and is disabled while the name is blank:
        // "  Hub " is confirmed as "Hub", and "   " cannot be confirmed.
        DialogContent(
            title = title,
            primaryLabel = confirmLabel,
            onPrimary = { onConfirm(name.trim()) },
            primaryEnabled = name.isNotBlank(),
            onCancel = onDismiss,
        ) {
            FieldStack {
                // Focus is requested once, when the fields first compose, so typing goes straight
                // into the name field.
                LaunchedEffect(Unit) { focus.requestFocus() }
                // Enter makes the same blank check as the disabled Confirm button, so both paths
                // confirm the same trimmed name and neither accepts a blank one.
                FieldText(
                    value = name,
                    onValueChange = { name = it },
                    placeholder = "Folder name",
                    focusRequester = focus,
                    onEnter = { if (name.isNotBlank()) onConfirm(name.trim()) },
                )
                // The chip row is left out when there is nothing to suggest, as for Rename; it
                // scrolls sideways when the names are wider than the dialog.
                if (suggestions.isNotEmpty()) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        modifier = Modifier.horizontalScroll(rememberScrollState()),
                    ) {
                        for (existing in suggestions) {
                            // A chip replaces the whole field with that folder name; it does not
                            // confirm.
                            Button(
                                onClick = { name = existing },
                                type = ButtonType.Ghost,
                                size = ComponentSize.S,
                            ) { Text(existing) }
                        }
                    }
                }
            }
        }
    }
}

/** Online friends only, refreshed when social features are allowed, with their names resolved. */
@Composable
private fun rememberOnlineFriends(availability: SocialAvailability): List<OnlineFriend> {
    // Both repositories are collected as state, so the caller recomposes whenever the friends list
    // or the resolved names change.
    val friends by FriendsRepository.friends.collectAsState()
    val names by PlayerNamesRepository.names.collectAsState()
    val online = friends.filter { it.online }
    // Anything other than Declined counts as ready, including SignedOut and Connecting.
    val ready = availability != SocialAvailability.Declined
    // Keyed on ready, so the refresh runs on first composition and again whenever availability
    // moves into or out of Declined; it also needs PrivacyConsent to allow online services.
    LaunchedEffect(ready) { if (ready && PrivacyConsent.allowsOnlineServices()) FriendsRepository.refreshAll() }
    // Restarts whenever the online list changes and asks the names repository to resolve those
    // players.
    LaunchedEffect(online) { PlayerNamesRepository.resolve(online.map { it.player }) }
    // A name already in the collected map wins; otherwise nameOr supplies one. The head seed comes
    // from seedOf on the player id.
    return online.map {
        OnlineFriend(names[it.player] ?: PlayerNamesRepository.nameOr(it.player), seedOf(it.player), true, "Online")
    }
}

/** Draws the friends list, its empty states and the consent prompt. */
@Composable
private fun FriendsPanel(friends: List<OnlineFriend>, availability: SocialAvailability, modifier: Modifier) {
    // Set by the panel's Enable button. While it is true and social is Declined, the consent step
    // replaces the panel.
    var localConsent by remember { mutableStateOf(false) }
    // A signed-in session overrides a stale SignedOut.
    val resolved = if (availability == SocialAvailability.SignedOut && org.melmevik.polyplus.client.social.GalaSocialBridge.isSignedIn()) SocialAvailability.Ready else availability

    // Social declined and consent requested: the panel becomes the consent step; both actions close it.
    if (resolved == SocialAvailability.Declined && localConsent) {
        // Accepting and dismissing both reset localConsent, so on the next composition the panel
        // shows whatever availability then reports.
        org.melmevik.polyplus.client.gui.lobbyshell.ConsentStep(
            reason = "Seeing which friends are online needs online services.",
            modifier = modifier,
            onAccepted = { localConsent = false },
            onDismiss = { localConsent = false },
        )
        return
    }
    // The caller's placement comes first, then the panel surface, then 16dp of padding inside it.
    val panelModifier = modifier.panel().padding(16.dp)
    Column(modifier = panelModifier, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        PanelTitle("Friends")
        // Empty states take all the space under the title through weight.
        val fill = Modifier.fillMaxWidth().weight(1f)
        when (resolved) {
            SocialAvailability.Declined -> EmptyState("Online services are off", fill, "Turn them on to see which friends are online.") {
                // The button label turns to the warning colour when LoomBridge.consentCallout()
                // returns true, and to the primary text colour otherwise.
                androidx.compose.material3.TextButton(onClick = { localConsent = true }) {
                    androidx.compose.material3.Text(
                        "Enable online services",
                        style = org.melmevik.polyplus.client.ui.components.PolyplusTokens.LabelSm,
                        color = if (org.melmevik.polyplus.client.LoomBridge.consentCallout()) org.melmevik.polyplus.client.ui.components.PolyplusTokens.Warn else org.melmevik.polyplus.client.ui.components.PolyplusTokens.FgPrimary,
                    )
                }
            }
            SocialAvailability.SignedOut -> EmptyState("Not signed in", fill, "Friends need a signed-in Gala Account.") {
                Text(
                    "Sign in to see your friends here.",
                    style = PolyplusTokens.LabelSm,
                    color = PolyplusTokens.Fg3,
                )
            }
            // While connecting, the empty state shows only when no friends are known yet; with
            // some friends known, control falls through to the list below.
            SocialAvailability.Connecting -> if (friends.isEmpty()) EmptyState("Connecting", fill) else Unit
            SocialAvailability.Ready -> Unit
        }

        // Only Ready, or Connecting with friends already known, goes on to the list.
        if (resolved == SocialAvailability.Ready || (resolved == SocialAvailability.Connecting && friends.isNotEmpty())) {
            // Reached for Ready with an empty list, which gets its own message, unlike the
            // Connecting case above.
            if (friends.isEmpty()) {
                EmptyState("No friends online", Modifier.fillMaxWidth().weight(1f), "Friends show up here when they are online.")
            } else {
                // Each friend is a row with a presence dot and two lines. The second line says In
                // session, Online or Offline, and only In session uses the warning colour.
                ScrollFade(Modifier.fillMaxWidth().weight(1f), 8.dp) {
                    friends.forEach { friend ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            StatusDot(filled = friend.online, inSession = friend.inSession)
                            Column(modifier = Modifier.padding(horizontal = 8.dp)) {
                                Text(friend.name, style = PolyplusTokens.LabelSm, color = PolyplusTokens.FgPrimary)
                                val sub = if (friend.inSession) "In session" else if (friend.online) "Online" else "Offline"
                                Text(sub, style = PolyplusTokens.LabelSm, color = if (friend.inSession) PolyplusTokens.Warn else PolyplusTokens.Fg3)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Gap between the sort button and its popup; zero places the popup flush against the button.
 */
private val MENU_GAP_5 = 0.dp

/** Popup menu for choosing the server list's sort order. */
@Composable
private fun SortMenu(servers: LobbyServers) {
    servers.folderRevision // recompose on change
    // The current sort is read straight from ServerFolders, not from Compose state, so it
    // refreshes only when something this composable reads changes, such as folderRevision above.
    val sort = ServerFolders.sort()
    NavPopupButton("align", "Sort: " + sortLabel(sort), MENU_GAP_5) { close ->
        PopupList(width = 210.dp, close = close) {
            // One item per Sort value. The active one is drawn in gold with a tick. Custom gets
            // the list icon and the others the alphabetical icon. Picking an item sets the sort
            // and then closes the popup through PopupItem.
            ServerFolders.Sort.entries.forEach { option ->
                val active = option == sort
                PopupItem(
                    if (option != ServerFolders.Sort.CUSTOM) Fa.SORT_ALPHA_ASC else Fa.LIST,
                    sortLabel(option),
                    accent = if (active) gold else null,
                    active = active
                ) { servers.setSort(option) }
            }
        }
    }
}

/**
 * Labels for the sort modes, shared by the sort button's caption and its menu rows. The when is
 * exhaustive, so every new Sort value needs a label here.
 */
internal fun sortLabel(sort: ServerFolders.Sort) = when (sort) {
    ServerFolders.Sort.CUSTOM -> "Custom"
    ServerFolders.Sort.A_Z -> "A\u2013Z"
    ServerFolders.Sort.Z_A -> "Z\u2013A"
}

/**
 * The actions row above the server list (serverActionsContent): direct connect, the mods' buttons,
 * Realms (when supported and not hidden), refresh, sort and the layout toggle.
 */
@Composable
private fun ServerActions(
    lobby: LobbyShell,
    sortable: Boolean,
    listView: Boolean,
    onDirect: () -> Unit,
    modButtons: List<ServerListModButton>,
    onLayout: (Boolean) -> Unit
) {
    // The Realms button shows only when Realms is supported and the main-menu option does not hide
    // it.
    val realms = PolyPlusMainMenuConfig.realmsSupported() && !PolyPlusMainMenuConfig.hideMainMenuRealms
    // BoxWithConstraints gives serverActionsContent the maxWidth it needs to leave room for the
    // search field.
    BoxWithConstraints { serverActionsContent(onDirect, modButtons, realms, lobby, sortable, listView, onLayout) }
}

/** Turns mouse-wheel scrolling into horizontal scrolling of [state]. */
private fun Modifier.wheelScrollsHorizontally(state: ScrollState): Modifier = pointerInput(state) {
    // Where the scroll is heading, so quick wheel ticks add up instead of restarting.
    var target = 0f
    // coroutineScope lets the loop launch scroll animations without waiting for them, so wheel
    // events keep being read while one animates.
    coroutineScope {
        awaitPointerEventScope {
            while (true) {
                val event = awaitPointerEvent()
                // Only scroll events are handled; presses, moves and the rest pass through
                // untouched.
                if (event.type != PointerEventType.Scroll) continue
                val change = event.changes.firstOrNull() ?: continue
                val delta = change.scrollDelta.y
                if (delta == 0f) continue
                // With no animation running, target resyncs to the real position, for example
                // after a drag moved the row. While one runs, ticks build on the last target: from
                // value 100 with maxValue 300, two ticks of delta 1 give targets 140 and then 180,
                // and anything past 300 is clamped to 300.
                if (!state.isScrollInProgress) target = state.value.toFloat()
                // Each wheel unit moves 40px along the row; a positive vertical delta scrolls
                // toward the end, a negative one toward the start.
                target = (target + delta * 40f).coerceIn(0f, state.maxValue.toFloat())
                // Consuming the change marks the wheel event as handled for the other pointer
                // handlers that check it.
                change.consume()
                val to = target.roundToInt()
                // Each tick launches animateScrollTo toward the newest target. ScrollState lets
                // only one scroll run at a time, so the newer animation takes over from the one
                // still in progress.
                launch { state.animateScrollTo(to) }
            }
        }
    }
}

/**
 * Flat grid for the ordered list. rememberServerReorder gets the shown entries, canReorder and the
 * grid state, and its result drives both the grid's items and the drag overlay.
 */
@Composable
private fun ServerGrid(
    lobby: LobbyShell,
    shown: List<ServerEntry>,
    canReorder: Boolean,
    onDelete: (ServerEntry) -> Unit,
    modifier: Modifier
) {
    val gridState = rememberLazyGridState()
    val reorder = rememberServerReorder(lobby, shown, canReorder, gridState)
    ScrollContainer(gridState, modifier, horizontal = false) {
        ServerGridContent(reorder, gridState, canReorder, lobby, onDelete)
    }
}

/**
 * Grid for a folder or section layout, with no drag handling here: canMove only reaches the cards
 * and their menus.
 */
@Composable
private fun GroupedServerGrid(
    lobby: LobbyShell,
    slots: List<ServerSlot>,
    canMove: Boolean,
    onDelete: (ServerEntry) -> Unit,
    modifier: Modifier
) {
    val gridState = rememberLazyGridState()
    ScrollContainer(gridState, modifier, horizontal = false) {
        GroupedServerGridContent(gridState, slots, lobby, canMove, onDelete)
    }
}

/**
 * Banner strip of a server's backdrop at the given height; reading ServerRevisions.of(data) ties
 * its recomposition to that server's revision.
 */
@Composable
fun ServerBanner(data: ServerData, revision: Int, height: Dp) {
    ServerRevisions.of(data)  // icon (and backdrop) land → repaint
    ServerBackdrop(data, Modifier.fillMaxWidth().height(height))
}

@Composable
fun ServerIcon(data: ServerData, revision: Int, size: Dp) {
    // Reading the server's revision makes the icon recompose when that revision changes, for
    // example after new icon bytes arrive.
    ServerRevisions.of(data)
    // A null favicon falls back to a bundled image below.
    val favicon = rememberFavicon(data.iconBytes)
    // Corner radius from the theme; icons larger than 48dp get a rounder corner.
    val panel = if (size > 48.dp) 12.dp else 8.dp
    val shape = OneConfigTheme.shape(panel)

    val iconModifier = Modifier
        .size(size)
        .clip(shape)
        .background(OneConfigTheme.current.componentBackground)
        .border(1.dp, socialBorderColor, shape)

    // No filtering, so small favicons stay sharp when scaled up.
    if (favicon != null) Image(
        bitmap = favicon,
        contentDescription = null,
        modifier = iconModifier,
        contentScale = ContentScale.Crop,
        filterQuality = FilterQuality.None
    )
    else {
        // An address that contains the checked name, in any letter case, gets its own bundled
        // image; every other server without a favicon gets the generic one.
        val hypixel = data.ip.contains("hypixel", true)
        RasterImage(
            "assets/polyplus/mainmenu/" + if (hypixel) "hypixel.png" else "server.png",
            iconModifier, ContentScale.Crop
        )
    }
}

// This file shows part of the class LobbyMultiplayerPageKt. This part holds the ServerCard
// composable, which draws one server entry with its icon, text, menu and click handling.
// Members used here and declared in other parts:
// private val SERVER_CARD_ICON: Dp
// fun ServerIcon(data: ServerData, revision: Int, size: Dp)
// fun serverMenuItems(shell: LobbyShell, entry: ServerEntry, canReorder: Boolean, compact: Boolean = false, onDelete: (ServerEntry) -> Unit, showDelete: Boolean): List<Any>
// private fun ServerText(entry: ServerEntry, revision: Int, pinned: Boolean)

/**
 * One server as its own card: icon, text and a ⋮ actions menu, washed with
 * the server's colours. The whole card doubles as the drag handle and a
 * join/select button.
 */
@Composable
private fun ServerCard(
    lobby: LobbyShell,
    entry: ServerEntry,
    canReorder: Boolean,
    onDelete: (ServerEntry) -> Unit,
    modifier: Modifier,
    drag: Modifier = Modifier
) {
    val servers = lobby.servers
    val data = entry.data
    // Passed on to the icon and the text, which also read the per-server revision themselves.
    val revision = servers.revision

    val hover = rememberHoverState()
    // Drives the card frame and the click semantics below.
    val selected = lobby.isSelected(data)
    val onJoin = { lobby.join(data) }
    val onSelect = { lobby.select(data) }
    // rememberCardClick gets both the join and the select callbacks, and its result is the card's
    // only click handler.
    val onClick = rememberCardClick(onJoin, onSelect)

    // Pings when the card enters composition and again if the card is reused for different
    // ServerData. A card that scrolls out of a lazy grid leaves composition, so scrolling it back
    // pings again.
    LaunchedEffect(data) { servers.ping(data) }

    // The caller's modifier comes first, so animateItem, alpha or the overlay position wrap the
    // card frame.
    val surface = modifier.cardFrame(selected = selected, hovered = hover.hovered)

    // The context menu uses serverMenuItems with vertical and folders left false, so it offers
    // Move left/right and no folder actions. selected.takeIf passes true or null, never false, so
    // an unselected card carries no selection state. The drag modifier is chained last.
    Box(
        modifier = surface
            .contextMenu(
                entries = { serverMenuItems(lobby, entry, canReorder, onDelete = onDelete) }
            )
            .hoverable(hover.interactionSource)
            .oneConfigClickable(
                // Accessible name: the server's shown name.
                contentDescription = data.getShownName(),
                onClick = onClick,
                selected = selected.takeIf { it },
                clipShape = OneConfigTheme.shape(16.dp)
            )
            .then(drag)
    ) {
        // Base wash in the server's colours over the card surface.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .serverWash(data, strength = 0.35f)
                .padding(start = 12.dp, top = 10.dp, end = 6.dp, bottom = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            ServerIcon(data, revision, SERVER_CARD_ICON)
            // Only the text box takes weight, so a long name ellipsizes instead of pushing the
            // menu button out of the row.
            Box(modifier = Modifier.weight(1f)) { ServerText(entry, revision, pinned = servers.isPinned(data)) }
            ServerMoreMenu(lobby, entry, canReorder, onDelete, false)
        }
    }
}

/**
 * Height in dp beyond which the realm list scrolls inside its own box instead of growing the page.
 */
private const val REALMS_MAX_HEIGHT_7 = 300f

/**
 * Gap in dp between realms in list view; grid view uses PageGrid.gap instead.
 */
private const val REALM_ROW_GAP_7 = 14f

// Realms section: a header, then either a vertical list of realm rows or a grid of realm cards.
@Composable
private fun RealmsSection(lobby: LobbyShell, realms: List<RealmEntry>, listView: Boolean, modifier: Modifier) {
	Column(
		modifier = modifier,
		verticalArrangement = Arrangement.spacedBy(if (listView) REALM_ROW_GAP_7.dp else PageGrid.gap),
		horizontalAlignment = Alignment.Start
	) {
		// The header counts every known realm, not only the ones left in realms after the search.
		RealmsHeader(lobby, LobbyRealms.realms.size)
		// A collapsed section, or a filtered list with no realms left, shows only the header.
		if (!LobbyRealms.collapsed && realms.isNotEmpty()) {
			// Capped at REALMS_MAX_HEIGHT_7 with its own vertical scroll, so a long realm list
			// does not push the servers below off the page.
			Column(
				Modifier.fillMaxWidth().heightIn(max = REALMS_MAX_HEIGHT_7.dp).verticalScroll(rememberScrollState()),
				verticalArrangement = Arrangement.spacedBy(if (listView) REALM_ROW_GAP_7.dp else PageGrid.gap),
				horizontalAlignment = Alignment.Start
			) {
				// key(realm.key) keeps each row's remembered hover and click state with its own
				// realm when the list changes.
				if (listView) for (realm in realms) key(realm.key) { RealmRow(lobby, realm) }
				else RealmCardGrid(lobby, realms)
			}
		}
	}
}

// Card grid laid out against the available width.
@Composable
private fun RealmCardGrid(lobby: LobbyShell, realms: List<RealmEntry>) {
	// The scope is passed on so realmCardGridContent can read maxWidth.
	BoxWithConstraints(Modifier.fillMaxWidth()) { realmCardGridContent(realms, lobby, this) }
}

/**
 * Realm heads use the same size as server favicons.
 */
private val SERVER_CARD_ICON_8 = SERVER_CARD_ICON

// One realm entry in the lobby list: head, name and more-menu, with hover, selection,
// click and context-menu handling.
@Composable
private fun RealmCard(lobby: LobbyShell, realm: RealmEntry, modifier: Modifier) {
    val hover = rememberHoverState()
    val selected = lobby.isSelected(realm)
    // Play and select are remembered per lobby and realm, so rememberCardClick gets stable
    // callbacks.
    val playRealm = remember(lobby, realm) { { lobby.playRealm(realm) } }
    val select = remember(lobby, realm) { { lobby.select(realm) } }
    val onClick = rememberCardClick(playRealm, select)
    // Frame, context menu and hover go onto the caller's modifier before clickable. The realm's
    // name is the accessible label and, as in ServerCard, selected is passed as true or null.
    val cardModifier = modifier.cardFrame(selected, hover.hovered)
        .contextMenu { realmMenuItems(lobby, realm) }
        .hoverable(hover.interactionSource)
    Box(
        modifier = cardModifier.oneConfigClickable(
            realm.name,
            onClick,
            selected = selected.takeIf { it },
            shape = OneConfigTheme.shape(16.dp),
        ),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 12.dp, top = 10.dp, end = 6.dp, bottom = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RealmHead(realm, SERVER_CARD_ICON_8)
            // Pinned state is looked up by realm id, apart from the pins of servers.
            Box(Modifier.weight(1f)) { RealmText(realm, lobby.servers.isRealmPinned(realm.id)) }
            RealmMoreMenu(lobby, realm)
        }
    }
}

private val REALM_MOTD_HEIGHT_9 = 38.dp

@Composable
private fun RealmText(realm: RealmEntry, pinned: Boolean) {
    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            // The name stays on one line and ellipsizes; weight with fill false lets it shrink for
            // the pin mark without stretching when it is short.
            Text(realm.name, modifier = Modifier.weight(1f, fill = false), style = OneConfigTheme.current.typography.heading.copy(fontWeight = FontWeight.Medium), maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false)
            if (pinned) PinnedMark()
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            RealmStatusBadge(realm)
            // A problem line wins over the detail line, and reads as a danger warning.
            val warning = realm.warning
            val line = warning ?: realm.detail
            val color = if (warning != null) socialDangerText else OneConfigTheme.current.mutedText
            Text(line, color = color, style = OneConfigTheme.current.typography.small, maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false)
        }
        // Reserve room for a two-line description so every realm row is the same height.
        Box(modifier = Modifier.fillMaxWidth().height(REALM_MOTD_HEIGHT_9), contentAlignment = Alignment.TopStart) {
            Text(realm.motd, color = OneConfigTheme.current.mutedText, style = OneConfigTheme.current.typography.small, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}

/**
 * The actions for one server row. `entry` is the row the actions act on. `vertical` picks Move up/down
 * over Move left/right. Move up/down surface only for saved servers in custom sort when `canReorder` is
 * set. `folders` adds the folder actions. When `onDelete` is set, Delete joins the saved-server actions,
 * styled as a destructive action.
 *
 * Delete closes over the row it removes, never the selection. Every row is non-destructive except Delete.
 */
fun serverActions(
    lobby: LobbyShell,
    entry: ServerEntry,
    canReorder: Boolean,
    onDelete: ((ServerEntry) -> Unit)?,
    vertical: Boolean = false,
    folders: Boolean = false,
): List<ServerAction> {
    val servers = lobby.servers
    // Moving needs all three: the caller allows reordering, the entry is a saved server, and the
    // sort is Custom.
    val canMove = canReorder && entry.kind == ServerKind.SAVED &&
        org.melmevik.polyplus.client.featured.ServerFolders.sort() ==
        org.melmevik.polyplus.client.featured.ServerFolders.Sort.CUSTOM
    // Siblings are looked up only when moving is possible; otherwise position becomes -1 and no
    // move items are built.
    val siblings = if (canMove) servers.folderSiblings(entry) else emptyList()
    // The position is found by ServerData equality and drives the enabled state of both move
    // items.
    val position = siblings.indexOfFirst { it.data == entry.data }
    // Save and pin are built up front because the unsaved and featured branches share them.
    val save = ServerAction(MenuAction("Save to list", { servers.saveUnsaved(entry) }, "plus"))
    val pinned = servers.isPinned(entry.data)
    // Unpinning is always enabled; pinning needs servers.canPin(), so Pin to home is greyed out
    // when canPin() is false.
    val pin = ServerAction(
        MenuAction(
            if (pinned) "Unpin from home" else "Pin to home",
            { servers.setPinned(entry.data, !pinned) },
            icon = if (pinned) "star-filled" else "star",
            enabled = pinned || servers.canPin(),
        ),
    )
    return when (entry.kind) {
        ServerKind.SAVED -> listOfNotNull(
            if (canMove) ServerAction(
                MenuAction(if (vertical) "Move up" else "Move left", {
                    // -1 moves toward the front, enabled only after the first sibling. rotation
                    // turns the arrow icon: 0 or 180 for vertical labels, -90 or 90 for horizontal
                    // ones.
                    servers.moveInFolder(
                        entry,
                        -1,
                    )
                }, enabled = position > 0),
                rotation = if (vertical) 0f else -90f,
            ) else null,
            if (canMove) ServerAction(
                MenuAction(if (vertical) "Move down" else "Move right", {
                    // +1 moves toward the end, enabled for positions 0 through lastIndex-1. With 3
                    // siblings, position 2 (the last) and -1 (not found) both disable it.
                    servers.moveInFolder(
                        entry,
                        1,
                    )
                }, enabled = position in 0..<siblings.lastIndex),
                rotation = if (vertical) 180f else 90f,
            ) else null,
            pin,
            if (folders) ServerAction(
                MenuAction("Move to folder…", {
                    // Only opens FolderPromptDialog's move dialog for this entry; nothing changes
                    // until it is confirmed.
                    servers.folderPrompt = MoveFolderPrompt(entry)
                }, icon = "folder"),
            ) else null,
            if (folders && org.melmevik.polyplus.client.featured.ServerFolders.folderOf(entry.data.ip) != null)
                ServerAction(MenuAction("Remove from folder", { servers.setFolder(entry, "") }, icon = "close"))
            else null,
            ServerAction(
                MenuAction("Edit", { lobby.editServer(entry) }, icon = "assets/polyplus/mainmenu/edit-02.svg"),
            ),
            // Delete is offered only for saved servers, styled as destructive.
            onDelete?.let { delete -> ServerAction(MenuAction("Delete", { delete(entry) }, icon = "trash", danger = true, color = kitDangerColor)) },
        )
        // Unsaved pairs Save with Pin; featured entries add Dismiss when their campaign allows it.
        ServerKind.UNSAVED -> listOf(save, pin)
        ServerKind.FEATURED, ServerKind.SPONSORED -> {
            // Dismiss is offered only when the entry's campaign allows dismissing in the server
            // list; otherwise campaign is null and filterNotNull drops the item.
            val campaign = entry.featured?.featured?.takeIf { it.dismissibleInServerList }
            listOf(
                save,
                pin,
                campaign?.let {
                    // Dismissal goes by campaign id through FeaturedServers.
                    ServerAction(
                        MenuAction(
                            "Dismiss",
                            { org.melmevik.polyplus.client.featured.FeaturedServers.dismissMultiplayer(it.campaignId) },
                            icon = "close",
                        ),
                    )
                },
            ).filterNotNull()
        }
        // LAN entries get no actions.
        ServerKind.LAN -> emptyList()
    }
}

/**
 * The row menu for a folder: Move up/down (custom sort only), Rename and Delete folder.
 */
fun folderMenuItems(servers: LobbyServers, slot: FolderSlot): List<MenuAction> {
    // Folder moves, like server moves, exist only under Custom sort.
    val custom = org.melmevik.polyplus.client.featured.ServerFolders.sort() ==
        org.melmevik.polyplus.client.featured.ServerFolders.Sort.CUSTOM
    // The index in slot.order drives the enabled states. In order [A, B, C], A can only move down
    // and C only up; -1, a folder missing from the order, disables both.
    val index = slot.order.indexOf(slot.folder)
    return listOfNotNull(
        if (custom) MenuAction("Move up", {
            servers.moveFolder(slot.folder, -1, slot.order)
        }, enabled = index > 0) else null,
        if (custom) MenuAction("Move down", {
            servers.moveFolder(slot.folder, 1, slot.order)
        }, enabled = index in 0..<slot.order.lastIndex) else null,
        MenuAction("Rename", {
            // Rename and Delete folder only open prompts; FolderPromptDialog applies them.
            servers.folderPrompt = RenameFolderPrompt(slot.folder)
        }, icon = "assets/polyplus/mainmenu/edit-02.svg"),
        MenuAction("Delete folder", {
            servers.folderPrompt = DeleteFolderPrompt(slot.folder)
        }, icon = "trash", danger = true, color = kitDangerColor),
    )
}

/** The row menu for a server: Join, followed by the items of [serverActions]. */
fun serverMenuItems(lobby: LobbyShell, entry: ServerEntry, canReorder: Boolean = false, vertical: Boolean = false, onDelete: ((ServerEntry) -> Unit)? = null, folders: Boolean = false): List<MenuAction> {
    // Join always heads the menu, for every kind, including LAN, which gets no other actions.
    val join = MenuAction("Join", { lobby.join(entry.data) }, icon = "assets/polyplus/mainmenu/log-in-04.svg")
    // Only each ServerAction's MenuAction is kept; the arrow rotation is not carried into this
    // list.
    return listOf(join) + serverActions(lobby, entry, canReorder, onDelete, vertical, folders).map { it.item }
}

// Lays out a server's shown name, its pinned mark, its incompatible tag, its player tooltip and its MOTD.
@Composable
private fun ServerText(entry: ServerEntry, revision: Int, pinned: Boolean) {
    val data = entry.data
    // Read so the text recomposes when this server's revision changes.
    ServerRevisions.of(data)
    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(data.shownName, modifier = Modifier.weight(1f, fill = false),
                style = OneConfigTheme.current.typography.heading.copy(fontWeight = FontWeight.Medium),
                maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false)
            if (pinned) PinnedMark()
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            // The tag appears only while the server is in the INCOMPATIBLE state.
            if (data.state() == ServerData.State.INCOMPATIBLE) DangerTag("Incompatible".uppercase())
            // The tooltip wraps the serverMeta line; weight with fill false lets it shrink beside
            // the tag.
            PlayerSampleTooltip(data, modifier = Modifier.weight(1f, fill = false)) { Text(getPlayersTooltip(data)) }
        }
        // reserve keeps the MOTD at two lines even when it is empty, so all cards line up.
        MotdText(entry, revision, reserve = true)
    }
}

@Composable
fun MotdText(entry: ServerEntry, revision: Int, modifier: Modifier = Modifier, reserve: Boolean = false) {
  // The entry's revision is read here during composition so the row recomposes when it changes.
  val data = entry.data
  ServerRevisions.of(entry.data)
  // No MOTD for LAN entries, failed servers or a ping still in flight; MotdLines then draws only
  // the reserved blank lines, or nothing at all.
  val motd = if (entry.kind == ServerKind.LAN || LobbyServers.failed(data) || data.state() == ServerData.State.PINGING) null else data.motd
  MotdLines(motd, modifier, reserve)
}

/** What a server's row says of its players, over which the sample tooltip shows: [serverMeta]. */
private fun getPlayersTooltip(data: ServerData): String = serverMeta(data)

fun serverMeta(data: ServerData): String {
  // Both states mean the server answered, so its player data and ping are filled in.
  val answered = data.state() == ServerData.State.SUCCESSFUL || data.state() == ServerData.State.INCOMPATIBLE
  // Order matters: LAN beats failure, failure beats an answer, and anything else is still being
  // checked.
  return when {
    data.isLan -> "Local network"
    LobbyServers.failed(data) -> "Offline"
    // The player count uses locale grouping: 12345 players and a ping of 42 give "12,345 online ·
    // 42 ms" in an English locale. Without player data only "42 ms" remains.
    answered -> listOfNotNull(data.players?.let { "%,d online".format(it.online()) }, "${data.ping} ms").joinToString(" · ")
    else -> "Checking status..."
  }
}

/** Renders a server MOTD as at most two lines; [reserve] pads it to two so rows keep their height. */
@Composable
fun MotdLines(motd: Component?, modifier: Modifier = Modifier, reserve: Boolean = false) {
  val theme = OneConfigTheme.current
  val base = theme.mutedText
  // The surface colour is the popup background over the page surface; motdLines gets it along with
  // the muted fallback colour.
  val surface = theme.popupBackground.compositeOver(theme.pageSurface)
  // Parsing is remembered per MOTD and colour pair, so it does not rerun on unrelated
  // recompositions.
  val parsed = remember(motd, base, surface) { motdLines(motd, base, surface) }
  // parsed holds at most two lines, so the padding count is 0 to 2: a one-line MOTD gets one blank
  // line and a null MOTD gets two.
  val lines = if (reserve) parsed + List(2 - parsed.size) { AnnotatedString("") } else parsed
  // Without reserve, a missing MOTD draws nothing.
  if (lines.isEmpty()) return
  // A fixed line height with trim None gives each of the two lines the same height, blank or not.
  val style = TextStyle(base, fontSize = MOTD_SIZE_12, fontFamily = theme.fontFamily, lineHeight = MOTD_LINE_HEIGHT_12, lineHeightStyle = LineHeightStyle(LineHeightStyle.Alignment.Center, LineHeightStyle.Trim.None))
  val measurer = rememberTextMeasurer()
  BoxWithConstraints(modifier.fillMaxWidth()) {
    val maxLinePx = with(LocalDensity.current) { maxWidth.toPx() }
    // Every line is measured on one line against the box width. The column is drawn only when no
    // line overflows; otherwise the box stays empty.
    if (lines.none { measurer.measure(it, style, maxLines = 1, softWrap = false, constraints = Constraints(maxWidth = maxLinePx.toInt())).didOverflowWidth })
      Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(0.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        for (line in lines)
          BasicText(line, style = style, modifier = Modifier.fillMaxWidth(), overflow = TextOverflow.Clip, maxLines = 1, softWrap = false)
      }
  }
}

/**
 * Text size MotdLines draws MOTDs at; MOTD_LINE_HEIGHT_12 below sets each line's height.
 */
private val MOTD_SIZE_12 = 10.5.sp

private val MOTD_LINE_HEIGHT_12 = 12.sp

/** Splits [component] at 271 font pixels into at most two lines, keeping its colors and styles. */
fun motdLines(
  component: Component?,
  fallback: Color,
  surface: Color,
): List<AnnotatedString> {
  // Null gives no lines, which MotdLines turns into blank lines or nothing.
  if (component == null) return emptyList()
  // The game font wraps the component at 271 of its own pixel units, and only the first two
  // wrapped lines are kept.
  return Minecraft.getInstance().font.split(component, 271).take(2).map { line ->
    val builder = MotdLineBuilder(fallback, fallback, surface)
    // accept visits the line one code point at a time with its style. Each call adds the code
    // point with the style's colour value (null when unset) and its bold, italic, underline and
    // strikethrough flags, and returning true continues to the end.
    line.accept { _, style, codePoint ->
      builder.add(style.color?.value, style.isBold, style.isItalic, style.isUnderlined, style.isStrikethrough, codePoint)
      true
    }
    builder.build()
  }
}

/** Direct connect dialog (directConnectDialogContent): the typed address probed and previewed; Enter or Connect joins. */
@Composable
private fun DirectConnectDialog(
    lobby: LobbyShell,
    onDismiss: () -> Unit,
) {
    // The address text, and whether the last connect attempt was refused; both reset when the
    // dialog leaves composition.
    val address = remember { mutableStateOf("") }
    val invalid = remember { mutableStateOf(false) }
    val focus = remember { FocusRequester() }
    // One status probe per opening of the dialog, remembered so it is reused as the user types.
    val probe = remember { ServerStatusProbe(Minecraft.getInstance(), null) }
    val target = address.value.trim()
    // The trimmed address is validated on every recomposition, and DriveServerProbe gets the
    // target and its validity to keep the probe in step with what was typed.
    val valid = ServerAddress.isValidAddress(target)
    DriveServerProbe(probe, target, valid)
    ModalDialog(onDismiss, width = 440.dp, dismissOnClickOutside = true) {
        directConnectDialogContent(focus, lobby, onDismiss, target, valid, probe, address, invalid)
    }
}

/**
 * Lays friends out as card rows in the given column: head, medium-weight name and a muted detail
 * line, each kept to one ellipsized line.
 */
@Composable
private fun friendsColumnContent(
    friends: List<OnlineFriend>,
    columnScope: ColumnScope,
) {
    columnScope.apply {
        friends.forEach { friend ->
            Row(
                modifier = lobbyHover(friend.name)
                    .fillMaxWidth()
                    .card(8.dp)
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The head is drawn from the friend's seed at 38dp, with a head shape of the same
                // size.
                PlayerHead(
                    friend.seed,
                    38.dp,
                    Modifier,
                    shape = headShape(38.dp),
                )
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = friend.name,
                        style = OneConfigTheme.current.typography.body.copy(fontWeight = FontWeight.Medium),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                    )
                    Text(
                        text = friend.detail,
                        color = OneConfigTheme.current.mutedText,
                        style = OneConfigTheme.current.typography.small,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                    )
                }
            }
        }
    }
}

/**
 * Tabs for every ServerFilter value; a pick writes straight into the state ServerBrowser owns.
 */
@Composable
private fun serverFilterTabs(filter: MutableState<ServerFilter>) {
    UnderlineTabs(
        tabs = ServerFilter.entries.map { TabItem(it, it.label) },
        selected = filter.value,
        onSelect = remember { { value: ServerFilter -> filter.value = value } },
    )
}

private fun serverQueryChanged(query: MutableState<String>, value: String) {
    query.value = value
}

// Persists the chosen server list layout.
private fun listViewChanged(listView: MutableState<Boolean>, value: Boolean) {
    listView.value = value
    // Saved immediately, so the choice survives reopening the page, since ServerBrowser seeds its
    // layout state from this config value.
    PolyPlusLobbyConfig.serverListView = value
    PolyPlusLobbyConfig.save()
}

/**
 * Worked example of the cap below: with maxWidth 900dp the row may be 900 - 200 - 8 = 692dp wide;
 * below 208dp the cap is 0dp.
 */
@Composable
private fun BoxWithConstraintsScope.serverActionsContent(
    onDirect: () -> Unit,
    modButtons: List<ServerListModButton>,
    realms: Boolean,
    lobby: LobbyShell,
    sortable: Boolean,
    listView: Boolean,
    onLayout: (Boolean) -> Unit,
) {
    // Caps the action row so the search field keeps at least its minimum width.
    Row(
        modifier = Modifier.widthIn(max = (maxWidth - SEARCH_MIN_WIDTH - ACTION_GAP).coerceAtLeast(0.dp)),
        horizontalArrangement = Arrangement.spacedBy(ACTION_GAP),
        verticalAlignment = Alignment.CenterVertically
    ) {
        TextButton(
            label = "Direct connect",
            onClick = onDirect,
            style = ControlStyle.Secondary,
            size = ControlSize.Large
        )
        // All mod buttons share one horizontal scroller. weight with fill false lets it shrink to
        // the width left over while the fixed buttons keep their size, and the mouse wheel scrolls
        // it sideways.
        if (modButtons.isNotEmpty()) {
            val scroll = rememberScrollState()
            ScrollContainer(
                scrollState = scroll,
                modifier = Modifier
                    .weight(1f, fill = false)
                    .wheelScrollsHorizontally(scroll),
                direction = Orientation.Horizontal,
                hideHorizontalScroll = false,
                hideVerticalScroll = true,
                reverseScrolling = false
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(ACTION_GAP),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    modButtons.forEach { button ->
                        TextButton(
                            label = button.label,
                            onClick = button.press,
                            style = ControlStyle.Secondary,
                            size = ControlSize.Large,
                            enabled = button.enabled
                        )
                    }
                }
            }
        }
        if (realms) {
            // Pending invites go into the label: 0 gives "Realms", 1 gives "Realms, 1 invite", 3
            // gives "Realms, 3 invites".
            val invites = LobbyRealms.invites
            NavIconButton(
                icon = "assets/polyplus/mainmenu/minecraft-block.svg",
                label = when {
                    invites > 0 -> "Realms, $invites ${if (invites == 1) "invite" else "invites"}"
                    else -> "Realms"
                },
                onClick = remember(lobby) { lobby::openRealms }
            )
        }
        // Refresh reloads the server list and Realms together.
        NavIconButton(
            icon = "refresh",
            label = "Refresh",
            onClick = remember(lobby) { { lobby.servers.refresh(); LobbyRealms.refresh(true) } }
        )
        // Sorting appears only when the caller marks the list sortable, which serverBrowserHeader
        // ties to the All filter.
        if (sortable) {
            SortMenu(lobby.servers)
        }
        // The button names the layout it switches to, and a click passes the opposite of the
        // current value to onLayout.
        NavIconButton(
            icon = if (listView) "dots-grid" else "align-left",
            label = if (listView) "Show as grid" else "Show as list",
            onClick = remember(onLayout, listView) { { onLayout(!listView) } }
        )
    }
}

/** Ordered-grid body; while a card is dragged it's drawn on the overlay. */
@Composable
private fun BoxScope.ServerGridContent(
    reorder: ServerReorder,
    gridState: LazyGridState,
    canReorder: Boolean,
    lobby: LobbyShell,
    onDelete: (ServerEntry) -> Unit,
) {
    // Both container modifiers share reorder.state with the overlay drawn below.
    Box(
        modifier = Modifier.fillMaxSize().reorderContainer(reorder.state).reorderAutoScroll(reorder.state),
        contentAlignment = Alignment.TopStart,
    ) {
        LazyVerticalGrid(
            columns = GridCells.Adaptive(SERVER_CARD_MIN_WIDTH),
            modifier = Modifier.fillMaxSize(),
            state = gridState,
            verticalArrangement = Arrangement.spacedBy(PageGrid.gap),
            horizontalArrangement = Arrangement.spacedBy(PageGrid.gap),
        ) {
            // Items are keyed by entry key, so cards keep their state and can animate when the
            // order changes; ServerGridItem hides the cell of the held card.
            itemsIndexed(reorder.entries, key = { _, entry -> entry.key }) { _, entry ->
                ServerGridItem(entry, reorder, canReorder, lobby, onDelete)
            }
        }
        // The dragged card is drawn on top of the grid.
        reorder.overlayEntry?.let { entry ->
            ServerCard(lobby, entry, canReorder, onDelete, modifier = Modifier.reorderOverlay(reorder.state))
        }
    }
}

/** Grouped-grid body; entry slots take one cell, other slots span the whole line. */
@Composable
private fun BoxScope.GroupedServerGridContent(
    gridState: LazyGridState,
    slots: List<ServerSlot>,
    lobby: LobbyShell,
    canMove: Boolean,
    onDelete: (ServerEntry) -> Unit,
) {
    LazyVerticalGrid(
        columns = GridCells.Adaptive(SERVER_CARD_MIN_WIDTH),
        modifier = Modifier.fillMaxSize(),
        state = gridState,
        verticalArrangement = Arrangement.spacedBy(PageGrid.gap),
        horizontalArrangement = Arrangement.spacedBy(PageGrid.gap),
    ) {
        // maxLineSpan makes every heading slot fill a whole row, so headings never share a line
        // with cards.
        itemsIndexed(
            slots,
            key = { _, slot -> slot.key },
            span = { _, slot -> if (slot is EntrySlot) GridItemSpan(1) else GridItemSpan(maxLineSpan) },
        ) { _, slot ->
            GroupedServerGridItem(slot, lobby, canMove, onDelete)
        }
    }
}

/**
 * Responsive realm grid: sizes the column count from the available width. Rows are padded with
 * weighted spacers so the last row keeps stable cards instead of stretching.
 */
@Composable
private fun realmCardGridContent(realms: List<RealmEntry>, lobby: LobbyShell, scope: BoxWithConstraintsScope) {
    val gap = PageGrid.gap
    // Fits as many minimum-width cards as the width allows, counting the gaps between them: with a
    // 10dp gap, 1000dp gives 1010 / 330, truncated to 3. Never fewer than one column.
    val columns = ((scope.maxWidth + gap) / (SERVER_CARD_MIN_WIDTH + gap))
        .toInt()
        .coerceAtLeast(1)
    Column(verticalArrangement = Arrangement.spacedBy(gap)) {
        // Realms are dealt into rows of that size: 7 realms in 3 columns give rows of 3, 3 and 1.
        realms.chunked(columns).forEach { row ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(gap)) {
                row.forEach { realm ->
                    key(realm.key) { RealmCard(lobby, realm, Modifier.weight(1f)) }
                }
                // A short last row is padded with weighted spacers (two for a row of 1 in 3
                // columns), so its cards keep the width of those above.
                repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

// Single-line server meta text, shown in the danger colour when the server is marked as failed.
@Composable
private fun serverTextContent(data: ServerData) {
    Text(
        text = serverMeta(data),
        color = if (LobbyServers.failed(data)) socialDangerText else OneConfigTheme.current.mutedText,
        style = OneConfigTheme.current.typography.small,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
    )
}

/** MOTD lines drawn as Compose text, shrunk so the widest line fits the available width, stacked from the top-left. */
@Composable
private fun BoxWithConstraintsScope.MotdLines(lines: List<AnnotatedString>, style: TextStyle, measurer: TextMeasurer) {
    // The widest line's natural width, measured on one line and remembered per lines and style.
    val widest = remember(lines, style) { lines.maxOf { measurer.measure(it, style, softWrap = false, maxLines = 1).size.width } }
    val maxWidth = constraints.maxWidth
    // Only shrinks: a widest line of 400px in a 300px box scales the font by 0.75, while lines
    // that already fit keep the style unchanged.
    val fit = if (widest <= maxWidth) style else style.copy(fontSize = style.fontSize * (maxWidth.toFloat() / widest))
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        lines.forEach { line ->
            BasicText(text = line, style = fit, overflow = TextOverflow.Clip, softWrap = false, maxLines = 1)
        }
    }
}

/** Address field change in the direct connect dialog: stores the new text and clears the invalid flag. */
private fun directConnectDialogOnAddressChange(
    addressState: MutableState<String>,
    invalidState: MutableState<Boolean>,
    value: String,
) {
    addressState.value = value
    invalidState.value = false
}

/** Cancel/Connect buttons of the direct connect dialog; Connect is enabled only for a non-blank address. */
@Composable
private fun RowScope.DirectConnectButtons(
    onDismiss: () -> Unit,
    lobby: LobbyShell,
    addressState: MutableState<String>,
    invalidState: MutableState<Boolean>,
) {
    TextButton("Cancel", onDismiss, size = ControlSize.Large)
    // Remembered per lobby and dismiss callback; it holds the state objects, so it reads the
    // address when clicked, not when remembered.
    val connect = remember(lobby, onDismiss) { { directConnectDialogConnect(lobby, onDismiss, addressState, invalidState) } }
    // Enabled for any non-blank text, even an address isValidAddress rejects; lobby.directConnect
    // decides, and a false result shows the error.
    TextButton("Connect", connect, size = ControlSize.Large, style = ControlStyle.Primary, enabled = addressState.value.isNotBlank())
}
/** The full server browser. */
@Composable
private fun ServerBrowser(
    lobby: LobbyShell,
    onBack: () -> Unit,
    onDirect: () -> Unit,
    onDelete: (ServerEntry) -> Unit,
    modifier: Modifier,
) {
    val servers = lobby.servers
    // Search, filter and layout belong to this browser; only the layout is seeded from
    // PolyPlusLobbyConfig and saved back to it.
    var query by remember { mutableStateOf("") }
    val filterState = remember { mutableStateOf(ServerFilter.All) }
    var filter by filterState
    val listViewState = remember { mutableStateOf(PolyPlusLobbyConfig.serverListView) }
    var listView by listViewState
    // With the game's hide-address option on, a search matches names only, never addresses.
    val hideAddress = Minecraft.getInstance().options.hideServerAddress
    // All joins four sources in this order: featured, saved, LAN, sponsored. Recent is a list of
    // its own.
    val base = when (filter) {
        ServerFilter.All -> servers.featured + servers.saved + servers.lan + servers.sponsored
        ServerFilter.Recent -> servers.recent
    }
    // A blank query keeps everything. Otherwise the query must be a case-insensitive substring of
    // the shown name, or of the address when addresses are not hidden: "exam" matches an entry at
    // "play.example.net".
    val shown = base.filter { entry ->
        val q = query.trim()
        q.isEmpty() || entry.data.shownName.contains(q, ignoreCase = true) ||
            (!hideAddress && entry.data.ip.contains(q, ignoreCase = true))
    }
    // Reordering and folders only apply to the full list with no search query.
    val canOrganise = filter == ServerFilter.All && query.isBlank()
    servers.folderRevision // read so folder changes recompose the layout
    // A folder layout is built only when organising is allowed; a null layout sends the page to
    // the flat list or grid.
    val layout = if (canOrganise) servers.layout(shown) else null

    val needle = query.trim()
    // Realms appear only under All and when LobbyRealms says to show them, filtered by name or
    // owner with the same trimmed query.
    val realms = if (filter == ServerFilter.All && LobbyRealms.shown()) LobbyRealms.realms.filter {
        needle.isEmpty() || it.name.contains(needle, ignoreCase = true) || it.owner.contains(needle, ignoreCase = true)
    } else null
    // With no query the section shows even with no realms; with a query it shows only when some
    // realm matched, so a search never leaves an empty Realms header.
    val realmsShown = realms != null && (needle.isEmpty() || realms.isNotEmpty())

    // Section the single "Servers" group once Realms or a folder puts it on screen.
    val sectioned = if (realmsShown) true else layout?.slots?.any { it is FolderSlot } == true
    // withGroupHeader adds a Servers heading only when sectioned; otherwise the slots are used as
    // they are.
    val labelledSlots = layout?.slots
        ?.let { if (sectioned) it.withGroupHeader("Servers") else it }

    Column(modifier, verticalArrangement = Arrangement.spacedBy(PageGrid.gap), horizontalAlignment = Alignment.Start) {
        PageHeader(
            title = "Servers",
            query = query,
            onQuery = { query = it },
            searchPlaceholder = "Search servers",
            onBack = onBack,
            filters = { serverFilterTabs(filterState) },
            actions = { serverBrowserHeader(lobby, onDirect, filterState, listViewState) },
        )

        // realmsShown already implies realms != null; checking it as well lets the compiler treat
        // realms as non-null.
        if (realms != null && realmsShown) {
            // Bottom padding of groupGap / 2 plus the column spacing of PageGrid.gap adds up to a
            // full groupGap between Realms and the servers.
            RealmsSection(lobby, realms, listView, Modifier.fillMaxWidth().padding(bottom = groupGap / 2))
        }

        when {
            // Nothing to show: a no-match message for a search, otherwise a prompt on a panel.
            shown.isEmpty() -> {
                val panelModifier = Modifier.fillMaxWidth().weight(1f).panel(16.dp)
                if (query.isNotBlank()) {
                    // The filter's name enters the message, lowercased, only when it is not All.
                    NoMatchState(
                        "servers",
                        filter.takeIf { it != ServerFilter.All }?.label?.lowercase(),
                        query,
                        panelModifier,
                    )
                } else if (filter == ServerFilter.Recent) {
                    EmptyState("No recent servers", panelModifier, "Servers you join show up here.")
                } else {
                    EmptyState(
                        "No saved servers", panelModifier, "Add a server, or use direct connect.",
                        action = { AddButton(lobby) },
                    )
                }
            }
            // The search filters a flat list, so there is nothing to drag there.
            labelledSlots != null && ServerFolders.sort() == ServerFolders.Sort.CUSTOM -> {
                // Reached only when organising is allowed, because labelledSlots needs a layout,
                // and under Custom sort. columns and gap follow the grid or list choice.
                DraggableServerSlots(
                    servers = servers, slots = labelledSlots, columns = !listView,
                    minWidth = SERVER_CARD_MIN_WIDTH, gap = if (listView) SERVER_ROW_GAP else PageGrid.gap,
                    modifier = Modifier.fillMaxWidth().weight(1f),
                ) { slot, tilt, boost ->
                    draggableSlot(lobby, canOrganise, onDelete, listView, slot, tilt, boost)
                }
            }
            // Grouped views are always headed, and the flat grid takes "Servers" once a Realms
            // section above it needs the heading to read as its own.
            layout != null && labelledSlots != null && (layout.grouped || sectioned) -> {
                if (listView) {
                    GroupedServerList(lobby, labelledSlots, canOrganise, onDelete, Modifier.fillMaxWidth().weight(1f))
                } else {
                    GroupedServerGrid(lobby, labelledSlots, canOrganise, onDelete, Modifier.fillMaxWidth().weight(1f))
                }
            }
            else -> {
                // A flat view below a Realms section still gets a Servers heading, counting the
                // shown entries.
                if (realmsShown) {
                    GroupHeader(GroupSlot("Servers", shown.size))
                }
                if (listView) {
                    ServerList(lobby, shown, canReorder = canOrganise, onDelete = onDelete, modifier = Modifier.fillMaxWidth().weight(1f))
                } else {
                    ServerGrid(lobby, shown, canReorder = canOrganise, onDelete = onDelete, modifier = Modifier.fillMaxWidth().weight(1f))
                }
            }
        }
    }
}

/**
 * Confirm deleting one saved server.
 */
@Composable
private fun DeleteServerDialog(entry: ServerEntry, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // Destructive styling with a trash icon on the confirm button; the title names the server by
    // its shown name.
    ConfirmDialog(
        title = "Delete ${entry.data.shownName}?",
        bodyText = "It will be removed from your server list.",
        confirmLabel = "Delete",
        onConfirm = onConfirm,
        onDismiss = onDismiss,
        dismissLabel = "Cancel",
        destructive = true,
        confirmIcon = "trash",
        contentHasTrailing = true,
    )
}

private fun folderNameDialogName(name: MutableState<String>): String =
    name.value

private fun folderNameDialogSetName(name: MutableState<String>, it: String) {
    name.value = it
}

// Hands the trimmed name on and closes the dialog; a blank name does nothing.
internal fun folderNameDialogConfirm(
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
    name: MutableState<String>
) {
    // The blank check comes first, so a whitespace-only name never reaches onConfirm or closes the
    // dialog. On success the trimmed name is passed on, then the dialog is dismissed.
    if (folderNameDialogName(name).isBlank()) return
    onConfirm(folderNameDialogName(name).trim())
    onDismiss()
}

private fun rememberOnlineFriendsFriends(friends: State<List<Friend>>): List<Friend> =
    friends.value

private fun rememberOnlineFriendsNames(names: State<Map<String, String>>): Map<String, String> =
    names.value

private fun friendsPanelConsenting(consenting: MutableState<Boolean>): Boolean =
    consenting.value

private fun friendsPanelSetConsenting(consenting: MutableState<Boolean>, it: Boolean) {
    consenting.value = it
}

private fun serverBrowserQuery(query: MutableState<String>): String =
    query.value

private fun serverBrowserSetQuery(query: MutableState<String>, it: String) {
    query.value = it
}

private fun serverBrowserFilter(filter: MutableState<ServerFilter>): ServerFilter =
    filter.value

private fun serverBrowserSetFilter(filter: MutableState<ServerFilter>, it: ServerFilter) {
    filter.value = it
}

private fun serverBrowserListView(listView: MutableState<Boolean>): Boolean =
    listView.value

private fun serverBrowserSetListView(listView: MutableState<Boolean>, it: Boolean) {
    listView.value = it
}

private fun directConnectDialogAddress(address: MutableState<String>): String =
    address.value

private fun directConnectDialogSetAddress(address: MutableState<String>, it: String) {
    address.value = it
}

private fun directConnectDialogInvalid(invalid: MutableState<Boolean>): Boolean =
    invalid.value

private fun directConnectDialogSetInvalid(invalid: MutableState<Boolean>, it: Boolean) {
    invalid.value = it
}

internal fun directConnectDialogConnect(
    lobby: LobbyShell,
    onDismiss: () -> Unit,
    address: MutableState<String>,
    invalid: MutableState<Boolean>
) {
    // Sends the field text as typed. True closes the dialog; false keeps it open with the invalid
    // flag set, which the next edit of the field clears.
    if (lobby.directConnect(directConnectDialogAddress(address))) onDismiss()
    else directConnectDialogSetInvalid(invalid, true)
}

private fun multiplayerPageStartDeleting(lobby: LobbyShell, it: ServerEntry) {
    lobby.deleting = it
}

/**
 * The prompt must be a MoveFolderPrompt; any other kind makes the cast throw ClassCastException.
 */
private fun folderPromptDialogSetFolder(servers: LobbyServers, prompt: FolderPrompt, it: String) {
    servers.setFolder((prompt as MoveFolderPrompt).entry, it)
}

private fun folderPromptDialogRenameFolder(servers: LobbyServers, prompt: FolderPrompt, it: String) {
    servers.renameFolder((prompt as RenameFolderPrompt).folder, it)
}

/**
 * Applied to the suggestions button so it cannot take focus, keeping focus moves on the name
 * field.
 */
private fun folderNameDialogUnfocusable(focusProperties: FocusProperties) {
    focusProperties.canFocus = false
}

private fun folderNameDialogPickSuggestion(
    folder: String,
    name: MutableState<String>
) {
    folderNameDialogSetName(name, folder)
}

@Composable
private fun folderNameDialogSuggestionMenu(
    suggestions: List<String>,
    name: MutableState<String>,
    closeMenu: () -> Unit
) {
    // One menu action per suggestion. The one equal to the trimmed current name, ignoring case, is
    // marked active, so " hub " marks Hub.
    val actions = suggestions.map { folder ->
        MenuAction(
            folder,
            remember(folder) { {
                // Picking only fills in the field; confirming is still up to the user.
                folderNameDialogPickSuggestion(folder, name)
            } },
            active = folder.equals(folderNameDialogName(name).trim(), ignoreCase = true),
        )
    }
    MenuList(actions, closeMenu)
}

@Composable
private fun folderNameDialogSuggestionsButton(
    suggestions: List<String>,
    name: MutableState<String>
) {
    // Opens below the end edge of the field, from a down-arrow icon button.
    AnchoredPopupButton(
        iconKey = "down",
        contentDescription = "Pick a folder",
        modifier = Modifier.focusProperties(remember<FocusProperties.() -> Unit> {
            { folderNameDialogUnfocusable(this) }
        }),
        placement = Placement.BelowEnd,
    ) { closeMenu -> folderNameDialogSuggestionMenu(suggestions, name, closeMenu) }
}

private fun folderNameDialogNameChanged(name: MutableState<String>, it: String) {
    folderNameDialogSetName(name, it)
}

@Composable
private fun RowScope.folderNameDialogButtons(
    onDismiss: () -> Unit,
    confirmLabel: String,
    onConfirm: (String) -> Unit,
    name: MutableState<String>
) {
    TextButton("Cancel", onDismiss, size = ControlSize.Large)

    // Confirm is only enabled once the name has something in it.
    TextButton(confirmLabel, remember(onConfirm, onDismiss) { {
        folderNameDialogConfirm(onConfirm, onDismiss, name)
    } }, style = ControlStyle.Primary, enabled = folderNameDialogName(name).isNotBlank(), size = ControlSize.Large)
}

// Content of the folder name dialog: focuses the name field when opened and only offers the
// suggestions slot when there are suggestions to show.
@Composable
private fun ColumnScope.folderNameDialogContent(
    title: String,
    suggestions: List<String>,
    focus: FocusRequester,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
    name: MutableState<String>,
    confirmLabel: String,
) {
    LaunchedEffect(Unit) { focus.requestFocus() }
    DialogTitle(title)
    // Limited to 32 characters. The trailing button is built only when suggestions exist, and
    // Enter goes through the same confirm as the primary button.
    TextField(
        value = name.value,
        modifier = Modifier.fillMaxWidth(),
        size = ControlSize.Large,
        fontSize = 14.sp,
        trailing = if (suggestions.isEmpty()) null else { { folderNameDialogSuggestionsButton(suggestions, name) } },
        onValueChange = { name.value = it },
        placeholder = "Folder name",
        icon = "folder",
        maxLength = 32,
        focusRequester = focus,
        onSubmit = remember(onConfirm, onDismiss) { { folderNameDialogConfirm(onConfirm, onDismiss, name) } },
    )
    DialogButtons {
        folderNameDialogButtons(onDismiss, confirmLabel, onConfirm, name)
    }
}

// Button shown in the friends panel that turns on consent.
@Composable
private fun friendsPanelConsentButton(consenting: MutableState<Boolean>) {
    // Only sets the consenting flag; what that shows is up to the panel that owns the state.
    TextButton("Turn on", onClick = remember { { consenting.value = true } }, style = ControlStyle.Primary, size = ControlSize.Large)
}

/** Page header row of the server browser: the add button followed by the server actions. */
@Composable
private fun RowScope.serverBrowserHeader(
    lobby: LobbyShell,
    onDirect: () -> Unit,
    filter: MutableState<ServerFilter>,
    listView: MutableState<Boolean>,
) {
    TextButton(
        "Add server", "plus", remember(lobby) { lobby::addServer },
        style = ControlStyle.Primary, size = ControlSize.Large,
    )
    // Sorting is allowed only on the All filter. Mod buttons are fetched once per lobby, and the
    // layout callback both updates the state and saves it.
    ServerActions(
        lobby,
        filter.value == ServerFilter.All,
        listView.value,
        onDirect,
        remember(lobby) { lobby.serverListModButtons() },
        remember { { it: Boolean -> listViewChanged(listView, it) } },
    )
}

/** Action shown when there is nothing to list: only the add button. */
@Composable
private fun AddButton(lobby: LobbyShell) {
    val onAdd = remember(lobby) { lobby::addServer }
    TextButton("Add server", "plus", onAdd, style = ControlStyle.Primary, size = ControlSize.Large)
}

/** Renders one saved server as a row in list view, otherwise as a card. */
@Composable
private fun serverBrowserSlot(
    lobby: LobbyShell,
    canReorder: Boolean,
    onDelete: (ServerEntry) -> Unit,
    listView: MutableState<Boolean>,
    slot: EntrySlot,
    placed: Modifier,
    handle: Modifier,
) {
    // placed positions the slot and handle is the drag area; both reach the row or card as its
    // modifier and its drag modifier.
    if (listView.value) {
        ServerRow(lobby, slot.entry, canReorder, onDelete, placed, handle)
    } else {
        ServerCard(lobby, slot.entry, canReorder, onDelete, placed, handle)
    }
}

/** Popup content of the sort button: a heading and a radio group over all sort modes. */
@Composable
private fun sortMenuContent(sort: ServerFolders.Sort, servers: LobbyServers, close: () -> Unit) {
    // Wrapped in the lobby's user theme. The radio group lists every Sort, marks the current one,
    // labels them with sortLabel and calls setSort on a pick.
    LobbyUserTheme {
        val entries = listOf<MenuEntry>(
            MenuHeading("Sort saved servers"),
            MenuRadioGroup(
                ServerFolders.Sort.entries,
                sort,
                remember { ::sortLabel },
                remember(servers) { servers::setSort },
            ),
        )
        MenuList(entries, close, Modifier.width(220.dp), MenuItemSize.Regular)
    }
}

// Height of the server preview card in the direct connect dialog.
private val DirectPreviewHeight_2 = 200.dp

@Composable
private fun ColumnScope.directConnectDialogContent(
    focus: FocusRequester,
    lobby: LobbyShell,
    onDismiss: () -> Unit,
    target: String,
    valid: Boolean,
    probe: ServerStatusProbe,
    address: MutableState<String>,
    invalid: MutableState<Boolean>,
) {
    LaunchedEffect(Unit) { focus.requestFocus() }
    DialogTitle("Direct connect")
    // Any edit clears the invalid flag at once, so the error line disappears on the first change;
    // the address is limited to 255 characters.
    TextField(
        value = address.value,
        onValueChange = {
            address.value = it
            invalid.value = false
        },
        modifier = Modifier.fillMaxWidth(),
        placeholder = "Server address",
        isError = invalid.value,
        size = ControlSize.Large,
        icon = "assets/polyplus/mainmenu/globe-01.svg",
        maxLength = 255,
        fontSize = 14.sp,
        focusRequester = focus,
        onSubmit = { directConnectDialogConnect(lobby, onDismiss, address, invalid) },
    )
    // Shown after a refused connect, until the next edit.
    if (invalid.value) {
        Text(
            text = "Invalid address",
            color = socialDangerText,
            style = OneConfigTheme.current.typography.small,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
        )
    }
    // Show the placeholder text until an address has been typed.
    ServerPreviewCard(
        target.ifEmpty { "Server address" },
        valid,
        probe,
        Modifier.fillMaxWidth().height(DirectPreviewHeight_2),
    )
    DialogButtons { DirectConnectButtons(onDismiss, lobby, address, invalid) }
}

/** The room between the page's groups (Realms above the servers). */
private val groupGap = PageGrid.gap * 2

/** A group's heading: its name and how many servers it holds. */
@Composable
fun GroupHeader(slot: GroupSlot, modifier: Modifier = Modifier) {
    // Label first, then the count in a smaller muted style.
    Row(modifier.padding(horizontal = 4.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        Label(slot.label, 15.sp, fontWeight = FontWeight.Medium)
        Label(slot.count.toString(), 13.sp, color = OneConfigTheme.current.mutedText)
    }
}

/** One cell of the grouped grid: a server's card, or the heading of a group, folder or section. */
@Composable
private fun GroupedServerGridItem(slot: ServerSlot, lobby: LobbyShell, canMove: Boolean, onDelete: (ServerEntry) -> Unit) {
    if (slot is EntrySlot) ServerCard(lobby, slot.entry, canMove, onDelete, Modifier) else SlotHeading(slot)
}

/** The heading a group, folder or section of the server list shows above its servers. */
@Composable
private fun SlotHeading(slot: ServerSlot) {
    // A FolderSlot reuses the group heading with the folder's name and count, a section gets a
    // small muted label, and an EntrySlot draws nothing here.
    when (slot) {
        is GroupSlot -> GroupHeader(slot)
        is FolderSlot -> GroupHeader(GroupSlot(slot.folder, slot.count))
        is SectionSlot -> Label(slot.label, 13.sp, color = OneConfigTheme.current.mutedText)
        is EntrySlot -> Unit
    }
}

/** The grouped servers as rows: each group's, folder's or section's heading over its servers' rows. */
@Composable
private fun GroupedServerList(
    lobby: LobbyShell,
    slots: List<ServerSlot>,
    canMove: Boolean,
    onDelete: (ServerEntry) -> Unit,
    modifier: Modifier,
) {
    LazyColumn(modifier, verticalArrangement = Arrangement.spacedBy(SERVER_ROW_GAP)) {
        // Keyed by slot key; headings and rows share one lazy column, spaced by SERVER_ROW_GAP.
        items(slots, key = { it.key }) { slot ->
            if (slot is EntrySlot) ServerRow(lobby, slot.entry, canMove, onDelete) else SlotHeading(slot)
        }
    }
}

/** A dialog's body: its [title], the fields of [content], then Cancel and the primary action. */
@Composable
private fun DialogContent(
    title: String,
    primaryLabel: String,
    onPrimary: () -> Unit,
    primaryEnabled: Boolean,
    onCancel: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        DialogTitle(title)
        content()
        DialogButtons {
            TextButton("Cancel", onCancel, size = ControlSize.Large)
            TextButton(primaryLabel, onPrimary, style = ControlStyle.Primary, enabled = primaryEnabled, size = ControlSize.Large)
        }
    }
}

/** A dialog's fields, one above the other. */
@Composable
private fun FieldStack(content: @Composable ColumnScope.() -> Unit) =
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)

/** A one-line field across the dialog; Enter runs [onEnter]. */
@Composable
private fun FieldText(value: String, onValueChange: (String) -> Unit, placeholder: String, focusRequester: FocusRequester, onEnter: () -> Unit) =
    TextField(value = value, onValueChange = onValueChange, modifier = Modifier.fillMaxWidth(), placeholder = placeholder, focusRequester = focusRequester, onSubmit = onEnter)

/** A friend's presence dot: filled green while online, in the warning colour while in a session, an empty ring offline. */
@Composable
private fun StatusDot(filled: Boolean, inSession: Boolean) {
    // Session beats online: an in-session friend gets the warning colour even when filled is true.
    val color = if (inSession) PolyplusTokens.Warn else if (filled) socialSuccessColor else PolyplusTokens.Fg3
    // Filled or in session gives a solid dot; otherwise a 1dp ring in the muted colour.
    Box(Modifier.size(8.dp).clip(CircleShape).then(if (filled || inSession) Modifier.background(color) else Modifier.border(1.dp, color, CircleShape)))
}

/** The Realms section's heading: its name and count, a click folding the section away or open. */
@Composable
private fun RealmsHeader(lobby: LobbyShell, count: Int) {
    // The whole header is one click target that toggles LobbyRealms' collapsed flag; its
    // accessible label says what a click will do.
    Row(
        Modifier.clip(OneConfigTheme.shape(8.dp)).oneConfigClickable(if (LobbyRealms.collapsed) "Show Realms" else "Hide Realms", LobbyRealms::toggleCollapsed)
            .padding(horizontal = 4.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A marker glyph that switches with the collapsed state.
        Label(if (LobbyRealms.collapsed) "\u25B8" else "\u25BE", 13.sp, color = OneConfigTheme.current.mutedText)
        Label("Realms", 15.sp, fontWeight = FontWeight.Medium)
        Label(count.toString(), 13.sp, color = OneConfigTheme.current.mutedText)
    }
}

/** A realm in list view: its card across the row. */
@Composable
private fun RealmRow(lobby: LobbyShell, realm: RealmEntry) = RealmCard(lobby, realm, Modifier.fillMaxWidth())

/** The **More** action popup for one realm. */
@Composable
private fun RealmMoreMenu(lobby: LobbyShell, realm: RealmEntry) {
    // The items come from realmMenuItems, the same list RealmCard's context menu uses.
    AnchoredPopupButton(themedIcon("dots-vertical"), label = "More") { close ->
        LobbyUserTheme { MenuList(realmMenuItems(lobby, realm), onDismiss = close) }
    }
}

/** The names of the icons the server actions show, as the icon set calls them (drawn as the kit's placeholders: no icon art ships). */
private object Fa {
    const val SORT_ALPHA_ASC = "sort-alpha-asc"
    const val LIST = "list"
    const val CUBE = "cube"
    const val GLOBE = "globe"
    const val LAYER_GROUP = "layer-group"
    const val WORLD = "world"
    const val PLUS = "plus"
}

/** The gold that marks a popup list's current choice. */
private val gold = Color(0xFFE8B931)

/** The height of the actions row's buttons. */
private val BUTTON_HEIGHT = 38.dp

/** A popup's way to close itself, which [PopupList] hands its items. */
private val LocalPopupClose = staticCompositionLocalOf<() -> Unit> { {} }

/** A bar button that opens [content] in a popup below it, [gap] away; [content] gets the popup's close. */
@Composable
private fun NavPopupButton(icon: String, label: String, gap: Dp, content: @Composable (close: () -> Unit) -> Unit) =
    AnchoredPopupButton(label, { open, toggle, trigger -> NavButton(icon, label, trigger, active = open, onClick = toggle) }, placement = Placement.BelowEnd, gap = gap, content = content)

/** A bar button with its icon and label; lit while [active] (its popup open). */
@Composable
private fun NavButton(icon: String, label: String, modifier: Modifier = Modifier, active: Boolean = false, onClick: () -> Unit) =
    TextButton(label, onClick, modifier.height(BUTTON_HEIGHT), style = if (active) ControlStyle.Primary else ControlStyle.Secondary, icon = icon)

/** A square bar button, [size] on a side, showing its icon; [label] is its tooltip. */
@Composable
private fun NavSquareButton(icon: String, label: String, size: Dp = BUTTON_HEIGHT, onClick: () -> Unit) =
    IconButton(icon, label, onClick, Modifier.size(size), style = IconButtonStyle.Framed)

/** A popup's list, [width] wide: its items close the popup ([close]) once picked. */
@Composable
private fun PopupList(width: Dp, close: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // Provides close to every PopupItem inside, so items can close the popup after their action
    // without being handed it.
    CompositionLocalProvider(LocalPopupClose provides close) {
        Column(Modifier.width(width).popup().padding(6.dp), verticalArrangement = Arrangement.spacedBy(2.dp), content = content)
    }
}

/** One row of a [PopupList]: its icon and label, in [accent] and ticked while [active]. */
@Composable
private fun PopupItem(icon: String, label: String, accent: Color? = null, active: Boolean = false, onClick: () -> Unit) {
    // accent, when set, colours the icon, the label and the tick.
    val ink = accent ?: socialTextPrimary
    // Outside a PopupList this is the default no-op, so a click there only runs onClick.
    val close = LocalPopupClose.current
    // The item's action runs first, then the popup closes.
    Row(
        Modifier.fillMaxWidth().height(32.dp).clip(OneConfigTheme.shape(6.dp))
            .oneConfigClickable(label, { onClick(); close() }, selected = active).padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        LobbyIcon(icon, ink, 14.dp)
        Label(label, 13.sp, Modifier.weight(1f), color = ink)
        if (active) Label("\u2713", 13.sp, color = ink)
    }
}

/** One card of the ordered grid; the dragged card's cell stays empty while the overlay draws it. */
@Composable
private fun LazyGridItemScope.ServerGridItem(
    entry: ServerEntry,
    reorder: ServerReorder,
    canReorder: Boolean,
    lobby: LobbyShell,
    onDelete: (ServerEntry) -> Unit,
) {
    // Compared by key with the overlay's key. The held card's cell keeps its space at alpha 0, so
    // the grid does not reflow while the overlay draws the card.
    val held = reorder.state.overlayKey == entry.key
    // animateItem lets cards slide into new places when the order changes.
    ServerCard(lobby, entry, canReorder, onDelete, Modifier.animateItem().alpha(if (held) 0f else 1f))
}

/** How far a dragged server leans, in degrees, and grows, as a share of its size, at full lift. */
private const val DRAG_TILT = 1.5f
/**
 * At full lift a server scales to 1.04 of its size; at boost 0.5 it scales to 1.02.
 */
private const val DRAG_GROW = 0.04f

/**
 * The saved servers in their custom order with their folders: the slots in columns of at least
 * [minWidth] (a heading across its whole line) when [columns], else one a line, [gap] apart. A saved
 * server is dragged ([SlotDrag]) to another place, or onto a collapsed folder, and dropped there
 * ([commitSlotDrop]); [content] draws a slot, leaning by tilt degrees and lifted by boost (0 to 1)
 * while it is held.
 */
@Composable
private fun DraggableServerSlots(
    servers: LobbyServers,
    slots: List<ServerSlot>,
    columns: Boolean,
    minWidth: Dp,
    gap: Dp,
    modifier: Modifier,
    content: @Composable (slot: ServerSlot, tilt: Float, boost: Float) -> Unit,
) {
    // Scope tied to this composable's lifetime, handed to SlotDrag.
    val scope = rememberCoroutineScope()
    // One SlotDrag per composition of this composable; it keeps the drag alive across
    // recompositions.
    val drag = remember { SlotDrag(scope) }
    // Reassigned on every composition, so SlotDrag always works from the latest slots, layout mode
    // and servers.
    drag.base = slots
    drag.grid = columns
    drag.commit = { entry, order, folder -> commitSlotDrop(servers, entry, order, folder) }
    // SlotDrag's current slot list. The measure block indexes shown by child position, so the
    // children must be emitted in exactly this order.
    val shown = drag.shown
    Box(modifier.verticalScroll(rememberScrollState())) {
        Layout(
            content = {
                shown.forEach { slot ->
                    key(slot.key) {
                        // Only the held slot animates boost toward 1 and is raised above the
                        // others; the tilt is applied only in column mode.
                        val held = drag.dragging == slot.key
                        val boost by animateFloatAsState(if (held) 1f else 0f)
                        Box(Modifier.zIndex(if (held) 1f else 0f)) { content(slot, if (columns) DRAG_TILT * boost else 0f, boost) }
                    }
                }
            },
            modifier = Modifier.fillMaxWidth().onGloballyPositioned { drag.content = it }.pointerInput(drag) {
                // Only saved servers start a drag: the press point must fall inside a SAVED
                // EntrySlot's last measured rectangle, in this layout's coordinates. Ending and
                // cancelling both go to end.
                detectDragGestures(
                    onDragStart = { at ->
                        drag.shown.firstOrNull { it is EntrySlot && it.entry.kind == ServerKind.SAVED && drag.rects[it.key]?.contains(at) == true }
                            ?.let { drag.start(it.key, at) }
                    },
                    onDrag = { change, _ ->
                        change.consume()
                        drag.move(change.position)
                    },
                    onDragEnd = drag::end,
                    onDragCancel = drag::end,
                )
            },
        ) { measurables, constraints ->
            val width = constraints.maxWidth
            // Everything below is in pixels, so the gap and the minimum width are rounded to px
            // first.
            val gapPx = gap.roundToPx()
            // Each column needs minWidth plus a gap, with one gap added back for the last column:
            // width 700px, gap 8px and minWidth 320px give 708 / 328 = 2 per line. Never fewer
            // than 1, and list mode is always 1.
            val perLine = if (columns) max(1, (width + gapPx) / (minWidth.roundToPx() + gapPx)) else 1
            // Cells share the width left after the gaps: (700 - 8) / 2 = 346px, so the second
            // column starts at 354px.
            val cell = (width - gapPx * (perLine - 1)) / perLine
            val rects = ArrayList<Rect>(measurables.size)
            val placeables = ArrayList<Placeable>(measurables.size)
            var y = 0
            var line = 0
            var column = 0
            // A slot spans the whole width when it is a heading, or when each line holds one slot.
            measurables.forEachIndexed { i, measurable ->
                val whole = shown[i] !is EntrySlot || perLine == 1
                // A heading starts a line of its own, and a full line ends.
                if ((whole && column > 0) || column == perLine) {
                    // A new line starts below the tallest slot of the previous line, plus one gap.
                    y += line + gapPx
                    line = 0
                    column = 0
                }
                // The width is fixed and the height is the slot's own, so each line is as tall as
                // its tallest slot.
                val placeable = measurable.measure(Constraints.fixedWidth(if (whole) width else cell))
                val left = column * (cell + gapPx)
                // Rectangles record the laid-out position before any drag offset; they serve hit
                // testing and SlotDrag.
                rects += Rect(left.toFloat(), y.toFloat(), (left + placeable.width).toFloat(), (y + placeable.height).toFloat())
                placeables += placeable
                line = max(line, placeable.height)
                // A whole-width slot marks its line as full, so the next slot starts a new line.
                column = if (whole) perLine else column + 1
            }
            // The height ends after the last line with no trailing gap; no slots give 0.
            val height = y + line
            // SlotDrag gets the keys, rectangles and content size on every measure pass.
            drag.measured(shown.map { it.key }, rects, Size(width.toFloat(), height.toFloat()))
            layout(width, height) {
                placeables.forEachIndexed { i, placeable ->
                    val at = drag.position(shown[i].key, rects[i].topLeft)
                    placeable.place(at.x.roundToInt(), at.y.roundToInt())
                }
            }
        }
    }
}

/**
 * A dragged server's drop: onto a collapsed [folder], at its end; else where [order] put it, in the
 * folder whose heading is nearest above it (none above every folder), beside its saved neighbours.
 */
private fun commitSlotDrop(servers: LobbyServers, entry: ServerEntry, order: List<ServerSlot>, folder: String?) {
    // A drop onto a collapsed folder puts the server at the end of that folder, with no
    // neighbours.
    if (folder != null) return servers.drop(entry, folder, null, null, toEnd = true)
    val at = order.indexOfFirst { it is EntrySlot && it.entry.key == entry.key }
    // If the entry is not in order, nothing is dropped.
    if (at < 0) return
    val above = order.subList(0, at)
    // The folder is taken from the nearest non-entry slot above: a FolderSlot gives its name,
    // while a Servers group heading or no heading gives null. In [Folder A, x, e, y], e lands in
    // A.
    val landed = (above.lastOrNull { it !is EntrySlot } as? FolderSlot)?.folder
    // after and before are the direct neighbours, and only when they are saved servers; in that
    // example they are x and y if both are saved, otherwise null.
    val after = (above.lastOrNull() as? EntrySlot)?.entry?.takeIf { it.kind == ServerKind.SAVED }
    val before = (order.getOrNull(at + 1) as? EntrySlot)?.entry?.takeIf { it.kind == ServerKind.SAVED }
    servers.drop(entry, landed, after, before, toEnd = false)
}

/** One slot of the draggable list: a saved server's card (its row in list view), or a heading. */
@Composable
private fun draggableSlot(
    lobby: LobbyShell,
    canMove: Boolean,
    onDelete: (ServerEntry) -> Unit,
    listView: Boolean,
    slot: ServerSlot,
    tilt: Float,
    boost: Float,
) {
    // At boost 1 a slot is scaled by 1.04 with a 12dp shadow; at 0.5, by 1.02 with a 6dp shadow.
    // tilt is 0 in list view, because DraggableServerSlots passes 0 there.
    val lift = Modifier.graphicsLayer {
        rotationZ = tilt
        scaleX = 1f + DRAG_GROW * boost
        // The same factor on both axes, so the slot grows without stretching.
        scaleY = scaleX
        shadowElevation = 12.dp.toPx() * boost
    }
    when {
        // Headings never get the lift modifier, so they do not tilt, grow or cast a shadow.
        slot !is EntrySlot -> SlotHeading(slot)
        listView -> ServerRow(lobby, slot.entry, canMove, onDelete, lift)
        else -> ServerCard(lobby, slot.entry, canMove, onDelete, lift)
    }
}

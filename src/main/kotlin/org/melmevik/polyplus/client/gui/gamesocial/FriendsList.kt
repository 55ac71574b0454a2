package org.melmevik.polyplus.client.gui.gamesocial

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import kotlin.math.roundToInt
import net.minecraft.client.Minecraft
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.MenuAction
import org.melmevik.oneconfig.api.ui.v1.components.MenuList
import org.melmevik.oneconfig.api.ui.v1.components.SectionHeader
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.PolyPlusLobbyScreen
import org.melmevik.polyplus.client.gui.PolyPlusMainMenuScreen
import org.melmevik.polyplus.client.gui.ThemedIcon
import org.melmevik.polyplus.client.gui.lobbysocial.InboxItem
import org.melmevik.polyplus.client.gui.lobbysocial.PersonHead
import org.melmevik.polyplus.client.gui.lobbysocial.SocialPageState
import org.melmevik.polyplus.client.gui.lobbysocial.SocialPerson
import org.melmevik.polyplus.client.gui.lobbysocial.blockMenuItem
import org.melmevik.polyplus.client.gui.lobbysocial.friendRowItems
import org.melmevik.polyplus.client.gui.panelSurface
import org.melmevik.polyplus.client.gui.socialTextPrimary
import org.melmevik.polyplus.client.party.PartyJoin
import org.melmevik.polyplus.client.party.PartyRepository
import org.melmevik.polyplus.client.social.FriendNotes
import org.melmevik.polyplus.client.social.FriendsRepository
import org.melmevik.polyplus.client.social.SessionsRepository
import org.melmevik.polyplus.client.social.SocialErrors
import org.melmevik.polyplus.client.utils.ClientPlatform

// The social window's friends list, as LeftPane's FriendsBody lays it out: request rows and friend
// rows with the player's own notes, their menus, and the party chip's start picker.

/** A friend request's direction. */
enum class RequestKind { Incoming, Outgoing }

/** A friend request item's direction: incoming requests are the ones that can be accepted. */
internal val InboxItem.kind: RequestKind get() = if (acceptLabel != null) RequestKind.Incoming else RequestKind.Outgoing

/** A section label of the friends list, [gap] dp below what comes before it, [extraEnd] dp more room at its end. */
@Composable
internal fun FriendListSectionLabel(text: String, gap: Int = 0, extraEnd: Int = 0) {
    SectionHeader(text, Modifier.padding(start = 8.dp, top = (6 + gap).dp, end = (8 + extraEnd).dp))
}

/** The row a friend menu was opened from, and the bottom the menu keeps above. */
sealed class FriendMenuTarget(val person: SocialPerson, val sheetBottom: Float) {
    class RequestRow(person: SocialPerson, sheetBottom: Float) : FriendMenuTarget(person, sheetBottom)
    class FriendRow(person: SocialPerson, sheetBottom: Float) : FriendMenuTarget(person, sheetBottom)
    class BlockedRow(person: SocialPerson, sheetBottom: Float) : FriendMenuTarget(person, sheetBottom)
}

private class OpenMenu(val state: SocialPageState, val anchor: Rect, val target: FriendMenuTarget)

private var openMenu by mutableStateOf<OpenMenu?>(null)

/** Opens the menu of [target]'s row at [anchor] (window pixels); the row draws it. */
internal fun SocialPageState.openMenu(anchor: Rect, target: FriendMenuTarget) {
    openMenu = OpenMenu(this, anchor, target)
}

/** A click on a person's row selects them, as the roster's rows do. */
internal val SocialPageState.onUserClick: (SocialPerson) -> Unit get() = ::toggle

/** The bottom edge of the sheet the list sits in: the window's, in window pixels. */
internal fun lobbySheetBottomY(): Float = Minecraft.getInstance().window.height.toFloat()

/** Friend request actions by the other player's id, on the requests [FriendsRepository] holds. */
internal class FriendsViewModel {
    private fun incoming(player: String) = FriendsRepository.incomingRequests.value.firstOrNull { FriendsRepository.samePlayer(player)(it.player) }
    private fun outgoing(player: String) = FriendsRepository.outgoingRequests.value.firstOrNull { FriendsRepository.samePlayer(player)(it.player) }

    fun accept(player: String) {
        incoming(player)?.let { FriendsRepository.acceptRequest(it.id) }
    }

    fun decline(player: String) {
        incoming(player)?.let { FriendsRepository.declineRequest(it.id) }
    }

    fun unsend(player: String) {
        outgoing(player)?.let { FriendsRepository.cancelRequest(it.id) }
    }
}

internal val friendsViewModel = FriendsViewModel()

private fun worldInviteFrom(person: SocialPerson) =
    SessionsRepository.incomingInvites.value.firstOrNull { FriendsRepository.samePlayer(person.id)(it.sender) }

/** Joins the world [person] invited the player to. */
internal fun joinFriend(person: SocialPerson) {
    val invite = worldInviteFrom(person)
    if (invite == null) SocialErrors.emit("${person.name} hasn't invited you to a world")
    else PartyJoin.world("${person.name}'s world") { SessionsRepository.accept(invite) }
}

/** The player's note on [id], in muted italics; nothing when there is none. */
@Composable
internal fun Note(id: String) {
    val note = FriendNotes[id] ?: return
    Text(note, color = OneConfigTheme.current.mutedText, style = OneConfigTheme.current.typography.small.copy(fontStyle = FontStyle.Italic), maxLines = 2)
}

/** One friend request: who, its direction, the note, accept/decline, the note editor and the menu. */
@Composable
internal fun RequestRow(
    person: SocialPerson,
    kind: RequestKind,
    onNote: () -> Unit,
    onAccept: (() -> Unit)?,
    onMenu: (Rect) -> Unit,
    onDecline: () -> Unit,
) {
    var bounds by remember { mutableStateOf(Rect.Zero) }
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp).onGloballyPositioned { bounds = it.boundsInWindow() },
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PersonHead(person, 32.dp)
        Column(Modifier.weight(1f)) {
            Text(person.name, color = socialTextPrimary, maxLines = 1)
            Text(if (kind == RequestKind.Incoming) "Wants to be friends" else "Request sent", color = OneConfigTheme.current.mutedText, style = OneConfigTheme.current.typography.small)
            Note(person.id)
        }
        if (onAccept != null) TextButton(text = "Accept", onClick = onAccept, style = ControlStyle.Primary, size = ControlSize.Compact)
        TextButton(text = if (kind == RequestKind.Incoming) "Decline" else "Cancel", onClick = onDecline, size = ControlSize.Compact)
        RowGlyph("assets/polyplus/mainmenu/edit-02.svg", onNote)
        RowGlyph("dots-vertical") { onMenu(bounds) }
        FriendMenuPopup(person)
    }
}

/**
 * Rows [start] until [start] + [count] of the list, one per person in [people]: a click runs
 * [onClick], a right click [onUserMenu] and the "…" glyph [onMenu]; [note] draws the note,
 * [join] names the join action of a friend whose world invite is waiting.
 */
@Composable
internal fun friendRows(
    scope: ColumnScope,
    people: List<SocialPerson>,
    start: Int,
    count: Int,
    onClick: (SocialPerson) -> Unit,
    onUserMenu: (SocialPerson, Rect) -> Unit,
    note: @Composable (SocialPerson) -> Unit,
    join: ((SocialPerson) -> Pair<String, () -> Unit>)? = null,
    onMenu: (Rect, SocialPerson) -> Unit,
    onNoteClick: (SocialPerson) -> Unit,
) = with(scope) {
    people.take(count).forEachIndexed { i, person ->
        key(start + i, person.id) {
            var bounds by remember { mutableStateOf(Rect.Zero) }
            Row(
                Modifier.fillMaxWidth()
                    .onGloballyPositioned { bounds = it.boundsInWindow() }
                    .pointerInput(person) {
                        awaitEachGesture {
                            val event = awaitPointerEvent()
                            if (event.type == PointerEventType.Press && event.buttons.isSecondaryPressed) onUserMenu(person, bounds)
                        }
                    }
                    .clickable { onClick(person) }
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                PersonHead(person, 32.dp)
                Column(Modifier.weight(1f)) {
                    Text(person.name, color = socialTextPrimary, maxLines = 1)
                    Text(person.status, color = OneConfigTheme.current.mutedText, style = OneConfigTheme.current.typography.small, maxLines = 1)
                    note(person)
                }
                val joining = join?.takeIf { worldInviteFrom(person) != null }?.invoke(person)
                if (joining != null) TextButton(text = joining.first, onClick = joining.second, size = ControlSize.Compact)
                RowGlyph("assets/polyplus/mainmenu/edit-02.svg") { onNoteClick(person) }
                RowGlyph("dots-vertical") { onMenu(bounds, person) }
                FriendMenuPopup(person)
            }
        }
    }
}

@Composable
private fun RowGlyph(icon: String, onClick: () -> Unit) {
    ThemedIcon(icon, OneConfigTheme.current.mutedText, 16.dp, Modifier.clickable(onClick = onClick))
}

/** The menu opened from [person]'s row, if it is open. */
@Composable
private fun FriendMenuPopup(person: SocialPerson) {
    val open = openMenu?.takeIf { it.target.person.id == person.id } ?: return
    val close = { openMenu = null }
    val state = open.state
    val items: List<MenuAction> = when (open.target) {
        is FriendMenuTarget.FriendRow -> friendRowItems(state, person)
        is FriendMenuTarget.BlockedRow -> listOf(MenuAction("Unblock", onClick = { state.source.unblock(person) }))
        is FriendMenuTarget.RequestRow -> listOf(blockMenuItem(state.source, person))
    }
    Popup(popupPositionProvider = remember(open) { MenuAnchor(open.anchor, open.target.sheetBottom) }, onDismissRequest = close, properties = PopupProperties(focusable = true)) {
        MenuList(items, close)
    }
}

/** Places a menu below [anchor], kept above [bottom] and inside the window. */
private class MenuAnchor(private val anchor: Rect, private val bottom: Float) : PopupPositionProvider {
    override fun calculatePosition(anchorBounds: IntRect, windowSize: IntSize, layoutDirection: LayoutDirection, popupContentSize: IntSize): IntOffset {
        val limit = minOf(bottom, windowSize.height.toFloat())
        val y = anchor.bottom.coerceAtMost(limit - popupContentSize.height).coerceAtLeast(0f)
        val x = anchor.right.minus(popupContentSize.width).coerceIn(0f, (windowSize.width - popupContentSize.width).coerceAtLeast(0).toFloat())
        return IntOffset(x.roundToInt(), y.roundToInt())
    }
}

/** The social window's icons. */
internal object GSIcons {
    const val ROCKET = "assets/polyplus/mainmenu/rocket-01.svg"
    const val BROADCAST = "assets/polyplus/mainmenu/globe-01.svg"
}

/** The social window's colours. */
internal object GS {
    val accentText: Color @Composable get() = OneConfigTheme.accent
}

@Composable
internal fun Icon(icon: String, tint: Color = socialTextPrimary) {
    ThemedIcon(icon, tint, 16.dp)
}

/** Where a new party gathers: the lobby or the main menu; [inProgress] holds both while it starts. */
@Composable
internal fun LaunchDestination(standalone: Boolean, inProgress: Boolean, onLobby: () -> Unit, onMenu: () -> Unit) {
    Column(
        (if (standalone) Modifier.padding(4.dp).panelSurfaceCard() else Modifier).padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text("Start a party in", color = socialTextPrimary, style = OneConfigTheme.current.typography.label)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            TextButton(text = "Lobby", onClick = onLobby, style = ControlStyle.Primary, size = ControlSize.Compact, enabled = !inProgress)
            TextButton(text = "Main menu", onClick = onMenu, size = ControlSize.Compact, enabled = !inProgress)
        }
    }
}

@Composable
private fun Modifier.panelSurfaceCard(): Modifier =
    then(Modifier.background(panelSurface, OneConfigTheme.current.popupShape))

/** Starts a party, then opens the lobby or the branded menu for it outside a world. */
internal object PartyServers {
    fun launchToLobby() = launch { PolyPlusLobbyScreen() }

    fun launchToMenu() = launch { PolyPlusMainMenuScreen() }

    private fun launch(screen: () -> net.minecraft.client.gui.screens.Screen) {
        PartyRepository.create {
            ClientPlatform.runOnMain { if (!ClientPlatform.inWorld()) ClientPlatform.setScreen(screen()) }
        }
    }
}

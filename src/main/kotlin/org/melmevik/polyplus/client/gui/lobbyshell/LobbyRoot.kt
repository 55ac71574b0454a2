package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.clickable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import kotlin.math.min
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.minecraft.client.Minecraft
import org.melmevik.oneconfig.api.ui.v1.components.IconButton
import org.melmevik.oneconfig.api.ui.v1.components.Placement
import org.melmevik.oneconfig.api.ui.v1.components.rememberAnchoredPosition
import org.melmevik.oneconfig.api.ui.v1.components.TabItem
import org.melmevik.polyplus.client.gui.A11yRegion
import org.melmevik.polyplus.client.gui.AccountsPage
import org.melmevik.polyplus.client.gui.AccountsPanelContent
import org.melmevik.polyplus.client.gui.BadModsDialog
import org.melmevik.polyplus.client.gui.HostWorldFlow
import org.melmevik.polyplus.client.gui.a11yRegion
import org.melmevik.polyplus.client.gui.a11yRoot
import org.melmevik.polyplus.client.gui.PolyPlusLobbyScreen
import org.melmevik.polyplus.client.gui.rememberAccountsPanelState
import org.melmevik.polyplus.client.gui.mutedText
import org.melmevik.polyplus.client.gui.socialTextPrimary
import org.melmevik.polyplus.client.gui.widgets.WidgetColumn
import org.melmevik.polyplus.client.gui.widgets.WidgetSurface
import org.melmevik.polyplus.client.gui.events.EventRevealHost
import org.melmevik.polyplus.client.gui.events.EventsPage
import org.melmevik.polyplus.client.gui.lobbysocial.PartyDialogs
import org.melmevik.polyplus.client.gui.lobbysocial.SocialChatLink
import org.melmevik.polyplus.client.gui.lobbysocial.SocialPage
import org.melmevik.polyplus.client.gui.marketplace.MarketplacePage
import org.melmevik.polyplus.client.gui.menuwardrobe.WardrobePage
import org.melmevik.polyplus.client.gui.news.NewsPage
import org.melmevik.polyplus.client.gui.replays.ReplaysPage
import org.melmevik.polyplus.client.gui.screens.settings.SettingsLobbyPage
import org.melmevik.polyplus.client.gui.singleplayer.SingleplayerPage
import org.melmevik.polyplus.client.gui.stats.StatsPage
import org.melmevik.polyplus.client.social.ChatIdentity
import org.melmevik.polyplus.client.social.FriendsRepository
import org.melmevik.polyplus.client.social.GroupsRepository
import org.melmevik.polyplus.privacy.PrivacyConsent

/**
 * The lobby's root: what [PolyPlusLobbyScreen] shows. It lays the shell out in the 1600 by 900
 * design space of [LobbyLayout] (scaled to the window, the root size provided to the panels), with
 * the top navigation, the page [LobbyShell.page] names, and over them a claimed gift's reveal, the
 * accounts panel, the first-run setup, the tour, the party's dialogs and the problem-mod warning. The home page's own panels hide themselves on the other pages.
 */
@Composable
internal fun LobbyRoot(lobby: LobbyShell, screen: PolyPlusLobbyScreen) {
    var size by remember { mutableStateOf(IntSize.Zero) }
    // The main menu's strip art and the outfit, loaded while the lobby is up (before a menu reads them).
    LaunchedEffect(Unit) { preloadLobbyRoot() }
    // Presses on the scene reach the avatar's antics (AvatarTaps); no notch above the window here.
    BoxWithConstraints(Modifier.fillMaxSize().onSizeChanged { size = it }.pointerInput(lobby) { awaitPointerEventScope { avatarTaps(lobby, 0) } }.a11yRoot()) {
        val outer = LocalDensity.current
        // The tighter axis decides, so the whole 1600x900 layout fits the window.
        val scale = min(size.width / LobbyLayout.DESIGN_WIDTH, size.height / LobbyLayout.DESIGN_HEIGHT)
            .takeIf { it > 0f } ?: outer.density
        CompositionLocalProvider(
            LocalDensity provides Density(scale, outer.fontScale),
            LocalRootSize provides Size(size.width.toFloat(), size.height.toFloat()),
        ) {
            Box(Modifier.fillMaxSize()) {
                LobbyNav(lobby, screen, Modifier.align(Alignment.TopCenter))
                when (lobby.page) {
                    LobbyPage.Home -> HomePanels(lobby, screen)
                    else -> Box(Modifier.fillMaxSize().a11yRegion(A11yRegion.Page)) { LobbyPageContent(lobby) }
                }
                // A claimed gift's reveal; off the events page it offers the way there.
                EventRevealHost(if (lobby.page == LobbyPage.Events) null else ({ lobby.show(LobbyPage.Events) }))
                Box(Modifier.a11yRegion(A11yRegion.Scene)) { CustomizePanel(lobby); if (lobby.accountsOpen && lobby.page == LobbyPage.Home) AccountsDock(lobby) }
                // The onboarding card leads the Tab order, as the tour's card does after it.
                if (lobby.setup) Box(Modifier.fillMaxSize().a11yRegion(A11yRegion.Tour)) { LobbySetup(lobby) }
                lobby.tour?.let { TourLayer(it, lobby.anchors, lobby::endTour) }
                // A saved world's Host (LobbyShell.host): the host flow for that world; Cancel, a click outside or Escape clears hostWorldId.
                lobby.hostWorldId?.let { world ->
                    val friends by FriendsRepository.friends.collectAsState()
                    val groups by GroupsRepository.groups.collectAsState()
                    HostWorldFlow(screen, friends, groups, ChatIdentity.selfId(), world) { lobby.hostWorldId = null }
                }
                PartyDialogs()
                LinkedModNotices(screen, waiting = lobby.setup || lobby.tour != null)
                // The problem-mod warning (BadMods leaves it to the lobby), as the PolyPlus menu draws it.
                BadModsDialog()
            }
        }
    }
}

/**
 * The top navigation: the wordmark, a tab for each page, and the tools on the right: Mod Menu (when
 * installed), the notifications, the accounts panel, fullscreen, settings and quit (which logs the play session first).
 */
@Composable
private fun LobbyNav(lobby: LobbyShell, screen: PolyPlusLobbyScreen, modifier: Modifier) {
    // The consent is no Compose state: read again every quarter second, so the Social tab shows once the player agrees.
    val online by produceState(PrivacyConsent.allowsOnlineServices()) { while (true) { value = PrivacyConsent.allowsOnlineServices(); delay(250) } }
    Row(
        modifier.fillMaxWidth().height(LobbyLayout.navbarHeight).padding(horizontal = LobbyLayout.margin),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.weight(1f)) { Wordmark() }
        NavTabRow(
            // Every page not hidden (Social only with online services), Settings being the icon on the right.
            LobbyPage.entries.filter { !it.hidden && it != LobbyPage.Settings && (online || it != LobbyPage.Social) }
                .map { TabItem(value = it, label = it.spokenName) },
            selected = lobby.page,
            onSelect = { if (!lobby.setup) lobby.show(it) },
            modifier = Modifier.tourAnchor(lobby.anchors, TourAnchor.Wardrobe).tourAnchor(lobby.anchors, TourAnchor.Social).a11yRegion(A11yRegion.Nav),
        )
        Row(
            Modifier.weight(1f).tourAnchor(lobby.anchors, TourAnchor.Tools).a11yRegion(A11yRegion.Tools),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            rememberModMenu()?.let { (mod, _) -> IconButton(icon = mod.icon, contentDescription = mod.tooltip, onClick = { mod.onClick(screen) }) }
            NotificationsBell()
            IconButton(icon = "user-01", contentDescription = "Accounts", onClick = lobby::toggleAccounts, selected = lobby.accountsOpen)
            IconButton(icon = "maximise", contentDescription = "Toggle fullscreen", onClick = LobbyChromeProfileClusterToggleFullscreen)
            IconButton(icon = "settings", contentDescription = "Settings", onClick = { if (!lobby.setup) lobby.show(LobbyPage.Settings) })
            val scope = rememberCoroutineScope()
            IconButton(icon = "x-close", contentDescription = "Quit game", onClick = {
                scope.launch { logQuitSession(); LobbyChromeQuitButtonStop(Minecraft.getInstance())() }
            })
        }
    }
}

/** The bell that opens the notifications center below it. */
@Composable
private fun NotificationsBell() {
    var open by remember { mutableStateOf(false) }
    Box {
        IconButton(icon = "bell-01", contentDescription = "Notifications", onClick = { open = !open })
        if (open) Popup(rememberAnchoredPosition(Placement.BelowEnd, offset = 12.dp), { open = false }, PopupProperties(focusable = true)) {
            LobbyChromeUserTheme {}
        }
    }
}

/**
 * The accounts panel, docked as the customize panel is but below the top navigation (as the corner card), so the
 * profile cluster's control that opened it closes it; its state is the shell's [LobbyShell.accountsPanel] while it shows.
 */
@Composable
private fun AccountsDock(lobby: LobbyShell) {
    val state = rememberAccountsPanelState()
    DisposableEffect(state) { lobby.accountsPanel = state; AccountsDockDisposable(lobby) }
    LaunchedEffect(state) { state.actions.reload() }
    Box(Modifier.padding(top = LobbyLayout.top - LobbyLayout.margin)) {
        DockedPanel(true, state.page.title, lobby::closeAccounts, if (state.page == AccountsPage.Home) null else ({ state.back() })) {
            AccountsPanelContent(state)
        }
    }
}

/** The home page: the play panel at the bottom right, the player bar, the linked mod's button and the dock beside the chat, the widgets on the right. */
@Composable
private fun BoxScope.HomePanels(lobby: LobbyShell, screen: PolyPlusLobbyScreen) {
    Box(Modifier.align(Alignment.BottomStart).padding(LobbyLayout.margin)) { ChatPanel(SocialChatLink.active != null, LobbyLayout.chatWidth, fill = false) }
    Row(
        Modifier.align(Alignment.BottomStart)
            .padding(start = LobbyLayout.barStart, end = LobbyLayout.barEnd, bottom = LobbyLayout.margin).a11yRegion(A11yRegion.Bar),
        horizontalArrangement = Arrangement.spacedBy(LobbyLayout.gap),
    ) {
        PlayerBar(lobby, Modifier.weight(1f))
        LinkedModButton(Modifier)
        LobbyDock(lobby)
    }
    Column(
        Modifier.align(Alignment.TopEnd).width(LobbyLayout.unitWidth)
            .padding(top = LobbyLayout.top, end = LobbyLayout.margin, bottom = LobbyLayout.rightColumnBottom),
        verticalArrangement = Arrangement.spacedBy(LobbyLayout.gap),
    ) {
        LobbyCornerCard(lobby, Modifier.fillMaxWidth().a11yRegion(A11yRegion.Banner))
        PinnedServersStrip(lobby)
        // The widgets the lobby's customise editor switched on.
        WidgetColumn(
            WidgetSurface.LOBBY, LobbyLayout.unitWidth, LobbyLayout.unitHeight, { panel, radius -> panel.panel(radius) },
            remember(lobby) { LobbyWidgetScope(lobby, screen, LobbyLayout.unitWidth) }, Modifier.weight(1f, fill = false),
        )
    }
    PlayPanel(lobby, Modifier.align(Alignment.BottomEnd).padding(LobbyLayout.margin))
}

/**
 * The play panel: the sources to play from, the few quick entries of the chosen one (click selects),
 * "All" for its full page, and Play for the selection, over the selection's art (its icon).
 */
@Composable
private fun PlayPanel(lobby: LobbyShell, modifier: Modifier) {
    Box(modifier.size(LobbyLayout.unitWidth, LobbyLayout.unitHeight).tourAnchor(lobby.anchors, TourAnchor.Play).a11yRegion(A11yRegion.Play).panel()) {
        playUnitContent(
            when (lobby.source) {
                PlaySource.Multiplayer -> lobby.activeServer()
                PlaySource.Singleplayer -> lobby.activeWorld()
                PlaySource.Replays -> lobby.activeReplay()
            },
        )
        Column(
            Modifier.fillMaxSize().padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                for (source in PlaySource.entries.filter { it.shown }) {
                    Label(source.name, 14.sp, Modifier.clickable { lobby.source = source }, color = if (source == lobby.source) socialTextPrimary else mutedText)
                }
                Box(Modifier.weight(1f))
                Label("All", 14.sp, Modifier.clickable { lobby.show(lobby.source.page) }, color = mutedText)
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                when (lobby.source) {
                    PlaySource.Multiplayer -> lobby.quickServers().forEach { entry ->
                        QuickRow(entry.data.name, lobby.isSelected(entry.data)) { lobby.select(entry.data) }
                    }
                    PlaySource.Singleplayer -> lobby.quickWorlds().forEach { world ->
                        QuickRow(world.name, lobby.isSelected(world)) { lobby.select(world) }
                    }
                    PlaySource.Replays -> lobby.quickReplays().forEach { replay ->
                        QuickRow(replay.name, lobby.isSelected(replay)) { lobby.select(replay) }
                    }
                }
            }
            val selection = when (lobby.source) {
                PlaySource.Multiplayer -> lobby.activeServer()?.name
                PlaySource.Singleplayer -> lobby.activeWorld()?.name
                PlaySource.Replays -> lobby.activeReplay()?.name
            }
            PlayButton(Modifier.fillMaxWidth(), "Play", selection, lobby::play)
        }
    }
}

@Composable
private fun QuickRow(name: String, selected: Boolean, onClick: () -> Unit) {
    Label(name, 14.sp, Modifier.fillMaxWidth().card(selected = selected).clickable(onClick = onClick).padding(8.dp))
}

/** Every page but Home, each with a way back to Home. */
@Composable
private fun BoxScope.LobbyPageContent(lobby: LobbyShell) {
    val home = { lobby.show(LobbyPage.Home) }
    when (lobby.page) {
        LobbyPage.Home -> Unit
        LobbyPage.Wardrobe -> WardrobePage(onBack = home, onMarketplace = { lobby.show(LobbyPage.Marketplace) })
        LobbyPage.Multiplayer -> MultiplayerPage(lobby)
        LobbyPage.Singleplayer -> SingleplayerPage(lobby.selectedWorldId, home, lobby::selectWorld, lobby::host)
        LobbyPage.Replays -> ReplaysPage(lobby.activeReplay(), home, lobby::select, lobby::watch)
        LobbyPage.Marketplace -> MarketplacePage(onBack = home, onWardrobe = { lobby.show(LobbyPage.Wardrobe) })
        LobbyPage.Social -> SocialPage(onBack = home)
        LobbyPage.Stats -> StatsPage(lobby, home)
        LobbyPage.News -> NewsPage(onBack = home)
        LobbyPage.Settings -> SettingsLobbyPage(lobby)
        LobbyPage.Events -> EventsPage(
            onBack = home,
            onWardrobe = { lobby.show(LobbyPage.Wardrobe) },
            onMarketplace = { lobby.show(LobbyPage.Marketplace) },
            onLinkAccount = lobby::openAccounts,
        )
    }
}

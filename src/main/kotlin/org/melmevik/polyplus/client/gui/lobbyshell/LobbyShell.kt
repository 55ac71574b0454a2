package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect

import com.mojang.realmsclient.RealmsMainScreen

import java.nio.file.Path

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.ConnectScreen
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.multiplayer.ServerData
import net.minecraft.client.multiplayer.ServerList
import net.minecraft.client.multiplayer.resolver.ServerAddress
import net.minecraft.client.resources.language.I18n

import org.melmevik.oneconfig.api.ui.v1.a11y.A11y
import org.melmevik.oneconfig.api.ui.v1.components.EscapeStack
import org.melmevik.oneconfig.api.ui.v1.keybind.TextInputFocus
import org.melmevik.polyplus.client.PolyPlusLobbyConfig
import org.melmevik.polyplus.client.PolyPlusRecentServers
import org.melmevik.polyplus.client.events.EventsRepository
import org.melmevik.polyplus.client.featured.normalizeServerAddress
import org.melmevik.polyplus.client.featured.FeaturedServers
import org.melmevik.polyplus.client.featured.ServerFolders
import org.melmevik.polyplus.client.gui.AccountsPanelState
import org.melmevik.polyplus.client.gui.lobbysocial.SocialChatLink
import org.melmevik.polyplus.client.gui.lobbysocial.SocialEscape
import org.melmevik.polyplus.client.gui.lobbysocial.SocialHost
import org.melmevik.polyplus.client.gui.lobbysocial.SocialHosting
import org.melmevik.polyplus.client.gui.lobbysocial.SocialPageState
import org.melmevik.polyplus.client.gui.replays.ReplayLibrary
import org.melmevik.polyplus.client.gui.replays.watchSafely
import org.melmevik.polyplus.client.host.HostWorldManager
import org.melmevik.polyplus.client.lobby.LobbyFraming
import org.melmevik.polyplus.client.lobby.LobbyScene
import org.melmevik.polyplus.client.party.PartyJoin
import org.melmevik.polyplus.client.social.FriendsRepository
import org.melmevik.polyplus.client.social.GroupsRepository
import org.melmevik.polyplus.client.lobby.LobbyWardrobe
import org.melmevik.polyplus.client.utils.AnimationActivity
import org.melmevik.polyplus.client.utils.ClientPlatform
import org.melmevik.polyplus.compat.replay.ReplayEntry
import org.melmevik.polyplus.privacy.PrivacyConsent

/**
 * Launcher behavior for the lobby UI. The screen renders its view state;
 * source, selection and departure rules live here.
 */
class LobbyShell(
    private val screen: Screen,
    firstPage: LobbyPage,
    /** Shown over a world (ServersShellScreen): a join leaves the world through PartyJoin, and the lobby does not depart. */
    val inGame: Boolean = false,
) : SocialHost {
    private val mc = Minecraft.getInstance()

    val servers = LobbyServers(mc)
    val worlds = LobbyWorlds(mc)
    internal val feed = LobbyFeed()

    /** The tab on show; it matches [LobbyWardrobe.open] at every change. */
    var page by mutableStateOf(firstPage)
        private set

    /** The panel the card grid is filtered to. Persists while the tabs change. */
    var source by mutableStateOf(choice.source)

    /** The modal "add / edit" server form, when open. */
    internal var editing by mutableStateOf<ServerEdit?>(null)
    /** Whether the direct-IP form is showing. */
    var directOpen by mutableStateOf(false)

    /** The customize panel. */
    val customize = CustomizeState().also { state -> state.onOpen = { closeAccounts() } }

    /** The server waiting on the delete confirmation, when open. */
    var deleting by mutableStateOf<ServerEntry?>(null)
    /** The saved world waiting on host Options, when open. */
    var hostWorldId by mutableStateOf<String?>(null)

    /** The selected playable world. */
    var selectedWorldId by mutableStateOf(choice.worldId)
        private set

    /** The selected server row. Persists while the tabs switch. */
    private var selectedServer by mutableStateOf(choice.server)

    /** The selected replay file. Persists while the tabs switch. */
    private var selectedReplay by mutableStateOf(choice.replay)

    /** True while first-run onboarding is pending. */
    var setup by mutableStateOf(onboardingPending())
        private set

    /** The guided first-run tour, when active. */
    var tour by mutableStateOf<LobbyTour?>(null)

    /** Screen rectangles of the tour anchors, for the guide overlay. */
    internal val anchors = mutableStateMapOf<TourAnchor, Rect>()

    /** Accounts hub state. */
    var accountsOpen by mutableStateOf(false)
        private set
    var accountsPanel by mutableStateOf<AccountsPanelState?>(null)

    /**
     * Profile revision for rebinding the lobby-owned wardrobe controller. Bumped whenever the
     * local player's UUID changes.
     */
    var profileVersion by mutableIntStateOf(0)
        private set
    /**
     * Captured at construction; syncAccount() only bumps profileVersion for a UUID different from
     * this one.
     */
    private var profileId = ClientPlatform.localPlayerUuid()

    /** The selected Realm. */
    private var selectedRealmId by mutableStateOf<Long?>(null)

    /** Opens the lobby. */
    fun open() {
        // Setup pending at construction but finished since: finish it now, which also starts the
        // tour. Still pending: no tour until finishSetup().
        if (setup && !onboardingPending()) {
            finishSetup()
        } else if (!setup) {
            startTour()
        }
        LobbyFraming.onboarding = setup
        LobbyScene.arrive()
        // Saved worlds opened while the lobby is up leave through its departure.
        HostWorldManager.setWorldOpener(::depart)
        servers.open()
        // Key selection to server identity, not row location, across refresh reordering.
        selectedServer = selectedServer?.let(servers::resolve)
        worlds.reload()
        // A source whose tab is hidden falls back to Multiplayer.
        if (!source.shown) source = PlaySource.Multiplayer
        if (ReplayLibrary.enabled) ReplayLibrary.reload()
        show(page)
        feed.pull()
        EventsRepository.refresh()
    }

    /** Persists the launcher's remembered state when the screen closes. */
    fun close() {
        // The companion choice outlives this instance, so the next lobby's source, server, world
        // and replay start from what was selected here.
        choice = PlayChoice(source, selectedServer, selectedWorldId, selectedReplay)
        customize.close()
        closeAccounts()
        // The panel's inset is meaningless once the lobby closes.
        LobbyFraming.panelInset = 0f
        servers.close()
        SocialChatLink.close()
        HostWorldManager.setWorldOpener { it() }
    }

    fun tick() {
        servers.tick()
        EventsRepository.refresh()
    }

    /** Ends onboarding and starts the tour. */
    fun finishSetup() {
        setup = false
        LobbyFraming.onboarding = false
        startTour()
    }

    private fun startTour() {
        // Guards against a duplicate tour and a repeat after it was seen; replayTour() skips the
        // tourSeen check on purpose.
        if (PolyPlusLobbyConfig.tourSeen || tour != null) return
        tour = LobbyTour(PrivacyConsent.allowsOnlineServices())
    }

    /** Starts the guide again, from the top. */
    fun replayTour() {
        // The tour never opens over setup.
        if (setup) return
        show(LobbyPage.Home)
        tour = LobbyTour(PrivacyConsent.allowsOnlineServices())
    }

    /** Ends the guide and marks it as seen. */
    fun endTour() {
        tour = null
        // The config is only written the first time the tour ends.
        if (PolyPlusLobbyConfig.tourSeen) return
        PolyPlusLobbyConfig.tourSeen = true
        PolyPlusLobbyConfig.save()
    }

    /**
     * Skips the opening camera pass, unless the setup overlay is still showing or the wardrobe
     * is open.
     */
    fun skipIntro(): Boolean {
        // During setup the intro can only be skipped once the overlay has fully faded.
        if (setup && LobbyScene.overlayAlpha > 0f) return false
        if (LobbyWardrobe.open) return false
        return LobbyScene.skipIntro()
    }

    fun show(target: LobbyPage) {
        // A hidden page is never stored; open() passes the starting page through here so a hidden
        // firstPage also becomes Home.
        val shown = if (target.hidden) LobbyPage.Home else target
        // A page change holds the animations and is announced.
        if (shown != page) {
            AnimationActivity.hold(0.6)
            A11y.announce("${shown.spokenName} page")
        }
        page = shown
        // The wardrobe view is the "Wardrobe" state of this same mode.
        LobbyWardrobe.open = shown == LobbyPage.Wardrobe
        // Customize and accounts only live on Home; this is why openCustomize, openAmbience and
        // openAccounts show Home first.
        if (shown != LobbyPage.Home) {
            customize.close()
            closeAccounts()
        }
    }

    fun openCustomize(page: CustomizePage = CustomizePage.Home) {
        if (setup) return
        show(LobbyPage.Home)
        customize.open(page)
    }

    /** Opens the customize panel focused on ambience. */
    fun openAmbience() {
        if (setup) return
        show(LobbyPage.Home)
        customize.focusAmbience()
    }

    fun openAccounts() {
        if (setup) return
        customize.close()
        show(LobbyPage.Home)
        accountsOpen = true
    }

    fun closeAccounts() {
        accountsPanel?.reset()
        accountsOpen = false
    }

    fun toggleAccounts() {
        if (accountsOpen) closeAccounts() else openAccounts()
    }

    /** Rebinds account-owned wardrobe state when the local player changes. */
    fun syncAccount() {
        // The compare, the bump and the scene reload all run on the main thread.
        ClientPlatform.runOnMain {
            val now = ClientPlatform.localPlayerUuid()
            if (now == profileId) return@runOnMain
            profileId = now
            profileVersion++
            if (page == LobbyPage.Wardrobe) show(LobbyPage.Home)
            LobbyScene.reload()
        }
    }

    /** Left-side back press. An editor back handles its level; otherwise the shell closes. */
    fun escapeAccounts() {
        // back() returns true when it handled an inner level, which keeps the hub open.
        if (accountsPanel?.back() == true) return
        closeAccounts()
    }

    fun quickServers(): List<ServerEntry> = servers.quickRows(selectedServer)
    fun quickWorlds(): List<LobbyWorld> {
        // Example: playable A, B, C, D with D selected gives D, A, B; the list never exceeds three
        // rows.
        val rows = worlds.saved.filter { it.playable }.take(3)
        // A selected world stays in the quick list even when it isn't among the first rows.
        val pinned = activeWorld()?.takeIf { it.playable }
        return if (pinned == null || rows.any { it.id == pinned.id }) rows else (listOf(pinned) + rows).take(3)
    }
    fun quickReplays(): List<ReplayEntry> {
        // Unlike worlds, replays are not filtered by playable here.
        val rows = ReplayLibrary.entries.take(3)
        // The selected replay is pinned the same way as worlds.
        val pinned = activeReplay()
        return if (pinned == null || rows.any { it.path == pinned.path }) rows else (listOf(pinned) + rows).take(3)
    }

    // Selection is an identity, decoupled from which sheet is on show.
    fun isSelected(data: ServerData): Boolean = data.ip.equals(activeServer()?.ip, ignoreCase = true)
    fun isSelected(world: LobbyWorld): Boolean = world.id == activeWorld()?.id
    fun isSelected(entry: ReplayEntry): Boolean = entry.path == activeReplay()?.path

    /** The selected replay file, if any. */
    fun getSelectedReplayPath(): Path? = selectedReplay

    fun select(data: ServerData) {
        selectedServer = data
        // Picking a server clears the Realm selection; picking a Realm leaves the server selection
        // alone.
        selectedRealmId = null
        source = PlaySource.Multiplayer
    }
    fun select(world: LobbyWorld) {
        selectedWorldId = world.id
        source = PlaySource.Singleplayer
    }
    // A selection never turns the panel on behind the player's back.
    fun select(entry: ReplayEntry) {
        if (!ReplayLibrary.enabled) return
        selectedReplay = entry.path
        source = PlaySource.Replays
    }

    /** Selects a saved world by id; an unknown id is ignored. */
    fun selectWorld(id: String) {
        worlds.saved.firstOrNull { it.id == id }?.let(::select)
    }

    /** The resolved selection, falling back to the first available entry. */
    fun activeServer(): ServerData? = selectedServer ?: quickServers().firstOrNull()?.data
    fun activeWorld(): LobbyWorld? = worlds.saved.firstOrNull { it.id == selectedWorldId }
        ?: worlds.saved.firstOrNull { it.playable }
    fun activeReplay(): ReplayEntry? {
        // Order: the remembered file, then the first playable entry, then any entry; the result
        // can be unplayable.
        if (!ReplayLibrary.enabled) return null
        return ReplayLibrary.find(selectedReplay) ?: ReplayLibrary.entries.firstOrNull { it.playable }
            ?: ReplayLibrary.entries.firstOrNull()
    }

    /** Launches the selected item - server, world or replay by the active source. */
    fun play() = when (source) {
        // The page is shown only when there is nothing to launch.
        PlaySource.Multiplayer -> activeServer()?.let(::join) ?: show(LobbyPage.Multiplayer)
        // An unplayable fallback world sends the player to the Singleplayer page instead of
        // entering.
        PlaySource.Singleplayer -> activeWorld()?.takeIf { it.playable }?.let(::enter) ?: show(LobbyPage.Singleplayer)
        PlaySource.Replays -> {
            val replay = activeReplay()
            when {
                replay == null -> show(LobbyPage.Replays)
                // An unplayable replay neither launches nor changes the page.
                replay.playable -> watch(replay)
                else -> Unit
            }
        }
    }

    // --- Realms ---

    fun openRealms() {
        ClientPlatform.setScreen(RealmsMainScreen(screen))
    }

    fun isSelected(realm: RealmEntry) = realm.id == selectedRealmId

    fun select(realm: RealmEntry) {
        selectedRealmId = realm.id
    }

    fun playRealm(realm: RealmEntry) {
        // The Realm is selected even when it cannot be joined.
        select(realm)
        // A realm that can't be joined opens the Realms menu instead.
        if (!realm.joinable) {
            openRealms()
            return
        }
        // The same scene handoff used by every lobby launch.
        depart { LobbyRealms.play(realm, screen) }
    }

    fun playRealm(id: Long) {
        // An unknown id opens the Realms menu.
        LobbyRealms.find(id)?.let(::playRealm) ?: openRealms()
    }

    // --- hosting ---

    fun getHostedWorldName(): String? = SocialHosting.hostedName

    fun host(worldId: String) {
        // An unknown world id passes a null name, yet host Options still opens for that id.
        SocialHosting.starting(worlds.saved.firstOrNull { it.id == worldId }?.name)
        // As the menu's Host World: friends and groups are refreshed before the picker opens.
        FriendsRepository.refreshAll(); GroupsRepository.refreshGroups()
        hostWorldId = worldId
    }

    fun stopHosting() {
        SocialHosting.stop()
    }

    // --- departures ---

    override fun join(data: ServerData) = if (inGame) PartyJoin.server(data) else depart {
        ConnectScreen.startConnecting(
            screen,
            mc,
            ServerAddress.parseString(data.ip),
            data,
            false,
            null,
        )
    }

    fun enter(world: LobbyWorld) {
        // The callback puts this lobby screen back.
        depart { mc.createWorldOpenFlows().openWorld(world.id) { ClientPlatform.setScreen(screen) } }
    }

    /** Launches a replay through the same departure as every other lobby action. */
    fun watch(entry: ReplayEntry) {
        // Checked here too, since watch() is public and play() is not the only caller.
        if (!entry.playable) return
        depart {
            watchSafely(entry)
            // Still on the lobby screen afterwards: bring the scene back.
            if (ClientPlatform.currentScreen() == screen) LobbyScene.arrive()
        }
    }

    /**
     * Leaves the lobby through its scene, then runs [action]. Every way out of the lobby - world,
     * address, realm or replay - goes through here.
     */
    fun depart(action: () -> Unit) {
        // Leaving Wardrobe first resets LobbyWardrobe.open before the scene departs.
        if (page == LobbyPage.Wardrobe) show(LobbyPage.Home)
        LobbyScene.depart(action)
    }

    // --- direct connect ---

    /** Trims and connects to an address. Returns false for an invalid address. */
    fun directConnect(address: String): Boolean {
        val trimmed = address.trim()
        if (!ServerAddress.isValidAddress(trimmed)) return false
        val store: ServerList = servers.serverList
        // The lookup uses the trimmed text, so surrounding whitespace never creates a duplicate
        // entry.
        val known = store.get(trimmed)
        // A known address joins in place; nothing is added to the saved list.
        if (known != null) {
            join(known)
            return true
        }
        val fresh = ServerData(I18n.get("selectServer.defaultName"), trimmed, ServerData.Type.OTHER)
        // An unknown address is added to the saved list before joining.
        store.add(fresh, true)
        // Saved before joining, so the new entry persists even if the join never returns to the
        // lobby.
        store.save()
        join(fresh)
        return true
    }

    // --- add / edit ---

    fun addServer() {
        editing = ServerEdit(null)
    }

    internal fun serverListModButtons(): List<ServerListModButton> = ServerListModButtons.capture(screen)

    fun editServer(entry: ServerEntry) {
        editing = ServerEdit(entry.data, entry.savedIndex)
    }

    fun finishEdit() {
        // Snapshot before clearing, since the form's server and address are needed below.
        val edit = editing
        editing = null
        // Reloaded before resolving, so the selection is matched against the edited list.
        servers.reload()
        // The selection follows the edited server so renaming it does not leave a ghost row behind.
        val active = selectedServer ?: return
        // Only when the form's address matches the selection (ignoring case) does the selection
        // move to the edited server; otherwise it is re-resolved as it stands.
        val target = edit?.server.takeIf { active.ip.equals(edit?.address, ignoreCase = true) } ?: active
        selectedServer = servers.resolve(target)
    }

    fun finishDelete() {
        // A hidden selected row would still keep activeServer alive as an implicit fallback.
        selectedServer = null
        finishEdit()
    }

    // --- forgetting ---

    /** Forgets a server completely - the saved list, its pin and, when no other row shares it, its folder. */
    fun forget(entry: ServerEntry) {
        // Captured before removal; the folder is forgotten under the raw address, while the
        // sharing check compares normalized ones.
        val address = entry.data.ip
        FeaturedServers.dismissMultiplayerByAddress(address)
        servers.serverList.remove(entry.data)
        servers.serverList.save()
        PolyPlusRecentServers.setPinned(entry.data.name, entry.data.ip, false)
        // Another saved row for the same normalized address keeps the folder entry.
        val stillSaved = servers.saved.any {
            // Identity comparison keeps the row being forgotten from counting as another row that
            // shares its address.
            it.data !== entry.data && normalizeServerAddress(it.data.ip) == normalizeServerAddress(entry.data.ip)
        }
        if (!stillSaved) ServerFolders.forget(address)
        selectedServer = null
        deleting = null
        // Rebuilt last, after the list, pin, folder and selection have all changed.
        servers.rebuild()
    }

    // --- escape ---

    /** Closes the first open form or confirmation. False when none is open. */
    private fun escapeForm(): Boolean {
        // One form closes per press, host Options first, then edit, delete, direct-IP.
        when {
            hostWorldId != null -> hostWorldId = null
            editing != null -> editing = null
            deleting != null -> deleting = null
            directOpen -> directOpen = false
            else -> return false
        }
        return true
    }

    /** Handles an escape press. False when there is nothing left to close and the page is Home. */
    fun escape(): Boolean {
        // One layer per press in this order: accounts, the escape stack, forms, social dialogs,
        // then back to Home.
        when {
            accountsOpen -> escapeAccounts()
            EscapeStack.closeTop() -> {}
            escapeForm() -> {}
            SocialEscape.closeDialog() -> {}
            page != LobbyPage.Home -> show(LobbyPage.Home)
            else -> return false
        }
        return true
    }

    /** Modal-grade panel currently over the shell, excluding the opt-in guide. */
    private fun covered(): Boolean =
        accountsOpen || EscapeStack.hasOpen || hostWorldId != null || editing != null ||
            deleting != null || directOpen

    /**
     * Whether ambient motion should run - nothing guided, open or being typed over the shell.
     */
    fun calm(): Boolean =
        !setup && tour == null && !customizeOpen && !covered() &&
            !SocialPageState.dialogOpen && !TextInputFocus.isTyping()

    /** Whether the customize panel is shown; setting it opens or closes the panel. */
    var customizeOpen: Boolean
        get() = customize.shown
        set(value) { if (value) customize.open() else customize.close() }

    /**
     * Advances the tour when one is running; otherwise opens the Social page when nothing
     * blocks it.
     */
    fun openSocial(): Boolean {
        // While a tour runs this key only advances it; the last step ends the tour and marks it
        // seen.
        tour?.let { guide ->
            if (TextInputFocus.isTyping()) return false
            if (!guide.next()) endTour()
            return true
        }
        // The Social page never opens over setup, an open panel or text input, or when it is
        // already showing.
        if (setup || page == LobbyPage.Social || covered() || TextInputFocus.isTyping()) {
            return false
        }
        show(LobbyPage.Social)
        return true
    }

    /**
     * Shared by every LobbyShell; the property initializers above read it when a new shell is
     * built, so close() must write it back to carry a selection over.
     */
    private companion object {
        /** The play selection remembered between lobby openings. */
        var choice = PlayChoice(PlaySource.Multiplayer, null, null, null)
    }
}

/*
 * Holds the lobby's UI state as Compose state and routes user actions to the server list, saved
 * worlds, replay library, realms, social hosting and onboarding. open() must run when the lobby
 * appears: it restores the last play choice from the companion object, refreshes each source and
 * sends world opening through the depart animation. close() writes the choice back and makes world
 * opening immediate again. A selection is kept per source, the active* methods fall back to a
 * default entry when nothing usable is selected, and play() picks the target from the current
 * source. Each launch goes through depart(), and escape() and covered() decide which overlay
 * closes first.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect
import java.nio.file.Path
import net.minecraft.client.Minecraft
import net.minecraft.realms.RealmsBridge
import net.minecraft.unmapped.C_43496149
import net.minecraft.unmapped.C_85740840
import org.melmevik.compose.host.BackStack
import org.melmevik.oneconfig.api.ui.v1.a11y.A11y
import org.melmevik.oneconfig.api.ui.v1.keybind.TextInputFocus
import org.melmevik.polyplus.client.PolyPlusLobbyConfig
import org.melmevik.polyplus.client.PolyPlusRecentServers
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
import org.melmevik.polyplus.client.lobby.LobbyI18n
import org.melmevik.polyplus.client.lobby.LobbyScene
import org.melmevik.polyplus.client.lobby.LobbyServerAddress
import org.melmevik.polyplus.client.lobby.LobbyServerData
import org.melmevik.polyplus.client.lobby.LobbyWardrobe
import org.melmevik.polyplus.client.utils.AnimationActivity
import org.melmevik.polyplus.client.utils.ClientPlatform
import org.melmevik.polyplus.compat.replay.ReplayEntry
import org.melmevik.polyplus.privacy.PrivacyConsent

class LobbyShell(private val screen: C_85740840, firstPage: LobbyPage) : SocialHost {
    private val mc = Minecraft.m_20213497()
    val servers = LobbyServers(mc)
    val worlds = LobbyWorlds(mc)
    val feed = LobbyFeed()
    /**
     * Changed only through show(), which maps hidden pages to Home.
     */
    var page by mutableStateOf(firstPage)
        private set
    /**
     * Starts from the remembered choice. open() falls back to Multiplayer when this source is not
     * shown.
     */
    var source by mutableStateOf(choice.source)
    var editing by mutableStateOf<ServerEdit?>(null)
    var directOpen by mutableStateOf(false)
    /**
     * Opening customize closes the accounts panel, so customize and accounts are not open
     * together.
     */
    val customize = CustomizeState().apply { onOpen = ::closeAccounts }
    var customizeOpen: Boolean
        get() = customize.shown
        set(value) {
            if (value) customize.open() else customize.close()
        }
    var deleting by mutableStateOf<ServerEntry?>(null)
    /**
     * Set by host(). While non-null it counts as a covering form, and escape clears it before any
     * other form.
     */
    var hostWorldId by mutableStateOf<String?>(null)
    var selectedWorldId by mutableStateOf(choice.worldId)
        private set
    private var selectedServer by mutableStateOf(choice.server)
    private var selectedReplay by mutableStateOf(choice.replay)
    /**
     * True while onboarding is pending. It is cleared only by finishSetup(), which then starts the
     * tour.
     */
    var setup by mutableStateOf(onboardingPending())
        private set
    var tour by mutableStateOf<LobbyTour?>(null)
    val anchors = mutableStateMapOf<TourAnchor, Rect>()
    var accountsOpen by mutableStateOf(false)
        private set
    var accountsPanel by mutableStateOf<AccountsPanelState?>(null)
    /**
     * Incremented by syncAccount() each time the local player UUID changes, so observers can react
     * to account switches.
     */
    var profileVersion by mutableIntStateOf(0)
        private set
    /**
     * Last seen player UUID, compared against the current one in syncAccount().
     */
    private var profileId = ClientPlatform.localPlayerUuid()
    /**
     * Cleared whenever a server is selected.
     */
    private var selectedRealmId by mutableStateOf<Long?>(null)

    fun open() {
        // If onboarding finished since the last open, finish setup, which also starts the tour.
        // With no setup, start the tour directly. While still onboarding, no tour starts.
        if (setup && !onboardingPending()) finishSetup() else if (!setup) startTour()
        LobbyFraming.onboarding = setup
        LobbyScene.arrive()
        // While the lobby is open, world opens play the depart animation before running.
        HostWorldManager.worldOpener = ::depart
        servers.open()
        // Re-resolve the remembered server against the freshly opened list.
        selectedServer = selectedServer?.let(servers::resolve)
        worlds.reload()
        if (!source.shown) source = PlaySource.Multiplayer
        if (ReplayLibrary.enabled) ReplayLibrary.reload()
        show(page)
        feed.pull()
    }

    fun close() {
        // The companion is shared by every LobbyShell, so the next instance's open() restores this
        // choice.
        choice = PlayChoice(source, selectedServer, selectedWorldId, selectedReplay)
        customize.close()
        closeAccounts()
        LobbyFraming.panelInset = 0f
        servers.close()
        SocialChatLink.close()
        // Outside the lobby, worlds open immediately without the depart animation
        HostWorldManager.worldOpener = { it() }
    }

    fun tick() = servers.tick()

    fun finishSetup() {
        setup = false
        LobbyFraming.onboarding = false
        startTour()
    }

    private fun startTour() {
        // The tour starts only until tourSeen is set, and the null check keeps a running tour from
        // being replaced.
        if (!PolyPlusLobbyConfig.tourSeen && tour == null) tour = LobbyTour(PrivacyConsent.allowsOnlineServices())
    }

    fun replayTour() {
        // Unlike startTour(), this ignores tourSeen, but it is refused during setup.
        if (setup) return
        show(LobbyPage.Home)
        tour = LobbyTour(PrivacyConsent.allowsOnlineServices())
    }

    fun endTour() {
        tour = null
        // The config is saved only the first time a tour ends.
        if (!PolyPlusLobbyConfig.tourSeen) {
            PolyPlusLobbyConfig.tourSeen = true
            PolyPlusLobbyConfig.save()
        }
    }

    fun skipIntro(): Boolean {
        // Skipping is refused while the setup overlay is still visible or the wardrobe is open.
        if (setup && LobbyScene.overlayAlpha > 0f) return false
        if (LobbyWardrobe.open) return false
        return LobbyScene.skipIntro()
    }

    fun show(target: LobbyPage) {
        // A hidden target resolves to Home. For example, asking for a hidden page while on Home
        // changes nothing and triggers no animation or announcement.
        val shown = if (target.hidden) LobbyPage.Home else target
        if (shown != page) {
            AnimationActivity.hold(0.6)
            A11y.announce("${shown.spokenName} page")
        }
        page = shown
        LobbyWardrobe.open = shown == LobbyPage.Wardrobe
        // Customize and accounts only live on Home, so any other page closes both.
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

    fun openAmbience() {
        if (setup) return
        show(LobbyPage.Home)
        customize.focusAmbience()
    }

    fun openAccounts() {
        if (setup) return
        // Customize is closed before accounts opens, keeping the two panels exclusive in both
        // directions.
        customize.close()
        show(LobbyPage.Home)
        accountsOpen = true
    }

    fun closeAccounts() {
        accountsPanel?.reset()
        accountsOpen = false
    }

    fun toggleAccounts() = if (accountsOpen) closeAccounts() else openAccounts()

    fun syncAccount() {
        // The comparison and reload run on the main thread, whatever thread calls this.
        ClientPlatform.runOnMain {
            val id = ClientPlatform.localPlayerUuid()
            if (id != profileId) {
                profileId = id
                profileVersion += 1
                // The wardrobe would still show the previous profile, so leave it.
                if (page == LobbyPage.Wardrobe) show(LobbyPage.Home)
                LobbyScene.reload()
            }
        }
    }

    fun escapeAccounts() {
        // The panel's own back navigation is tried first. The panel closes only when back() does
        // not return true.
        if (accountsPanel?.back() == true) return
        closeAccounts()
    }

    fun quickServers(): List<ServerEntry> = servers.quickRows(selectedServer)

    fun quickWorlds(): List<LobbyWorld> {
        // Example: saved worlds A, B, C and D are all playable and D is active, so the result is
        // D, A, B. If the active world is already in the first three, their order is kept.
        val rows = worlds.saved.filter { it.playable }.take(3)
        val pinned = activeWorld()?.takeIf { it.playable } ?: return rows
        return if (rows.none { it.id == pinned.id }) (listOf(pinned) + rows).take(3) else rows
    }

    fun quickReplays(): List<ReplayEntry> {
        val rows = ReplayLibrary.entries.take(3)
        val pinned = activeReplay() ?: return rows
        // Same pinning as quickWorlds(), matched by path. Unplayable replays are not filtered out
        // here.
        return if (rows.none { it.path == pinned.path }) (listOf(pinned) + rows).take(3) else rows
    }

    /**
     * Addresses are compared case-insensitively.
     */
    fun isSelected(data: LobbyServerData) = data.ip.equals(activeServer()?.ip, ignoreCase = true)

    fun isSelected(world: LobbyWorld) = world.id == activeWorld()?.id

    fun isSelected(entry: ReplayEntry) = entry.path == activeReplay()?.path

    fun getSelectedReplayPath(): Path? = selectedReplay

    fun select(data: LobbyServerData) {
        selectedServer = data
        selectedRealmId = null
        source = PlaySource.Multiplayer
    }

    fun select(world: LobbyWorld) {
        selectedWorldId = world.id
        source = PlaySource.Singleplayer
    }

    fun select(entry: ReplayEntry) {
        if (!ReplayLibrary.enabled) return
        selectedReplay = entry.path
        source = PlaySource.Replays
    }

    /**
     * An unknown id leaves the selection unchanged.
     */
    fun selectWorld(id: String) = worlds.saved.firstOrNull { it.id == id }?.let(::select) ?: Unit

    fun activeServer(): LobbyServerData? =
        selectedServer ?: quickServers().firstOrNull()?.data

    fun activeWorld(): LobbyWorld? =
        worlds.saved.firstOrNull { it.id == selectedWorldId } ?: worlds.saved.firstOrNull { it.playable }

    fun activeReplay(): ReplayEntry? {
        if (!ReplayLibrary.enabled) return null
        // Lookup order: the selected path, then the first playable entry, then any entry. The
        // result may therefore be unplayable.
        return ReplayLibrary.find(selectedReplay)
            ?: ReplayLibrary.entries.firstOrNull { it.playable }
            ?: ReplayLibrary.entries.firstOrNull()
    }

    fun play() {
        when (source) {
            PlaySource.Multiplayer -> {
                val data = activeServer()
                // With no server available, the Multiplayer page is shown so one can be chosen.
                if (data != null) join(data) else show(LobbyPage.Multiplayer)
            }

            PlaySource.Singleplayer -> {
                val world = activeWorld()
                if (world?.playable == true) enter(world) else show(LobbyPage.Singleplayer)
            }

            PlaySource.Replays -> {
                val replay = activeReplay()
                // An existing but unplayable replay does nothing.
                if (replay == null) show(LobbyPage.Replays) else if (replay.playable) watch(replay)
            }
        }
    }

    fun openRealms() {
        RealmsBridge().m_60884284(screen)
    }

    fun isSelected(realm: RealmEntry) = selectedRealmId == realm.id

    fun select(realm: RealmEntry) {
        selectedRealmId = realm.id
    }

    fun playRealm(realm: RealmEntry) {
        select(realm)
        // A realm that cannot be joined opens the realms screen instead of departing.
        if (!realm.joinable) {
            openRealms()
            return
        }
        depart { LobbyRealms.play(realm, screen) }
    }

    fun playRealm(id: Long) {
        // An id not known to LobbyRealms also falls back to the realms screen.
        LobbyRealms.find(id)?.let(::playRealm) ?: openRealms()
    }

    fun getHostedWorldName(): String? = SocialHosting.hostedName

    fun host(worldId: String) {
        val world = worlds.saved.firstOrNull { it.id == worldId }
        // The name is null when the id matches no saved world.
        SocialHosting.starting(world?.name)
        hostWorldId = worldId
    }

    fun stopHosting() {
        SocialHosting.stop()
    }

    override fun join(data: LobbyServerData) {
        depart { ClientPlatform.setScreen(C_43496149(screen, mc, data.entry)) }
    }

    fun enter(world: LobbyWorld) {
        depart { HostWorldManager.openWorld(world.id) }
    }

    fun watch(entry: ReplayEntry) {
        if (!entry.playable) return
        depart {
            watchSafely(entry)
            // After watching, the arrive animation replays only if the lobby screen is current
            // again.
            if (ClientPlatform.currentScreen() == screen) LobbyScene.arrive()
        }
    }

    private companion object {
        // Last play choice, restored when the lobby is opened again
        var choice = PlayChoice(PlaySource.Multiplayer, null, null, null)
    }

    internal fun depart(action: () -> Unit) {
        // Every launch leaves the wardrobe page before the scene's depart animation runs the
        // action.
        if (page == LobbyPage.Wardrobe) show(LobbyPage.Home)
        LobbyScene.depart(action)
    }

    fun directConnect(address: String): Boolean {
        val trimmed = address.trim()
        // An invalid address returns false and leaves the list untouched.
        if (!LobbyServerAddress.isValidAddress(trimmed)) return false
        val list = servers.serverList
        // A saved entry for the address is joined without adding a duplicate.
        list.get(trimmed)?.let {
            join(it)
            return true
        }
        val draft = LobbyServerData(LobbyI18n.get("selectServer.defaultName"), trimmed, LobbyServerData.Type.OTHER)
        // The draft is added and saved before joining, so it stays in the list.
        list.add(draft, true)
        list.save()
        join(draft)
        return true
    }

    fun addServer() {
        // A null server marks the form as adding a new entry.
        editing = ServerEdit(null)
    }

    fun serverListModButtons(): List<ServerListModButton> = ServerListModButtons.capture(screen)

    fun editServer(entry: ServerEntry) {
        editing = ServerEdit(entry.data, entry.savedIndex)
    }

    private fun escapeForm(): Boolean {
        // Only one form closes per call, in this order: hosting, editing, deleting, direct
        // connect.
        when {
            hostWorldId != null -> hostWorldId = null
            editing != null -> editing = null
            deleting != null -> deleting = null
            directOpen -> directOpen = false
            else -> return false
        }
        return true
    }

    fun escape(): Boolean {
        // Priority: accounts panel, then the top back-stack entry, local forms and social dialogs,
        // then return to Home. False means nothing was left to close.
        if (accountsOpen) escapeAccounts()
        else if (BackStack.closeTop() || escapeForm() || SocialEscape.closeDialog()) Unit
        else if (page != LobbyPage.Home) show(LobbyPage.Home) else return false
        return true
    }

    private fun covered() = accountsOpen || BackStack.hasOpen || hostWorldId != null || editing != null || deleting != null || directOpen

    /**
     * True only when no onboarding, tour, panel, form or dialog is showing and no text field is
     * being typed into.
     */
    fun calm(): Boolean = !setup && tour == null && !customizeOpen && !covered() && !SocialPageState.dialogOpen && !TextInputFocus.isTyping()

    fun openSocial(): Boolean {
        val guide = tour
        // During a tour the social key advances it, and the tour ends when next() returns false.
        if (guide != null) {
            if (TextInputFocus.isTyping()) return false
            if (!guide.next()) endTour()
            return true
        }
        if (setup || page == LobbyPage.Social || covered() || TextInputFocus.isTyping()) return false
        show(LobbyPage.Social)
        return true
    }

    fun finishEdit() {
        val edit = editing
        editing = null
        servers.reload()
        // Without a selection there is nothing to re-resolve after the reload.
        val selected = selectedServer ?: return
        val edited = edit?.server
        // When the selected server's ip matches the edit's address ignoring case, the edited
        // server replaces it. Otherwise the old selection is re-resolved.
        val target = if (edited != null && selected.ip.equals(edit?.address, ignoreCase = true)) edited else selected
        selectedServer = servers.resolve(target)
    }

    fun finishDelete() {
        // Clearing the selection first makes finishEdit() return right after the reload.
        selectedServer = null
        finishEdit()
    }

    fun forget(entry: ServerEntry) {
        FeaturedServers.dismissMultiplayerByAddress(entry.data.ip)
        servers.serverList.remove(entry.data)
        servers.serverList.save()
        PolyPlusRecentServers.setPinned(entry.data.name, entry.data.ip, false)
        // Folder data is dropped only when no other saved entry has the same normalized address.
        // The identity check leaves the removed entry out of that test.
        if (servers.saved.none { it.data !== entry.data && normalizeServerAddress(it.data.ip) == normalizeServerAddress(entry.data.ip) })
            ServerFolders.forget(entry.data.ip)
        selectedServer = null
        deleting = null
        servers.rebuild()
    }
}

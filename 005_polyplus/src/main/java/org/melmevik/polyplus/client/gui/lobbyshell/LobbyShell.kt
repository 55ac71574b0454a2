/*
 * Holds the lobby state that lasts across page switches: the chosen play source, the remembered
 * server, world, replay and realm, the open forms and overlays, onboarding and the tour, and UI
 * hiding. open() wires up the scene, the world opener and the lists, and re-resolves the
 * selection. close() saves the selection into the companion's choice so the next LobbyShell starts
 * from it. Every launch (join, enter, watch, playRealm) goes through depart. escape() and
 * openSocial() send key presses through the overlays in a fixed priority order. Most fields are
 * Compose state, so the UI recomposes when they change.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect

import java.nio.file.Path

import net.minecraft.class_310
import net.minecraft.class_412
import net.minecraft.class_4325
import net.minecraft.class_437
import net.minecraft.class_639

import org.lwjgl.glfw.GLFW
import org.melmevik.compose.host.BackStack
import org.melmevik.design.ui.a11y.A11y
import org.melmevik.oneconfig.api.ui.v1.keybind.TextInputFocus
import org.melmevik.polyplus.client.PolyPlusLobbyConfig
import org.melmevik.polyplus.client.PolyPlusRecentServers
import org.melmevik.polyplus.client.events.EventsRepository
import org.melmevik.polyplus.client.featured.FeaturedServers
import org.melmevik.polyplus.client.featured.ServerFolders
import org.melmevik.polyplus.client.featured.normalizeServerAddress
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
import org.melmevik.polyplus.client.lobby.LobbyWardrobe
import org.melmevik.polyplus.client.party.PartyJoin
import org.melmevik.polyplus.client.utils.AnimationActivity
import org.melmevik.polyplus.client.utils.ClientPlatform
import org.melmevik.polyplus.compat.replay.ReplayEntry
import org.melmevik.polyplus.privacy.PrivacyConsent

/**
 * Shared joining, editing, realm, and closeout state outside the active page.
 */
@Suppress("LargeClass", "TooManyFunctions")
class LobbyShell(
    private val screen: class_437,
    firstPage: LobbyPage,
    val inGame: Boolean = false,
) : SocialHost {
    private val mc = class_310.method_1551()
    val servers = LobbyServers(mc)
    val worlds = LobbyWorlds(mc)
    val feed = LobbyFeed()

    /**
     * Only show() assigns this, so a hidden page is never current; it is redirected to Home
     * instead.
     */
    var page by mutableStateOf(firstPage)
        private set

    /**
     * Starts from the shared choice; open() falls back to Multiplayer if this source is not shown.
     */
    var source by mutableStateOf(choice.source)

    var editing by mutableStateOf<ServerEdit?>(null)
    var directOpen by mutableStateOf(false)
    /**
     * Opening customize closes the accounts panel, and openAccounts closes customize, so these
     * calls never leave both open together.
     */
    val customize = CustomizeState().also { s -> s.setOnOpen { closeAccounts() } }

    var customizeOpen: Boolean
        get() = customize.shown
        set(value) {
            // Setting true opens the default customize page.
            if (value) customize.open() else customize.close()
        }

    var deleting by mutableStateOf<ServerEntry?>(null)
    var hostWorldId by mutableStateOf<String?>(null)
    var selectedWorldId by mutableStateOf(choice.worldId)
        private set
    /**
     * Null means "no explicit pick"; activeServer then falls back to the first quick row.
     */
    private var selectedServer by mutableStateOf(choice.server)
    private var selectedReplay by mutableStateOf(choice.replay)
    /**
     * Starts true while onboarding is pending; open() clears it once onboarding has finished.
     */
    var setup by mutableStateOf(onboardingPending())
        private set
    var tour by mutableStateOf<LobbyTour?>(null)
    val anchors = mutableStateMapOf<TourAnchor, Rect>()
    var accountsOpen by mutableStateOf(false)
        private set
    var accountsPanel by mutableStateOf<AccountsPanelState?>(null)

    /** Increments when the selected player changes; drives UI reloads. */
    var profileVersion by mutableIntStateOf(0)
        private set

    /** Temporary F1-style UI hiding. */
    var uiHidden by mutableStateOf(false)
        private set

    /**
     * Last seen local player UUID; syncAccount compares against it to detect an account switch.
     */
    private var profileId = ClientPlatform.localPlayerUuid()

    fun open() {
        // If setup was pending but is now done, finishSetup starts the tour. If there was no
        // setup, the tour starts directly. While setup is still pending, no tour starts. The
        // framing then receives the resulting flag.
        if (setup && !onboardingPending()) finishSetup() else if (!setup) startTour()
        LobbyFraming.setOnboarding(setup)
        LobbyScene.arrive()
        // While the lobby is open, world opening is routed through depart so the scene can leave
        // first; close() restores a direct call.
        HostWorldManager.worldOpener = ::depart
        servers.open()
        // Passes the remembered server through servers.resolve after the list is opened; a null
        // selection stays null.
        selectedServer = selectedServer?.let(servers::resolve)
        worlds.reload()
        if (!source.shown) source = PlaySource.Multiplayer
        if (ReplayLibrary.enabled) ReplayLibrary.reload()
        // Reapplies the page side effects, such as the wardrobe flag and closing the Home
        // overlays.
        show(page)
        feed.pull()
        EventsRepository.refresh()
    }

    fun close() {
        // Writes to the companion, so the snapshot is shared by every later LobbyShell instance.
        choice = PlayChoice(source, selectedServer, selectedWorldId, selectedReplay)
        customize.close()
        closeAccounts()
        uiHidden = false
        LobbyFraming.setPanelInset(0f)
        servers.close()
        SocialChatLink.close()
        HostWorldManager.worldOpener = { open -> open() }
    }

    fun tick() {
        servers.tick()
        EventsRepository.refresh()
    }

    fun finishSetup() {
        setup = false
        LobbyFraming.setOnboarding(false)
        startTour()
    }

    private fun startTour() {
        // The tour is not created if it was already seen, and a running tour is never replaced.
        if (!PolyPlusLobbyConfig.tourSeen && tour === null) {
            tour = LobbyTour(PrivacyConsent.allowsOnlineServices())
        }
    }

    fun replayTour() {
        if (setup) return
        show(LobbyPage.Home)
        // Unlike startTour, this ignores tourSeen so the user can rerun it.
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
        // Returns false while the setup overlay is still visible or the wardrobe is open, so the
        // intro keeps playing.
        if (setup && LobbyScene.overlayAlpha > 0f) return false
        if (LobbyWardrobe.open) return false
        return LobbyScene.skipIntro()
    }

    fun show(target: LobbyPage) {
        val shown = if (target.hidden) LobbyPage.Home else target
        // The announcement and animation hold happen only on a real page change. Repeated calls
        // still reapply the wardrobe flag and close the overlays.
        if (shown != page) {
            uiHidden = false
            AnimationActivity.hold(0.6)
            A11y.announce("${shown.spokenName} page")
        }
        page = shown
        LobbyWardrobe.open = shown == LobbyPage.Wardrobe
        // Customize and accounts belong to Home, so any other page closes them.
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
        customize.close()
        show(LobbyPage.Home)
        accountsOpen = true
    }

    fun closeAccounts() {
        // Resets the panel before hiding it, so the next opening starts at its first step.
        accountsPanel?.reset()
        accountsOpen = false
    }

    fun toggleAccounts() {
        if (accountsOpen) closeAccounts() else openAccounts()
    }

    /** Reloads the lobby for the current player when the active account changes. */
    fun syncAccount() {
        ClientPlatform.runOnMain {
            val id = ClientPlatform.localPlayerUuid()
            // The same account does nothing, which avoids reloads on repeated calls.
            if (id == profileId) return@runOnMain
            profileId = id
            profileVersion++
            EventsRepository.reset()
            EventsRepository.refresh()
            // Wardrobe and Events depend on the player, so after a switch the view returns to
            // Home.
            if (page == LobbyPage.Wardrobe || page == LobbyPage.Events) show(LobbyPage.Home)
            LobbyScene.reload()
        }
    }

    fun escapeAccounts() {
        // An inner back step of the panel takes the escape first; only when it has none does the
        // panel close.
        if (accountsPanel?.back() == true) return
        closeAccounts()
    }

    fun quickServers(): List<ServerEntry> = servers.quickRows(selectedServer)

    fun quickWorlds(): List<LobbyWorld> {
        // Example: with playable saved worlds A, B, C, D and active D, the result is [D, A, B].
        // With active B it is [A, B, C]. An unplayable active world leaves the rows unchanged.
        val rows = worlds.saved.filter(LobbyWorld::playable).take(3)
        val pinned = activeWorld() ?: return rows
        if (!pinned.playable || rows.any { it.id == pinned.id }) return rows
        return (listOf(pinned) + rows).take(3)
    }

    fun quickReplays(): List<ReplayEntry> {
        // Unlike worlds, replays are not filtered by playable before the first three are taken.
        val rows = ReplayLibrary.entries.take(3)
        val pinned = activeReplay() ?: return rows
        if (rows.any { it.path == pinned.path }) return rows
        return (listOf(pinned) + rows).take(3)
    }

    /**
     * Compares field_3761 without case; with no active server the result is false.
     */
    fun isSelected(data: net.minecraft.class_642) = data.field_3761.equals(activeServer()?.field_3761, ignoreCase = true)

    fun isSelected(world: LobbyWorld) = world.id == activeWorld()?.id

    fun isSelected(entry: ReplayEntry) = entry.path == activeReplay()?.path

    val selectedReplayPath: Path? get() = selectedReplay

    fun select(data: net.minecraft.class_642) {
        selectedServer = data
        // Picking a server clears the realm selection.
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
     * Returns Unit when no saved world has this id.
     */
    fun selectWorld(id: String) = worlds.saved.firstOrNull { it.id == id }?.let(::select) ?: Unit

    fun activeServer() = selectedServer ?: quickServers().firstOrNull()?.data

    /**
     * Fallback order: the explicitly selected id, then a playable world played on the current
     * version, then any playable world, else null.
     */
    fun activeWorld() = worlds.saved.firstOrNull { it.id == selectedWorldId }
        ?: worlds.saved.firstOrNull { it.playable && it.playedOnCurrentVersion }
        ?: worlds.saved.firstOrNull(LobbyWorld::playable)

    fun activeReplay(): ReplayEntry? {
        // Falls back to the first playable entry, then to any entry, which may be unplayable.
        if (!ReplayLibrary.enabled) return null
        return ReplayLibrary.find(selectedReplay)
            ?: ReplayLibrary.entries.firstOrNull(ReplayEntry::playable)
            ?: ReplayLibrary.entries.firstOrNull()
    }

    /**
     * A missing server or unplayable world opens that source's page. An unplayable replay does
     * nothing.
     */
    fun play() = when (source) {
        PlaySource.Multiplayer -> activeServer()?.let(::join) ?: show(LobbyPage.Multiplayer)
        PlaySource.Singleplayer -> activeWorld()
            ?.takeIf(LobbyWorld::playable)
            ?.let(::enter)
            ?: show(LobbyPage.Singleplayer)
        PlaySource.Replays -> {
            val entry = activeReplay()
            when {
                entry === null -> show(LobbyPage.Replays)
                entry.playable -> watch(entry)
            }
        }
    }

    fun openRealms() = ClientPlatform.setScreen(class_4325(screen))

    private var selectedRealmId by mutableStateOf<Long?>(null)

    fun isSelected(realm: RealmEntry) = realm.id == selectedRealmId

    fun select(realm: RealmEntry) {
        selectedRealmId = realm.id
    }

    fun playRealm(realm: RealmEntry) {
        select(realm)
        // A realm that cannot be joined opens the realms screen instead; the selection is still
        // recorded.
        if (!realm.joinable) {
            openRealms()
            return
        }
        depart { LobbyRealms.play(realm, screen) }
    }

    /**
     * An unknown id also falls back to the realms screen.
     */
    fun playRealm(id: Long) = LobbyRealms.find(id)?.let(::playRealm) ?: openRealms()

    val hostedWorldName: String? get() = SocialHosting.hostedName

    fun host(worldId: String) {
        // The name is null if no saved world has this id.
        SocialHosting.starting(worlds.saved.firstOrNull { it.id == worldId }?.name)
        hostWorldId = worldId
    }

    fun stopHosting() = SocialHosting.stop()

    override fun join(data: net.minecraft.class_642) {
        // Inside a game, joining goes through PartyJoin and the lobby does not depart.
        if (inGame) {
            PartyJoin.server(data)
            return
        }
        depart {
            class_412.method_36877(
                screen,
                mc,
                class_639.method_2950(data.field_3761),
                data,
                false,
                null,
            )
        }
    }

    /**
     * Once loading ends, the callback returns to the lobby screen.
     */
    fun enter(world: LobbyWorld) = depart {
        mc.method_41735().method_57784(world.id) { ClientPlatform.setScreen(screen) }
    }

    fun watch(entry: ReplayEntry) {
        if (!entry.playable) return
        depart {
            watchSafely(entry)
            // The scene arrives again only if the screen after watching is still this lobby
            // screen.
            if (ClientPlatform.currentScreen() === screen) {
                LobbyScene.arrive()
            }
        }
    }

    fun depart(action: () -> Unit) {
        // Leaves the wardrobe before the scene departs, so the wardrobe flag is cleared.
        if (page == LobbyPage.Wardrobe) show(LobbyPage.Home)
        LobbyScene.depart(action)
    }

    fun directConnect(address: String): Boolean {
        val target = address.trim()
        // An invalid address returns false before the server list is touched.
        if (!class_639.method_36224(target)) return false
        val stored = servers.serverList
        // Reuses the stored entry found by method_44295 for this address. Otherwise it creates an
        // entry with the default name, adds it, calls method_2987 and joins.
        stored.method_44295(target)?.let(::join)
            ?: net.minecraft.class_642(
                net.minecraft.class_1074.method_4662("selectServer.defaultName"),
                target,
                net.minecraft.class_642.class_8678.field_45611,
            ).also { data ->
                stored.method_2988(data, true)
                stored.method_2987()
                join(data)
            }
        // True means the address was accepted, not that a connection succeeded.
        return true
    }

    fun addServer() {
        // A null server marks the form as a new entry.
        editing = ServerEdit(null)
    }

    fun serverListModButtons() = ServerListModButtons.capture(screen)

    fun editServer(entry: ServerEntry) {
        editing = ServerEdit(entry.data, entry.savedIndex)
    }

    private fun escapeForm(): Boolean {
        // Clears one form per escape, in this order: host, edit, delete, direct connect.
        if (hostWorldId !== null) hostWorldId = null
        else if (editing !== null) editing = null
        else if (deleting !== null) deleting = null
        else if (directOpen) directOpen = false else return false
        return true
    }

    fun escape(): Boolean {
        when {
            // Priority: accounts, back stack, forms, social dialog, then return to Home. Only when
            // none applies does escape report false.
            accountsOpen -> escapeAccounts()
            BackStack.closeTop() -> Unit
            escapeForm() -> Unit
            SocialEscape.closeDialog() -> Unit
            page != LobbyPage.Home -> show(LobbyPage.Home)
            else -> return false
        }
        return true
    }

    /**
     * True while any overlay or form sits over the page.
     */
    private fun covered() = accountsOpen || BackStack.hasOpen || hostWorldId !== null || editing !== null ||
        deleting !== null || directOpen

    /**
     * Calm means no setup, tour, customize, overlay, social dialog or text typing.
     */
    fun calm() = !setup && tour === null && !customizeOpen && !covered() &&
        !SocialPageState.dialogOpen && !TextInputFocus.isTyping()

    fun canHideUi() = page == LobbyPage.Home && calm()

    fun hideUi() {
        // Hiding is refused during setup or the tour; otherwise the Home overlays close first.
        if (setup || tour !== null) return
        customize.close()
        closeAccounts()
        uiHidden = true
        A11y.announce(net.minecraft.class_1074.method_4662("polyplus.mainmenu.interfaceHidden"))
    }

    fun showUi() {
        uiHidden = false
    }

    fun hidesUi(key: Int): Boolean = key == GLFW.GLFW_KEY_F1

    fun getHideKeyName(): String? = "F1"

    fun openSocial(): Boolean {
        // While a tour runs, this key advances it and ends it after the last step. It always
        // consumes the key unless text is being typed.
        tour?.let { t ->
            if (TextInputFocus.isTyping()) return false
            if (!t.next()) endTour()
            return true
        }
        if (setup || page == LobbyPage.Social || covered() || TextInputFocus.isTyping()) return false
        show(LobbyPage.Social)
        return true
    }

    fun finishEdit() {
        // Keeps the form before clearing it, because the selection fix below needs its server and
        // address.
        val edit = editing
        editing = null
        servers.reload()
        val selected = selectedServer ?: return
        selectedServer = servers
            .resolve(
                if (edit?.server !== null && selected.field_3761.equals(edit.address, true)) {
                    edit.server
                } else {
                    selected
                },
            )
    }

    fun finishDelete() {
        // Clears the selection first, so finishEdit returns right after reloading.
        selectedServer = null
        finishEdit()
    }

    fun forget(entry: ServerEntry) {
        val address = entry.data.field_3761
        FeaturedServers.dismissMultiplayerByAddress(address)
        servers.serverList.method_2983(entry.data)
        servers.serverList.method_2987()
        PolyPlusRecentServers.setPinned(entry.data.field_3752, entry.data.field_3761, false)
        // Other saved entries whose normalized address matches keep the folder. The identity check
        // excludes the entry being removed.
        val siblingsLeft = servers.saved.any {
            it.data !== entry.data &&
                normalizeServerAddress(it.data.field_3761) == normalizeServerAddress(entry.data.field_3761)
        }
        if (!siblingsLeft) {
            ServerFolders.forget(entry.data.field_3761)
        }
        selectedServer = null
        deleting = null
        servers.rebuild()
    }

    private companion object {
        /**
         * Set once per process from the configured source name; an unknown name falls back to
         * Multiplayer.
         */
        var choice = PlayChoice(
            PlaySource.entries.firstOrNull { it.name == PolyPlusLobbyConfig.playSource }
                ?: PlaySource.Multiplayer,
            null,
            null,
            null,
        )
    }
}

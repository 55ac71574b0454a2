package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect

import java.nio.file.Path

import net.minecraft.class_1074
import net.minecraft.class_310
import net.minecraft.class_412
import net.minecraft.class_4325
import net.minecraft.class_437
import net.minecraft.class_639
import net.minecraft.class_642

import org.melmevik.oneconfig.api.ui.v1.a11y.A11y
import org.melmevik.oneconfig.api.ui.v1.components.EscapeStack
import org.melmevik.oneconfig.api.ui.v1.keybind.TextInputFocus
import org.melmevik.polyplus.client.PolyPlusLobbyConfig
import org.melmevik.polyplus.client.PolyPlusMainMenuConfig
import org.melmevik.polyplus.client.featured.FeaturedServers
import org.melmevik.polyplus.client.gui.AccountActions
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
import org.melmevik.polyplus.client.utils.AnimationActivity
import org.melmevik.polyplus.client.utils.ClientPlatform
import org.melmevik.polyplus.compat.replay.ReplayEntry
import org.melmevik.polyplus.privacy.PrivacyConsent

/**
 * The lobby's behaviour state and source-of-truth decisions.
 */
internal class LobbyShell(private val screen: class_437, firstPage: LobbyPage) : SocialHost {
    private val mc = class_310.method_1551()
    val servers = LobbyServers(mc)
    val worlds = LobbyWorlds(mc)
    val feed = LobbyFeed()

    var page by mutableStateOf(firstPage)
        private set
    var source by mutableStateOf(choice.source)
    var editing by mutableStateOf<ServerEdit?>(null)
    var directOpen by mutableStateOf(false)
    var sceneOpen by mutableStateOf(false)
    var deleting by mutableStateOf<ServerEntry?>(null)

    /** singleplayer world picked for hosting, its form stays open while set */
    var hostWorldId by mutableStateOf<String?>(null)

    /** world chosen in singleplayer */
    var selectedWorldId by mutableStateOf(choice.worldId)
        private set

    /** server chosen in multiplayer */
    private var selectedServer by mutableStateOf(choice.server)

    private var selectedReplay by mutableStateOf(choice.replay)

    var setup by mutableStateOf(onboardingPending())
        private set
    var tour by mutableStateOf<LobbyTour?>(null)
    val anchors = mutableStateMapOf<TourAnchor, Rect>()
    var accountsOpen by mutableStateOf(false)
        private set
    var accountActions by mutableStateOf<AccountActions?>(null)

    /** bumped whenever the local player's profile id changes */
    var profileVersion by mutableIntStateOf(0)
        private set
    private var profileId = ClientPlatform.localPlayerUuid()

    fun open() {
        // setup that is no longer pending is finished here, otherwise the tour is offered once setup is done
        if (setup && !onboardingPending()) finishSetup() else if (!setup) startTour()
        LobbyFraming.onboarding = setup
        LobbyScene.arrive()
        // world opens go through the scene handoff while the lobby is up
        HostWorldManager.worldOpener = ::depart
        servers.open()
        // The remembered server comes from a previous shell, so it is re-resolved against the
        // freshly opened list.
        selectedServer = selectedServer?.let(servers::resolve)
        worlds.reload()
        // A remembered source that is no longer shown falls back to Multiplayer.
        if (!source.shown) source = PlaySource.Multiplayer
        if (ReplayLibrary.enabled) ReplayLibrary.reload()
        show(page)
        feed.pull()
    }

    fun close() {
        // This is stored in the companion so the next shell restores the same source and
        // selections.
        choice = PlayChoice(source, selectedServer, selectedWorldId, selectedReplay)
        servers.close()
        SocialChatLink.close()
        // no more opens to intercept, unwrap the seam so it doesn't outlive the lobby.
        HostWorldManager.worldOpener = { it() }
    }

    fun tick() {
        servers.tick()
    }

    /** ends first-run setup and offers the walkthrough */
    fun finishSetup() {
        setup = false
        LobbyFraming.onboarding = false
        startTour()
    }

    /** offers the walkthrough unless it was already seen or is already showing */
    private fun startTour() {
        if (!PolyPlusLobbyConfig.tourSeen && tour == null) tour = LobbyTour(PrivacyConsent.allowsOnlineServices())
    }

    /** launches the walkthrough on demand */
    fun replayTour() {
        // setup owns the screen until it finishes
        if (setup) return
        show(LobbyPage.Home)
        tour = LobbyTour(PrivacyConsent.allowsOnlineServices())
    }

    /** puts the walkthrough away and records it seen */
    fun endTour() {
        tour = null
        // a tour replayed after being seen doesn't rewrite the config
        if (PolyPlusLobbyConfig.tourSeen) return
        PolyPlusLobbyConfig.tourSeen = true
        PolyPlusLobbyConfig.save()
    }

    /** skips the lobby intro, unless the setup overlay is showing or the wardrobe is open */
    fun skipIntro(): Boolean {
        // While setup is up and its overlay is still visible, the intro is not skipped.
        if (setup && LobbyScene.overlayAlpha > 0f) return false
        if (LobbyWardrobe.open) return false
        return LobbyScene.skipIntro()
    }

    fun show(target: LobbyPage) {
        // a hidden page falls back to Home
        val shown = if (target.hidden) LobbyPage.Home else target
        if (shown != page) {
            AnimationActivity.hold(0.6) // keep animating through the page swap
            A11y.announce("${shown.spokenName} page") // announce the new page for screen readers
        }
        page = shown
        // The wardrobe flag follows the page, so leaving Wardrobe by any route closes it.
        LobbyWardrobe.open = shown == LobbyPage.Wardrobe
    }

    /** opens the shared Account Center unless the alt manager is hidden */
    fun openAccounts() {
        if (!PolyPlusMainMenuConfig.hideMainMenuAltManager) accountsOpen = true
    }

    /** closes the Account Center, held open while a login or offline entry is mid-flight to not strand it */
    fun closeAccounts() {
        // A null accountActions also counts as idle. Only an action that is present and not idle
        // keeps the center open.
        if (accountActions?.idle != false) accountsOpen = false
    }

    /** picks up an account switch on the main thread and reloads the profile-bound state */
    fun syncAccount() {
        ClientPlatform.runOnMain {
            val id = ClientPlatform.localPlayerUuid()
            // An unchanged id leaves profileVersion and the scene untouched.
            if (id == profileId) return@runOnMain
            profileId = id
            profileVersion += 1
            // the wardrobe showed the previous profile
            if (page == LobbyPage.Wardrobe) show(LobbyPage.Home)
            LobbyScene.reload()
        }
    }

    /** escape cancels an in-flight login or offline entry first, else closes the Account Center */
    private fun escapeAccounts() {
        val actions = accountActions
        when {
            actions?.loginSession != null -> actions.cancelLogin()
            // While an offline entry is not idle, escape does nothing but is still reported as
            // handled, so it cannot fall through to lower layers.
            actions?.offlineEntry == true -> if (actions.idle) actions.cancelOfflineEntry()
            else -> closeAccounts()
        }
    }

    fun quickServers(): List<ServerEntry> = servers.quickRows(selectedServer)

    fun quickWorlds(): List<LobbyWorld> {
        val rows = worlds.saved.filter { it.playable }.take(3)
        // A selected world that is not playable is never pinned.
        val pinned = activeWorld()?.takeIf { it.playable } ?: return rows
        // A selected playable world outside the first three is put in front and the tail is cut to
        // two, so the list never exceeds three rows. For example, playable A, B, C, D with D
        // selected gives D, A, B.
        return if (rows.any { it.id == pinned.id }) rows else listOf(pinned) + rows.take(2)
    }

    fun quickReplays(): List<ReplayEntry> {
        val rows = ReplayLibrary.entries.take(3)
        val pinned = activeReplay() ?: return rows
        return if (rows.any { it.path == pinned.path }) rows else listOf(pinned) + rows.take(2)
    }

    /**
     * Addresses match ignoring case.
     */
    fun isSelected(data: class_642): Boolean = data.field_3761.equals(activeServer()?.field_3761, ignoreCase = true)

    fun isSelected(world: LobbyWorld): Boolean = world.id == activeWorld()?.id

    fun isSelected(entry: ReplayEntry): Boolean = entry.path == activeReplay()?.path

    fun getSelectedReplayPath(): Path? = selectedReplay

    fun select(data: class_642) {
        selectedServer = data
        source = PlaySource.Multiplayer
    }

    fun select(world: LobbyWorld) {
        selectedWorldId = world.id
        source = PlaySource.Singleplayer
    }

    fun select(entry: ReplayEntry) {
        // While the replay library is disabled, replay selections are ignored.
        if (!ReplayLibrary.enabled) return
        selectedReplay = entry.path
        source = PlaySource.Replays
    }

    fun selectWorld(id: String) {
        worlds.saved.find { it.id == id }?.let(::select)
    }

    fun activeServer(): class_642? =
        selectedServer ?: quickServers().firstOrNull()?.data

    fun activeWorld(): LobbyWorld? =
        worlds.saved.firstOrNull { it.id == selectedWorldId } ?: worlds.saved.firstOrNull { it.playable }

    fun activeReplay(): ReplayEntry? =
        if (!ReplayLibrary.enabled) null
        else ReplayLibrary.find(selectedReplay) ?: ReplayLibrary.entries.find { it.playable } ?: ReplayLibrary.entries.firstOrNull()

    fun play() = when (source) {
        // join returns Unit, so the page is shown only when there is no server to join.
        PlaySource.Multiplayer -> activeServer()?.let(::join) ?: show(LobbyPage.Multiplayer)
        PlaySource.Singleplayer -> activeWorld()?.takeIf { it.playable }?.let(::enter) ?: show(LobbyPage.Singleplayer)
        // Running let on an unplayable replay still yields a non-null result, so the Replays page
        // is shown only when no replay exists at all.
        PlaySource.Replays -> activeReplay()?.let { if (it.playable) watch(it) } ?: show(LobbyPage.Replays)
    }

    /** opens the vanilla Realms screen */
    fun openRealms() = ClientPlatform.setScreen(class_4325(screen))

    /** the hosted world's display name, if any */
    fun getHostedWorldName() = SocialHosting.hostedName

    /** starts hosting the saved world with [worldId] */
    fun host(worldId: String) {
        // An id not found among saved worlds passes a null name to the hosting state.
        SocialHosting.starting(worlds.saved.firstOrNull { it.id == worldId }?.name)
        hostWorldId = worldId
    }

    fun stopHosting() {
        SocialHosting.stop()
    }

    /** connects to [data] through the vanilla connect screen, folded into the scene handoff */
    override fun join(data: class_642) {
        depart { class_412.method_36877(screen, mc, class_639.method_2950(data.field_3761), data, false, null) }
    }

    /** drops the player into a saved singleplayer world through the vanilla world-enter loading path */
    fun enter(world: LobbyWorld) {
        depart { mc.method_41735().method_57784(world.id) { ClientPlatform.setScreen(screen) } }
    }

    /** plays a replay, re-arriving in the lobby if this screen is still shown afterwards */
    fun watch(entry: ReplayEntry) {
        if (!entry.playable) return
        depart {
            watchSafely(entry)
            // If the replay left this screen current, the lobby scene arrives again.
            if (ClientPlatform.currentScreen() == screen) LobbyScene.arrive()
        }
    }

    /** runs [action] through the scene's departure */
    fun depart(action: () -> Unit) {
        // leave the wardrobe before departing
        if (page == LobbyPage.Wardrobe) show(LobbyPage.Home)
        LobbyScene.depart(action)
    }

    fun directConnect(address: String): Boolean {
        val trimmed = address.trim()
        // An invalid address returns false and nothing is saved or joined.
        if (!class_639.method_36224(trimmed)) return false
        // reuse a saved entry for this address
        val list = servers.serverList
        val known = list.method_44295(trimmed)
        if (known != null) {
            join(known)
            return true
        }
        val data = class_642(
            class_1074.method_4662("selectServer.defaultName"),
            trimmed,
            class_642.class_8678.field_45611,
        )
        list.method_2988(data, true)
        list.method_2987()
        join(data)
        return true
    }

    fun addServer() {
        editing = ServerEdit(null)
    }

    /** mod buttons captured from the server list screen */
    fun serverListModButtons(): List<ServerListModButton> = ServerListModButtons.capture(screen)

    fun editServer(entry: ServerEntry) {
        editing = ServerEdit(entry.data, entry.savedIndex)
    }

    /** closes one lobby-owned form per escape: host world, server edit, delete confirm, then direct connect */
    private fun escapeForm(): Boolean {
        when {
            hostWorldId != null -> hostWorldId = null
            editing != null -> editing = null
            deleting != null -> deleting = null
            directOpen -> directOpen = false
            else -> return false
        }
        return true
    }

    /** back contract for the lobby's escape path */
    fun escape(): Boolean {
        // Layers close in this order: Account Center, the shared escape stack, lobby forms, social
        // dialog, then back to Home. False is returned only on Home with nothing open, so the
        // caller handles that escape.
        when {
            accountsOpen -> escapeAccounts()
            EscapeStack.closeTop() -> {}
            escapeForm() -> {}
            // forms close before the social dialog, one level per escape
            SocialEscape.closeDialog() -> {}
            page != LobbyPage.Home -> show(LobbyPage.Home)
            else -> return false
        }
        return true
    }

    /** anything opened above the lobby, the Account Center, a stack overlay, host world, the server forms */
    private fun covered(): Boolean =
        accountsOpen || EscapeStack.hasOpen || hostWorldId != null || editing != null || deleting != null || directOpen

    /** true whenever no modal layer owns the shell, resting state for quiet screen decorations */
    fun calm(): Boolean =
        !setup && tour == null && !sceneOpen && !covered() && !SocialPageState.dialogOpen && !TextInputFocus.isTyping()

    /** jumps to Social from anywhere, or advances an open tour card */
    fun openSocial(): Boolean {
        // While a tour is open, this key advances the tour card instead of switching page, and the
        // last card ends the tour. Typing returns false so the key reaches the text field.
        tour?.let {
            if (TextInputFocus.isTyping()) return false
            if (!it.next()) endTour()
            return true
        }
        // Social cannot be opened while setup runs, while already there, while covered, or while
        // typing.
        if (setup || page == LobbyPage.Social || covered() || TextInputFocus.isTyping()) return false
        show(LobbyPage.Social)
        return true
    }

    fun finishEdit() {
        // The edit is captured before clearing, because the selection fix below still needs its
        // address and server.
        val edit = editing
        editing = null
        servers.reload()
        val selected = selectedServer ?: return
        // If the edited entry had the selected address (compared ignoring case), the selection
        // follows the edited entry. Otherwise the old selection is re-resolved against the
        // reloaded list.
        selectedServer = servers.resolve(if (edit?.server != null && selected.field_3761.equals(edit.address, true)) edit.server else selected)
    }

    fun finishDelete() {
        // The selection is cleared before finishEdit runs, so finishEdit only closes the form and
        // reloads the list.
        selectedServer = null
        finishEdit()
    }

    fun forget(entry: ServerEntry) {
        FeaturedServers.dismissMultiplayerByAddress(entry.data.field_3761)
        servers.serverList.method_2983(entry.data)
        servers.serverList.method_2987()
        selectedServer = null
        deleting = null
        servers.rebuild()
    }

    private companion object {
        /** choice, memory only, survives shell re-creation within a run */
        var choice = PlayChoice(PlaySource.Multiplayer, null, null, null)
    }
}

/*
 * Runs the emote wheel: opening it in a world or over the lobby, paging through the preset wheels
 * and then the Emotecraft pages, and turning a chosen slot into a played emote. A pick starts at
 * once when its asset is cached. Otherwise load fetches it on the coroutine scope and comes back
 * to the main thread before starting it. The picks counter is the shared guard: every pick,
 * cancel, and world load or unload bumps it, and a load or partner choice whose captured number no
 * longer matches is dropped. Duo emotes detour through a second, partner wheel, and mainWheel and
 * partnerWheel keep open sessions so cancelPending can settle them.
 */
package org.melmevik.polyplus.client.gui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch
import net.minecraft.class_310
import org.apache.logging.log4j.LogManager
import org.melmevik.oneconfig.api.event.v1.events.WorldEvent
import org.melmevik.oneconfig.api.event.v1.invoke.EventHandler
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.cosmetics.CosmeticAssetCache
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalog
import org.melmevik.polyplus.client.cosmetics.CosmeticService
import org.melmevik.polyplus.client.cosmetics.DevBundles
import org.melmevik.polyplus.client.cosmetics.EmoteRevision
import org.melmevik.polyplus.client.emotes.EmoteApi
import org.melmevik.polyplus.client.emotes.EmoteLoads
import org.melmevik.polyplus.client.emotes.EmoteWheelKeybind
import org.melmevik.polyplus.client.emotes.EmoteWheels
import org.melmevik.polyplus.client.emotes.context.ContextEmotes
import org.melmevik.polyplus.client.emotes.duo.DuoEmotes
import org.melmevik.polyplus.client.network.http.responses.CosmeticDefinition
import org.melmevik.polyplus.compat.EmotecraftCompat
import org.melmevik.polyplus.client.utils.ClientPlatform
import kotlin.jvm.Volatile

/**
 * Owns the keybind wheel's two jobs: drawing the wheel when it opens, then playing the
 * emote the player picks.
 */
object EmoteWheelOverlay {
    private val logger = LogManager.getLogger("polyplus/emote-wheel")

    /** Picks so far; a load started for an earlier one no longer plays. */
    @Volatile
    private var picks = 0

    /** The open partner wheel, remembered so a fresh world's cancel can close it. */
    private var partnerWheel: WheelSession? = null

    /** The open player wheel, remembered so a fresh world's cancel can close it too. */
    private var mainWheel: WheelSession? = null

    /** Emotecraft's emotes, eight to a page. */
    private var emotecraftPages by mutableStateOf(emptyList<List<EmotecraftCompat.Emote>>())

    /** The Emotecraft page on screen, or -1 while one of the preset wheels is shown. */
    var emotecraftPage by mutableStateOf(-1)
        /**
         * The setter stays private, so loadEmotecraft, openOverLobby and cyclePages are the only
         * writers. Because this is Compose state, wheel content that reads it sees each change.
         */
        private set

    /** The preset wheels, plus the Emotecraft pages. */
    val pageCount: Int
        get() = EmoteWheels.wheelCount + emotecraftPages.size

    /** Closes the wheel, and anything it opened, when a world loads or unloads. */
    init {
        // Both handlers are registered in init, so they exist only once EmoteWheelOverlay has been
        // touched for the first time.
        object : EventHandler<WorldEvent.Load>() {
            override fun handle(event: WorldEvent.Load): Boolean {
                cancelPending()
                return false
            }

            override fun getEventClass(): Class<WorldEvent.Load> = WorldEvent.Load::class.java
        }.register()
        object : EventHandler<WorldEvent.Unload>() {
            override fun handle(event: WorldEvent.Unload): Boolean {
                cancelPending()
                return false
            }

            override fun getEventClass(): Class<WorldEvent.Unload> = WorldEvent.Unload::class.java
        }.register()
    }

    /**
     * Abandons play that hasn't started: anything queued, anything still loading.
     */
    fun cancelPending() {
        // Bumping picks comes first. A load already in flight then finds pick != picks when it
        // reaches the main thread and stops there. The same check discards a partner chosen after
        // the cancel.
        picks++
        EmoteApi.dropQueuedPlays()
        // Each open session is settled with pick = false and then forgotten, so a second cancel
        // finds nothing left to settle.
        mainWheel?.let { WheelOverlay.settle(it, pick = false) }
        mainWheel = null
        partnerWheel?.let { WheelOverlay.settle(it, pick = false) }
        partnerWheel = null
    }

    /** Opens the wheel. False only when an open GUI refused to be replaced. */
    fun open(): Boolean {
        // Duo preloading starts before the wheel is shown, and it runs again after every page
        // change.
        preloadActive()
        // Emotecraft pages are rebuilt on every open, which may also move the page the wheel
        // starts on.
        loadEmotecraft()
        val wheel = session(::play, lobby = false)
        // mainWheel is recorded only when the open succeeded, so a refused open leaves nothing for
        // cancelPending to settle.
        return WheelOverlay.open(wheel).also { if (it) mainWheel = wheel }
    }

    /**
     * Opens the wheel over the lobby, where duos aren't a thing. False only when an open
     * GUI refused to be replaced.
     */
    fun openOverLobby(): Boolean {
        preloadActive()
        // Emotecraft's pages aren't offered over the lobby.
        emotecraftPages = emptyList()
        // With the page at -1, content draws EmoteWheelContent and pageCount counts only the
        // presets.
        emotecraftPage = -1
        val wheel = session(::playInLobby, lobby = true)
        return WheelOverlay.openOverLobby(wheel).also { if (it) mainWheel = wheel }
    }

    /**
     * Builds a wheel session over this wheel's content and close rules; the callers differ
     * only in what pressing or lifting a slot does.
     */
    private fun session(onPick: (Int) -> Unit, lobby: Boolean): WheelSession = WheelSession(
        held = EmoteWheelKeybind::isHeld,
        onPick = {
            mainWheel = null
            onPick(it)
        },
        onScroll = { direction ->
            cyclePages(direction)
            preloadActive()
        },
        content = { wheel ->
            if (emotecraftPage >= 0) EmotecraftWheelContent(wheel)
            else EmoteWheelContent(wheel, lobby)
        },
    )

    /** Files Emotecraft's emotes onto pages of eight and keeps the page on screen in range. */
    private fun loadEmotecraft() {
        // For example, 19 emotes give pages of 8, 8 and 3.
        emotecraftPages = EmotecraftCompat.emotes().chunked(8)
        // The page is remembered between opens and is clamped here. With 2 pages, a stored 5
        // becomes 1. No pages forces -1. A -1 moves to page 0 only when every slot from
        // EmoteWheels.slots() is null.
        emotecraftPage = when {
            emotecraftPages.isEmpty() -> -1
            emotecraftPage >= emotecraftPages.size -> emotecraftPages.lastIndex
            // With every preset slot blank, the wheel opens on the first Emotecraft page.
            emotecraftPage < 0 -> if (EmoteWheels.slots().all { it == null }) 0 else emotecraftPage
            else -> emotecraftPage
        }
    }

    /**
     * Steps through the presets and on into the Emotecraft pages, then round again.
     */
    private fun cyclePages(direction: Int) {
        val presets = EmoteWheels.wheelCount
        val count = presets + emotecraftPages.size
        // With one page or none there is nothing to step to, and stepping with count 0 would make
        // mod throw.
        if (count <= 1) return
        // Presets and Emotecraft pages form one ring, with the presets first and the Emotecraft
        // pages numbered after them.
        val current = if (emotecraftPage >= 0) presets + emotecraftPage else EmoteWheels.activeIndex
        // mod keeps the result non-negative. With 3 presets and 2 Emotecraft pages (count 5),
        // stepping -1 from preset 0 gives 4, which is Emotecraft page 1. Stepping +1 from 4 gives
        // 0.
        val next = (current + direction).mod(count)
        emotecraftPage = if (next < presets) -1 else next - presets
        // Landing on an Emotecraft page leaves the active preset unchanged.
        if (next < presets) EmoteWheels.setActive(next)
    }

    /** The Emotecraft emotes shown on [page]. */
    fun emotecraftEmotes(page: Int): List<EmotecraftCompat.Emote> = emotecraftPages.getOrElse(page) { emptyList() }

    /** Loads the active wheel's duos while the wheel is on screen. */
    private fun preloadActive() {
        // Only the non-null slots of the active preset are passed on.
        DuoEmotes.preload(EmoteWheels.slots(EmoteWheels.activeIndex).filterNotNull())
    }

    /**
     * Plays [slot] from the page on screen.
     */
    private fun play(slot: Int) {
        // The same slot index means different emotes on a preset and on an Emotecraft page, so the
        // page on screen decides which list it reads.
        if (emotecraftPage >= 0) {
            playEmotecraft(slot)
            return
        }
        // An out-of-range or blank slot returns without doing anything.
        val emoteId = EmoteWheels.slots(EmoteWheels.activeIndex).getOrNull(slot) ?: return
        pick(emoteId, later = false)
    }

    /**
     * Runs the slot on the current Emotecraft page.
     */
    private fun playEmotecraft(slot: Int) {
        val emote = emotecraftEmotes(emotecraftPage).getOrNull(slot) ?: return
        // Duos stop before Emotecraft is asked, whether or not its play then starts.
        DuoEmotes.stopAll()
        // Once Emotecraft's emote has started, ours stops.
        if (EmotecraftCompat.play(emote)) class_310.method_1551().field_1724?.let { EmoteApi.stop(it) }
    }

    /** Plays an emote into a world, asking who when it has a duo. */
    fun pick(emoteId: Int, later: Boolean) {
        // Each pick takes a fresh number that load checks back on the main thread. If A is picked
        // and then B before A loads, only B plays.
        picks++
        val pick = picks
        ContextEmotes.cancel()
        // With later = true the emote always goes through load, even when it is cached, so start
        // runs from the main-thread callback rather than inside this call.
        if (!later && ready(emoteId)) {
            start(emoteId)
            return
        }
        // Play what's picked once it has loaded; a later pick or cancel drops it.
        load(emoteId, pick, LOAD_ATTEMPTS, ::start)
    }

    /**
     * Loads [emoteId]'s asset, retrying while [attempts] allow, and hands it to [then]
     * unless another pick came in the meantime.
     */
    private fun load(emoteId: Int, pick: Int, attempts: Int, then: (Int) -> Unit) {
        PolyPlusClient.SCOPE.launch {
            // The revision this run tried, so a retry can tell whether it changed.
            val attempted = revision(emoteId)
            // A null revision makes ready true, so ensureEmoteLoaded is only reached with a
            // non-null revision that is not cached yet.
            val loaded = ready(emoteId) || attempted != null &&
                CosmeticAssetCache.ensureEmoteLoaded(attempted)
            ClientPlatform.runOnMain {
                // A newer pick or a cancel since launch ends this chain quietly, with no message.
                if (pick != picks) return@runOnMain
                when {
                    // ready is asked again instead of trusting loaded, so the emote starts only if
                    // the revision the catalog gives now is cached.
                    ready(emoteId) -> then(emoteId)
                    // EmoteLoads.retry decides from both revisions, the load result and the
                    // attempts left. Each retry keeps the same pick and passes one fewer attempt.
                    EmoteLoads.retry(attempted, revision(emoteId), loaded, attempts) -> load(emoteId, pick, attempts - 1, then)
                    else -> {
                        // Reached when the emote still isn't ready and retry says no. The player
                        // is told, and nothing plays.
                        logger.warn("Emote {} didn't load, so it wasn't played", emoteId)
                        DuoEmotes.tell("That emote didn't load. Try again.")
                    }
                }
            }
        }
    }

    /** Where a named slot stands now; see [EmoteLoads.WheelSlot]. */
    internal fun wheelSlot(definition: CosmeticDefinition?): EmoteLoads.WheelSlot {
        // A null definition is an empty slot, settled before any cache lookup.
        definition ?: return EmoteLoads.WheelSlot.Empty
        val loaded = ready(definition.id)
        // loading is reported only for an emote that isn't loaded, and partnered only for one that
        // is, so the two never hold together.
        return EmoteLoads.wheelSlot(
            defined = true,
            ready = loaded,
            loading = !loaded && DuoEmotes.isLoading(definition.id),
            duo = loaded && DuoEmotes.isDuo(definition.id),
        )
    }

    /** True once [emoteId] can be played: it has no revision, or its asset is cached. */
    private fun ready(emoteId: Int): Boolean = when (val revision = revision(emoteId)) {
        // With no definition, or no revision, the emote needs no asset and counts as playable.
        null -> true
        else -> CosmeticAssetCache.getEmote(revision) != null
    }

    private fun revision(emoteId: Int): EmoteRevision? =
        CosmeticCatalog.getEmoteDefinition(emoteId)?.let(EmoteRevision::of)

    /**
     * Each step that takes the emote returns: context emotes, then duos, then dev bundles, and
     * only then the backend. A duo therefore never reaches CosmeticService from here.
     */
    private fun start(emoteId: Int) {
        if (ContextEmotes.begin(emoteId)) return
        if (DuoEmotes.isDuo(emoteId)) {
            pickPartner(emoteId)
            return
        }
        // A dev bundle plays locally - the backend has nothing to broadcast.
        if (DevBundles.playEmote(emoteId, null)) return
        // Emotecraft's player animation and our skeleton do not overlap; theirs yields.
        DuoEmotes.cancelForSoloPlay()
        // Any Emotecraft animation is stopped before our solo play begins.
        EmotecraftCompat.stop()
        // The ticket is taken on the main thread before the coroutine launches, and it goes along
        // with the request.
        val ticket = EmoteApi.playTicket()
        PolyPlusClient.SCOPE.launch {
            // A failure that is EmoteApi.PlayCancelled passes silently; any other failure is
            // logged.
            CosmeticService.playEmote(emoteId, ticket = ticket)
                .exceptionOrNull()
                ?.takeIf { it !is EmoteApi.PlayCancelled }
                ?.let { logger.error("Failed to play emote {}", emoteId, it) }
        }
    }

    /** Asks who to dance with, and starts the emote on the answer. */
    private fun pickPartner(emoteId: Int) {
        val nearby = DuoEmotes.nearby()
        // With no partners nearby, a message is shown in place of a wheel.
        if (nearby.partners.isEmpty()) {
            DuoEmotes.tellNobodyNearby()
            return
        }
        val pages = PartnerPages(nearby)
        // The pick number is captured when the partner wheel opens. A cancel or new pick before a
        // partner is chosen makes the choice ask no one.
        val pick = picks
        val wheel = WheelSession(
            held = { true }, // the partner wheel stays until someone is picked
            onPick = { slot ->
                partnerWheel = null
                // Backing out, or leaving the world, in the meantime asked nothing.
                if (pick == picks) pages.partner(slot)?.let { DuoEmotes.ask(emoteId, it.uuid) }
            },
            onScroll = pages::cycle,
            content = { wheel -> PartnerWheelContent(wheel, pages) },
        )
        // If the picker can't open, only a warning is logged and the duo isn't played.
        if (WheelOverlay.open(wheel)) partnerWheel = wheel
        else logger.warn("Could not open the partner picker for emote {}", emoteId)
    }

    /** Plays [slot] in the lobby, which carries no duos. */
    private fun playInLobby(slot: Int) {
        val emoteId = EmoteWheels.slots(EmoteWheels.activeIndex).getOrNull(slot) ?: return
        // Lobby picks share the counter, so a cancel or a world change also drops lobby loads.
        picks++
        val pick = picks
        // Unlike pick, this neither cancels ContextEmotes nor offers a partner step.
        if (ready(emoteId)) startInLobby(emoteId) else load(emoteId, pick, LOAD_ATTEMPTS, ::startInLobby)
    }

    private fun startInLobby(emoteId: Int) {
        // Lobbies carry no duos, but a bundle emote still plays locally.
        if (DuoEmotes.isDuo(emoteId)) return
        // Duos are dropped silently before this check. A bundle emote plays locally and never
        // reaches EmoteApi.
        if (DevBundles.playEmote(emoteId, null)) return
        PolyPlusClient.SCOPE.launch {
            // A false result from playOwnedEmote is only logged, and the player is not told.
            if (!EmoteApi.playOwnedEmote(emoteId)) logger.warn("Could not play emote {} in the lobby", emoteId)
        }
    }

    /** How many times a load is tried before giving up. */
    private const val LOAD_ATTEMPTS = 3
}

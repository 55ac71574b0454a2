package org.melmevik.polyplus.client.cosmetics

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.launch
import net.minecraft.class_310
import net.minecraft.class_742
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket
import org.melmevik.oneconfig.api.ui.v1.platform.OneConfigComposeScreen
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.network.http.responses.BodySlot
import org.melmevik.polyplus.client.network.http.responses.EmoteAnchor
import org.melmevik.polyplus.client.network.http.responses.EmoteDefinition
import org.melmevik.polyplus.client.PolyPlusCosmeticsConfig
import org.melmevik.polyplus.client.cosmetics.colors.CosmeticColors
import org.melmevik.polyplus.client.cosmetics.access.PlayerEmotesAccess
import org.melmevik.polyplus.client.emotes.EmoteServerClock
import org.melmevik.polyplus.client.emotes.duo.DuoEmotes
import org.melmevik.polyplus.client.emotes.duo.DuoPlayers
import org.melmevik.polyplus.client.lobby.LobbyAvatar
import org.melmevik.polyplus.client.lobby.LobbyScene
import org.melmevik.polyplus.client.emotes.duo.DuoEmoteState
import org.melmevik.polyplus.client.network.websocket.ClientboundPacket
import org.melmevik.polyplus.client.network.websocket.PolyConnection
import org.melmevik.polyplus.client.network.websocket.ServerboundPacket
import org.melmevik.polyplus.client.pets.PetManager
import org.melmevik.polyplus.client.ping.PartyPings
import org.melmevik.polyplus.client.utils.ClientPlatform

/**
 * Keeps the cosmetics shown in step with the backend: asks what the players in view wear, takes
 * in the backend's answers and changes (loading the assets they need, looking up cosmetics no
 * listing holds), and trims the assets nobody wears any more (a second after the config UI
 * closes, or a while after a wearer left).
 */
object CosmeticSync {
    internal val LOGGER = ModLogger.create("CosmeticSync")

    /** Set when the cached assets should be dropped and loaded again; the next tick does it. */
    @Volatile
    var assetResetPending = false

    /** Whether the config UI (where cosmetics are previewed) was open on the last tick. */
    var configUiWasOpen = false

    val trimTimer = AssetTrimTimer(settleTicks = 20, departureTicks = 200)

    /** A player or bonus whose assets were in use has gone: their assets are trimmed once the departure countdown runs out. */
    fun assetsDeparted() = trimTimer.departed()

    /** The emote each player is playing, as the backend said; its assets are kept while it plays. */
    private val playingEmotes = ConcurrentHashMap<UUID, Int>()

    /** The local player's emote launches (emote id, start time) that were withdrawn before the backend's start arrived. */
    private val withdrawnStarts = ConcurrentHashMap.newKeySet<Pair<Int, Long?>>()

    /** The owner of an emote definition a start announced, held while that player plays it. */
    private data class PlayPin(val player: UUID)

    /** Whether the config UI, which previews any cosmetic, is open. */
    fun previewUiOpen(): Boolean = ClientPlatform.currentScreen() is OneConfigComposeScreen

    /** The players in view other than the local one and the test crowd (which the backend doesn't know). */
    fun playersInView(): List<UUID> {
        val minecraft = class_310.method_1551()
        val local = minecraft.player
        return minecraft.level?.players().orEmpty().filter { it !== local }.map { it.getUUID() }.filterNot(DevCrowd::isMember)
    }

    /** Asks the backend what the players in view wear; the answers come as CosmeticsInfo packets. */
    fun refreshVisibleSubscriptions(): Result<Unit> {
        val players = playersInView()
        if (players.isEmpty()) return Result.success(Unit)
        return PolyConnection.sendPacket(ServerboundPacket.GetActiveCosmetics(players.map(UUID::toString).toTypedArray()))
    }

    /** The players (UUID strings) asked about as the server listed them; they are dropped as it unlists them. */
    val visiblePlayers: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Whether [player] is an account's player (a random, version 4 UUID), not a server's NPC. */
    fun isRealPlayer(player: UUID): Boolean = player.version() == 4

    /** One [action] of a player-list update on its [entries]: the real players it adds are asked about. */
    fun processPlayerInfoAction(action: ClientboundPlayerInfoUpdatePacket.Action, entries: List<ClientboundPlayerInfoUpdatePacket.Entry>) {
        if (action != ClientboundPlayerInfoUpdatePacket.Action.ADD_PLAYER) return
        val local = ClientPlatform.localPlayerUuid()
        val added = entries.map { it.profileId() }.filter { it != local && isRealPlayer(it) }.map(UUID::toString)
        if (added.isEmpty()) return
        visiblePlayers += added
        PolyConnection.sendPacket(ServerboundPacket.GetActiveCosmetics(added.toTypedArray()))
            .onFailure { LOGGER.warn("Could not ask for the cosmetics of the players listed", it) }
    }

    /** Tells the backend to stop sending what [players] (UUID strings) wear. */
    fun unsubscribePlayers(players: List<String>) {
        if (players.isEmpty()) return
        PolyConnection.sendPacket(ServerboundPacket.UnsubscribeCosmetics(players.toTypedArray()))
            .onFailure { LOGGER.warn("Could not unsubscribe from the cosmetics of the players who left", it) }
    }

    /** Asks the backend what the local account wears (and its saved colours); the answer comes as a CosmeticsInfo packet. */
    fun subscribeLocalAccount() {
        PolyConnection.sendPacket(ServerboundPacket.GetActiveCosmetics(arrayOf(ClientPlatform.localPlayerUuid().toString())))
            .onFailure { LOGGER.warn("Could not ask for the local account's cosmetics", it) }
    }

    /** Asks the backend what [players] (the lobby's friends, by UUID) wear; the answers come as CosmeticsInfo packets. */
    fun subscribeFriends(players: List<String>) {
        PolyConnection.sendPacket(ServerboundPacket.GetActiveCosmetics(players.toTypedArray()))
            .onFailure { LOGGER.warn("Could not ask for the lobby friends' cosmetics", it) }
    }

    /** Whether the backend said what [player] wears (for the local player: the account's cosmetics are loaded). */
    fun equipmentKnown(player: UUID): Boolean =
        if (player == ClientPlatform.localPlayerUuid()) CosmeticCatalog.isOwnershipListed() else CosmeticCatalog.getRemoteEquipped(player) != null

    private val requestIds = AtomicLong()

    /** A request id for a packet whose acknowledgement or error names it. */
    fun nextRequestId(): Long = requestIds.incrementAndGet()

    /** Shows what the catalogue says the local player wears (the account's cosmetics and the local bundles over them) and loads it. */
    fun applyLocalActiveFromCatalog() {
        val worn = CosmeticCatalog.localEquipped()
        applyEquipped(ClientPlatform.localPlayerUuid(), worn.equipped)
        load(worn.ids())
    }

    /** Forgets the local player's emote when it is a local bundle's ([emoteId], or any when null) that is no longer loaded. */
    fun dropLocalDevEmote(emoteId: Int? = null) {
        val local = ClientPlatform.localPlayerUuid()
        val playing = playingEmotes[local] ?: return
        if (emoteId != null && playing != emoteId) return
        if (emoteId == null && !CosmeticCatalog.isLocal(playing)) return
        if (playingEmotes.remove(local, playing)) trimTimer.departed()
    }

    /** The local player plays local bundle emote [emoteId]; nothing goes to the backend (nor the duo spot [anchor]). */
    fun playLocalDevEmote(emoteId: Int, anchor: EmoteAnchor?) {
        val local = ClientPlatform.localPlayerUuid()
        playingEmotes[local] = emoteId
        playWhenLoaded(local, emoteId, null, null, dev = true)
    }

    /** Forgets the local player's emote [emoteId] whose launch (at [startTime]) was withdrawn. */
    fun dropLocalEmote(emoteId: Int, startTime: Long) {
        withdrawnStarts += emoteId to startTime
        if (playingEmotes.remove(ClientPlatform.localPlayerUuid(), emoteId)) trimTimer.departed()
    }

    /** Whether [packet] is the backend's start of a local launch that was withdrawn meanwhile (it is then forgotten). */
    fun ignoresCancelledStart(packet: ClientboundPacket.PlayerEmoteStarted): Boolean =
        uuidOf(packet.player) == ClientPlatform.localPlayerUuid() && withdrawnStarts.remove(packet.emoteId to packet.startTime)

    /** Whether [player] is the local player playing a local bundle's emote, which the backend doesn't know of. */
    fun playsLocalDevEmote(player: String): Boolean {
        val local = ClientPlatform.localPlayerUuid()
        return uuidOf(player) == local && playingEmotes[local]?.let(CosmeticCatalog::isLocal) == true
    }

    /** A shared emote started: the duo state takes the session in, and each of its players plays it. */
    fun handleSharedEmoteStart(packet: ClientboundPacket.SharedEmoteStart) {
        DuoEmoteState.handle(packet)
        packet.players.forEach { handleEmotePlay(it, packet.emoteId, packet.startTime, packet.emote) }
    }

    /** A shared emote stopped: the duo state ends the session, and its players stop. */
    fun handleSharedEmoteStop(packet: ClientboundPacket.SharedEmoteStop) {
        DuoEmoteState.handle(packet)
        endSharedLocally(packet.players)
    }

    /** The players the backend names by UUID; the others are left out. */
    fun parseUuids(players: Collection<String>): List<UUID> = players.mapNotNull(::uuidOf)

    /** After (re)connecting: tells the backend the local pet-play setting, which others' clients apply to this player's pets. */
    fun syncPetPreferences() {
        PolyConnection.sendPacket(ServerboundPacket.SetPetPreferences(PolyPlusCosmeticsConfig.petPlay))
            .onFailure { LOGGER.warn("Could not send the pet-play setting", it) }
    }

    /** Ends the shared emote of [players] on this client only. */
    fun endSharedLocally(players: List<String>) = players.forEach(::handleEmoteStop)

    /** End-of-tick counts of CosmeticReconcileTickHandler: toward the next reconcile (20) and resubscription (600). */
    var reconcileTicks = 0
    var resubscribeTicks = 0

    /** Asks the backend what the players who came into view wear, when it hasn't said yet. */
    fun reconcileVisiblePlayers() {
        val unknown = playersInView().filterNot(::equipmentKnown)
        if (unknown.isEmpty()) return
        PolyConnection.sendPacket(ServerboundPacket.GetActiveCosmetics(unknown.map(UUID::toString).toTypedArray()))
            .onFailure { LOGGER.warn("Could not ask for the cosmetics of the players come into view", it) }
    }

    /** After (re)connecting: asks again about everyone in view. */
    fun resubscribeVisiblePlayers() {
        refreshVisibleSubscriptions().onFailure { LOGGER.warn("Could not ask for the cosmetics of the players in view", it) }
    }

    fun handleCosmeticsInfo(packet: ClientboundPacket.CosmeticsInfo) {
        val player = uuidOf(packet.player) ?: return
        applyEquipped(player, packet.equipped)
        if (packet.particleColor != null) CosmeticCatalog.setParticleColor(player, packet.particleColor) else CosmeticCatalog.clearParticleColor(player)
        CosmeticColors.applySnapshot(
            listOf(packet.player), mapOf(packet.player to packet.colors), packet.savedColors, packet.savedActive,
            equipped = mapOf(packet.player to packet.equipped),
        )
        load(packet.equipped.values)
    }

    fun handleSubscriptionSnapshot(packet: ClientboundPacket.SubscriptionSnapshot) = packet.players.forEach(::handleCosmeticsInfo)

    fun handlePlayerCosmeticEquipped(packet: ClientboundPacket.PlayerCosmeticEquipped) {
        val player = uuidOf(packet.player) ?: return
        val worn = CosmeticCatalog.getRemoteEquipped(player)?.equipped.orEmpty()
        val id = packet.cosmeticId
        applyEquipped(player, if (id == null) worn - packet.slot else worn + (packet.slot to id))
        // What was taken off may be trimmed once things settle.
        if (worn[packet.slot] != null && worn[packet.slot] != id) trimTimer.departed()
        if (id != null) load(listOf(id))
    }

    fun handleParticleColorChanged(packet: ClientboundPacket.PlayerParticleColorChanged) {
        val player = uuidOf(packet.player) ?: return
        if (packet.color != null) CosmeticCatalog.setParticleColor(player, packet.color) else CosmeticCatalog.clearParticleColor(player)
    }

    /** The account's cosmetics changed elsewhere (a purchase, a gift): load them again. */
    fun handleOwnershipUpdated(packet: ClientboundPacket.OwnershipUpdated) = PolyPlusClient.refreshCosmetics()

    /** A refused request goes to its handlers: a ping's quiet rejection stays quiet, a colour save or duo ask it names fails. */
    fun handleError(packet: ClientboundPacket.Error) {
        if (PartyPings.handleError(packet)) return
        CosmeticColors.handleError(packet)
        DuoEmotes.onError(packet.code, packet.message, packet.requestId)
        LOGGER.warn("PolyPlus refused a request{}: {} {}", packet.requestId?.let { " ($it)" }.orEmpty(), packet.code, packet.message)
    }

    /**
     * [player] plays [emoteId] (begun at [startTime], which the emote's playback keeps); its assets are loaded, at the
     * definition the start announced ([emote]) when there is one, held until the player stops.
     */
    fun handleEmotePlay(player: String, emoteId: Int, startTime: Long? = null, emote: EmoteDefinition? = null) {
        val uuid = uuidOf(player) ?: return
        playingEmotes[uuid] = emoteId
        val revision = emote?.let { CosmeticCatalog.pinEmote(PlayPin(uuid), emoteId, it) }
        if (revision == null && !CosmeticCatalog.isListed(emoteId)) CosmeticCatalog.requestRefreshForUnknown(emoteId)
        playWhenLoaded(uuid, emoteId, revision, startTime)
    }

    /** Loads of emotes (by id, and by the revision a start pinned) still running; their assets are kept meanwhile. */
    val pendingEmotes = ConcurrentHashMap<Int, Int>()
    val pendingRevisions = ConcurrentHashMap<EmoteRevision, Int>()

    /** Loads [emoteId] at [revision] when a start pinned one, else at the catalogue's definition; false when it can't be had. */
    suspend fun loadEmote(emoteId: Int, revision: EmoteRevision?): Boolean =
        if (revision != null) CosmeticAssetCache.ensureEmoteLoaded(revision) else CosmeticAssetCache.ensureEmoteLoaded(emoteId)

    /** The player of [uuid] in the world, or its avatar in the lobby scene. */
    fun findPlayer(uuid: UUID): class_742? = DuoPlayers.find(uuid) ?: LobbyScene.emoteAvatar(uuid)

    /** Once [emoteId] is loaded, [uuid]'s player plays it from [startTime] (the backend's), unless it stopped or moved on meanwhile. */
    private fun playWhenLoaded(uuid: UUID, emoteId: Int, revision: EmoteRevision?, startTime: Long?, dev: Boolean = false) {
        pendingEmotes.merge(emoteId, 1, Int::plus)
        revision?.let { pendingRevisions.merge(it, 1, Int::plus) }
        PolyPlusClient.SCOPE.launch {
            loadEmoteThenRun(emoteId, revision) {
                if (playingEmotes[uuid] != emoteId) return@loadEmoteThenRun
                val loaded = revision?.let(CosmeticAssetCache::getEmote) ?: CosmeticAssetCache.getEmote(emoteId) ?: return@loadEmoteThenRun
                val wearer = findPlayer(uuid) as? PlayerEmotesAccess ?: return@loadEmoteThenRun
                val elapsed = startTime?.let(EmoteServerClock::elapsedSince) ?: 0L
                wearer.`polyplus$emoteController`().play(loaded, elapsed, emoteId, startTime = startTime, dev = dev)
            }
        }
    }

    /** [player] stopped their emote: its pins and assets are let go, and the player stops playing it here (the server knows already). */
    fun handleEmoteStop(player: String) {
        val uuid = uuidOf(player) ?: return
        CosmeticCatalog.releaseEmotePins { it == PlayPin(uuid) }
        val stopped = playingEmotes.remove(uuid) ?: return
        trimTimer.departed()
        val emotes = (findPlayer(uuid) as? PlayerEmotesAccess)?.`polyplus$emoteController`() ?: return
        if (emotes.networkedEmoteId == stopped) emotes.stop(notifyServer = false)
    }

    /** Every cosmetic someone known wears or plays: the local player, the others, their emotes. */
    fun wornCosmetics(): Set<Int> = buildSet {
        addAll(CosmeticCatalog.localEquipped().ids())
        CosmeticCatalog.remoteEquipment().forEach { addAll(it.ids()) }
        addAll(playingEmotes.values)
        addAll(pendingEmotes.keys)
    }

    /** Forgets the ready assets of everything nobody wears. */
    fun trimAssets() {
        val trimmed = CosmeticAssetCache.trim(wornCosmetics())
        if (trimmed > 0) LOGGER.debug("Trimmed {} unused cosmetic asset(s)", trimmed)
    }

    // What [player] wears is shown, with the pet they wear, which goes when none is worn.
    private fun applyEquipped(player: UUID, worn: Map<BodySlot, Int>) {
        CosmeticCatalog.applyRemoteEquipped(player, worn)
        val pet = worn[BodySlot.Pet]
        if (pet != null) PetManager.ensurePet(player, pet) else if (PetManager.currentPetCosmeticId(player) != null) PetManager.despawn(player)
    }

    // The backend names players by UUID; anything else names nobody here.
    private fun uuidOf(player: String): UUID? = runCatching { UUID.fromString(player) }.getOrNull()

    /**
     * Puts on each player in the level what they wear (the local player's own cosmetics, anyone else's as the backend
     * or the test crowd says) once its asset is attached, and takes off what they no longer wear. Capes are drawn as
     * the cape, not worn here; the lobby's avatars are dressed by its scene.
     */
    fun dressPlayers() {
        for (player in class_310.method_1551().level?.players().orEmpty().filterIsInstance<class_742>()) {
            if (player is LobbyAvatar) continue
            for (slot in BodySlot.equippableSlots - BodySlot.Cape) {
                val worn = CosmeticCatalog.getActiveId(player.getUUID(), slot)?.let(CosmeticAssetCache::getAttachedCosmetic)
                    ?.let { if (it.slot == slot) it else it.copy(slot = slot) }
                val on = CosmeticApi.equippedSlot(player, slot)?.cosmetic
                if (worn == null) on?.let { CosmeticApi.unequipSlot(player, slot) } else if (worn != on) CosmeticApi.equipLocal(player, worn)
            }
        }
    }

    // Loads what is worn in the background (a cosmetic no listing holds is looked up first), then dresses the players.
    private fun load(ids: Collection<Int>) {
        val (known, unknown) = ids.partition(CosmeticCatalog::isListed)
        unknown.forEach(CosmeticCatalog::requestRefreshForUnknown)
        PolyPlusClient.SCOPE.launch {
            known.forEach { CosmeticAssetCache.ensureCosmeticLoaded(it) }
            ClientPlatform.runOnMain(::dressPlayers)
        }
    }
}

package org.melmevik.polyplus.client.cosmetics

import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.PolyPlusConfig
import org.melmevik.polyplus.client.nameplate.NameplateWearers
import org.melmevik.polyplus.client.network.http.requestAuthorized
import org.melmevik.polyplus.client.network.http.responses.BodySlot
import org.melmevik.polyplus.client.network.http.responses.CosmeticDefinition
import org.melmevik.polyplus.client.network.http.responses.CosmeticGroupResponse
import org.melmevik.polyplus.client.network.http.responses.CosmeticList
import org.melmevik.polyplus.client.network.http.responses.CosmeticType
import org.melmevik.polyplus.client.network.http.responses.EmoteDefinition
import org.melmevik.polyplus.client.network.http.responses.PartialEquippedCosmetics
import org.melmevik.polyplus.client.network.http.responses.PlayerCosmetics
import org.melmevik.polyplus.client.utils.ClientPlatform
import org.melmevik.polyplus.privacy.PrivacyConsent

/**
 * The cosmetic catalogue: the backend's public listing, the definitions the player owns or looked
 * up beyond it (unlisted), what the player owns and wears. A catalogue update from the backend
 * makes both parts stale until they are loaded again ([scheduleCatalogUpdate]); ids nobody lists
 * are looked up by id, or by a catalogue refresh where the by-id route is missing.
 */
object CosmeticCatalog {
    internal val LOGGER = ModLogger.create("CosmeticCatalog")

    /** How a lookup of definitions by id ended. */
    enum class DefinitionFetch { Done, Unsupported, Failed }

    private val listed = ConcurrentHashMap<Int, CosmeticDefinition>()
    private val unlisted = ConcurrentHashMap<Int, CosmeticDefinition>()

    /** The listing entry each known definition belongs to. */
    private val groups = ConcurrentHashMap<Int, CosmeticGroupView>()

    @Volatile
    private var catalogListed = false

    /** The ids the player owns; null until the backend said. */
    @Volatile
    private var owned: Set<Int>? = null

    @Volatile
    private var equipped = CosmeticEquipment()
        set(value) { field = value; bindNameplate(ClientPlatform.localPlayerUuid(), value.equipped) }

    /** Bumped whenever the known definitions change, so views keyed on it resolve again. */
    @Volatile
    var version = 0
        private set

    /** When the backend last said the catalogue changed. */
    @Volatile
    var lastCatalogUpdateMs = 0L
        private set

    @Volatile
    private var catalogLoadedMs = Long.MIN_VALUE

    @Volatile
    private var unlistedLoadedMs = Long.MIN_VALUE

    @Volatile
    var lastUnknownRefreshMs = 0L

    val catalogUpdates = CatalogUpdateRetry()
    val catalogUpdateScheduled = AtomicBoolean(false)
    internal val idLookups = UnknownRefreshTracker()
    internal val idLookupScheduled = AtomicBoolean(false)
    internal val unknownRefreshes = UnknownRefreshTracker()
    internal val unknownRefreshScheduled = AtomicBoolean(false)
    internal val catalogFetches = AtomicInteger()
    private val definitionRoute = DefinitionRouteGate()

    fun getCosmeticDefinition(id: Int): CosmeticDefinition? = listed[id] ?: unlisted[id] ?: local[id]

    /** Cosmetics loaded from local bundles (DevBundles), which the backend doesn't know, and the slots they are worn in. */
    private val local = ConcurrentHashMap<Int, CosmeticDefinition>()
    private val localSlots = ConcurrentHashMap<BodySlot, Int>()

    fun isLocal(id: Int): Boolean = local.containsKey(id)

    fun hasLocalSlot(slot: BodySlot): Boolean = localSlots.containsKey(slot)

    /** Wears local cosmetic [id] in [slot], or frees the slot for the server's cosmetic when null. */
    fun setLocalSlot(slot: BodySlot, id: Int?) {
        if (id != null) localSlots[slot] = id else localSlots.remove(slot)
    }

    fun addLocal(definition: CosmeticDefinition, slot: BodySlot?) {
        local[definition.id] = definition
        if (slot != null) localSlots[slot] = definition.id
        version++
    }

    /** Forgets every local cosmetic; returns how many there were. */
    fun clearLocal(): Int {
        val removed = local.size
        local.clear()
        localSlots.clear()
        version++
        return removed
    }

    /** The variant of [id]'s group made for the skin's arm width ([slim]), or [id] when the group has none. */
    fun resolveVariantForSkin(id: Int, slim: Boolean): Int {
        val wanted = if (slim) "slim" else "classic"
        if (getCosmeticDefinition(id)?.model.let { it == null || it == wanted }) return id
        return groups[id]?.variants?.firstOrNull { it.model == wanted }?.id ?: id
    }

    @Volatile
    private var selectedEmote: Int? = null

    /** The emote the player picked to play. */
    fun selectedEmoteId(): Int? = selectedEmote

    fun setSelectedEmote(id: Int?) {
        selectedEmote = id
    }

    /** The category (group of variants, or a single cosmetic) that cosmetic [id] belongs to. */
    fun groupContaining(id: Int): CosmeticGroupView? = groups[id]

    /** Every listed cosmetic as it is offered for choice: one view per group or single cosmetic. */
    fun cosmeticGroupViews(): List<CosmeticGroupView> = groups.values.distinct()

    fun getEmoteDefinition(id: Int): CosmeticDefinition? = getCosmeticDefinition(id)?.takeIf { it.type == CosmeticType.Emote }

    fun allEmoteDefinitions(): List<CosmeticDefinition> = allDefinitions().filter { it.type == CosmeticType.Emote }

    /** The emote revisions held for their owners (a shared emote's request), and the definitions they were pinned with. */
    private val emotePins = ConcurrentHashMap<Any, EmoteRevision>()
    private val pinnedEmotes = ConcurrentHashMap<EmoteRevision, CosmeticDefinition>()

    /**
     * Holds emote [emoteId] for [owner] at the [announced] definition (else the catalogue's current
     * one), so it stays loadable while the catalogue moves on; null when neither is known.
     */
    fun pinEmote(owner: Any, emoteId: Int, announced: EmoteDefinition?): EmoteRevision? {
        val definition = announced?.takeIf { it.id == emoteId }
            ?.let { CosmeticDefinition(it.id, CosmeticType.Emote, it.name, it.hash, it.url) }
            ?: getEmoteDefinition(emoteId) ?: return null
        val revision = EmoteRevision.of(definition)
        pinnedEmotes[revision] = definition
        emotePins[owner] = revision
        return revision
    }

    /** Lets go of the pins whose owner [release] picks, and of the definitions no pin holds any more. */
    fun releaseEmotePins(release: (Any) -> Boolean) {
        emotePins.keys.removeIf(release)
        pinnedEmotes.keys.retainAll(emotePins.values.toSet())
    }

    /** The definition of emote [revision]: a pinned one, else the catalogue's when it is still that revision. */
    fun emoteDefinition(revision: EmoteRevision): CosmeticDefinition? =
        pinnedEmotes[revision] ?: getEmoteDefinition(revision.id)?.takeIf { it.hash == revision.hash }

    /** The emotes the player owns. */
    fun ownedEmoteIds(): Set<Int> = ownedEmotes

    @Volatile
    private var ownedEmotes: Set<Int> = emptySet()

    // Files each entry's definitions under it, as what they are offered as.
    private fun remember(entries: List<CosmeticGroupResponse>) {
        for (entry in entries) {
            val view = CosmeticGroupView(entry.id, entry.type, entry.name, entry.slots, entry.flatten(), grouped = entry.variants.isNotEmpty())
            for (definition in view.variants) groups[definition.id] = view
        }
    }

    fun allDefinitions(): List<CosmeticDefinition> = listed.values + unlisted.values.filter { !listed.containsKey(it.id) }

    fun isListed(id: Int): Boolean = getCosmeticDefinition(id) != null

    fun isCatalogListed(): Boolean = catalogListed

    fun isOwnershipListed(): Boolean = owned != null

    fun ownedIds(): Set<Int> = owned.orEmpty()

    /** What the player wears: the server's equipment with the local cosmetics over it. */
    fun localEquipped(): CosmeticEquipment =
        if (localSlots.isEmpty()) equipped else CosmeticEquipment(equipped.equipped + localSlots)

    /** What the backend last said the player wears (or what was assumed it settled on). */
    fun serverEquipment(): Map<BodySlot, Int> = equipped.equipped

    /** Takes [worn] as the server's equipment when a refresh couldn't confirm a change that was accepted. */
    fun assumeServerEquipped(worn: Map<BodySlot, Int>) {
        equipped = CosmeticEquipment(worn)
        version++
    }

    /**
     * Sends a change of what the player wears to the backend, which tells the players who see
     * them; what it settled on is read back by [refreshPlayer].
     */
    suspend fun setEquipped(changes: PartialEquippedCosmetics): Result<Unit> = runSuspendCatching {
        val response = PolyPlusClient.HTTP.requestAuthorized("${PolyPlusConfig.apiUrl}/account/cosmetics/equipped", HttpMethod.Patch) {
            contentType(ContentType.Application.Json)
            setBody(changes)
        }
        check(response.status.isSuccess()) { "The backend refused the equipment change: ${response.status}" }
    }

    fun ownedCosmeticIds(): Set<Int> = ownedIds()

    /** Whether cosmetic [id] can be worn in [slot]. */
    fun applyCosmetic(id: Int, slot: BodySlot): Boolean = getCosmeticDefinition(id)?.allowsSlot(slot) == true

    /** What other players wear, as the backend last told. */
    private val remote = ConcurrentHashMap<UUID, CosmeticEquipment>()
    private val particleColors = ConcurrentHashMap<UUID, Int>()
    private val polyPlusUsers = ConcurrentHashMap.newKeySet<UUID>()

    fun applyRemoteEquipped(player: UUID, worn: Map<BodySlot, Int>) {
        remote[player] = CosmeticEquipment(worn)
        bindNameplate(player, worn)
    }

    /** The nameplate [player] wears, for their name tag; none forgets it. */
    private fun bindNameplate(player: UUID, worn: Map<BodySlot, Int>) {
        val id = worn[BodySlot.Nameplate]
        if (id != null) NameplateWearers.bind(player, id) else NameplateWearers.forget(player)
    }

    fun getRemoteEquipped(player: UUID): CosmeticEquipment? = remote[player]

    /** The cosmetic [player] wears in [slot]: the local player's own equipment, anyone else's as the backend last told. */
    fun getActiveId(player: UUID, slot: BodySlot): Int? =
        if (accountId(player) == ClientPlatform.localPlayerUuid()) localEquipped().equipped[slot] else remote[player]?.equipped?.get(slot)

    /** The account a player's cosmetics are kept under: the local account for the in-game player, else the player's own id. */
    fun accountId(player: UUID): UUID =
        if (player == net.minecraft.client.Minecraft.getInstance().player?.uuid) ClientPlatform.localPlayerUuid() else player

    fun removeRemote(player: UUID) {
        remote.remove(player)
        particleColors.remove(player)
    }

    /** What every other player whose equipment is known wears. */
    fun remoteEquipment(): Collection<CosmeticEquipment> = remote.values

    fun getParticleColor(player: UUID?): Int? = player?.let(particleColors::get)

    fun setParticleColor(player: UUID?, color: Int) {
        if (player != null) particleColors[player] = color
    }

    fun clearParticleColor(player: UUID?) {
        if (player != null) particleColors.remove(player)
    }

    /** The particle colours the backend saved, which a preview falls back to. */
    private val confirmedParticleColors = ConcurrentHashMap<UUID, Int>()

    /** Shows [color] (none when null) on [player] before it is saved. */
    fun previewParticleColor(player: UUID?, color: Int?) {
        if (color != null) setParticleColor(player, color) else clearParticleColor(player)
    }

    fun confirmParticleColor(player: UUID?, color: Int?) {
        previewParticleColor(player, color)
        if (player == null) return
        if (color != null) confirmedParticleColors[player] = color else confirmedParticleColors.remove(player)
    }

    fun confirmedParticleColor(player: UUID?): Int? = player?.let(confirmedParticleColors::get)

    fun isPolyPlusUser(player: UUID): Boolean = player in polyPlusUsers

    fun setPolyPlusUser(player: UUID, user: Boolean) {
        if (user) polyPlusUsers += player else polyPlusUsers -= player
    }

    fun catalogCurrent(): Boolean = catalogListed && catalogLoadedMs > lastCatalogUpdateMs

    fun unlistedCurrent(): Boolean = unlistedLoadedMs > lastCatalogUpdateMs

    fun updateCurrent(): Boolean = catalogCurrent() && unlistedCurrent()

    /** How long the by-id route is still withheld, which an unlisted retry waits out. */
    fun unlistedRouteWaitMs(): Long = definitionRoute.waitMs(System.currentTimeMillis())

    /** The backend said the catalogue changed: load it again, in the background. */
    fun onCatalogUpdated() {
        lastCatalogUpdateMs = System.currentTimeMillis()
        if (PrivacyConsent.allowsOnlineServices()) scheduleCatalogUpdate()
    }

    fun scheduleCatalogUpdate() {
        if (catalogUpdateScheduled.compareAndSet(false, true)) PolyPlusClient.SCOPE.launch(block = CatalogUpdateTask())
    }

    suspend fun refreshUpdatedCatalog(): CatalogRefresh = refreshAfterUpdate(
        ::catalogCurrent,
        ::unlistedCurrent,
        {
            // Stamped before loading, so a failed attempt still counts as the latest try.
            lastUnknownRefreshMs = System.currentTimeMillis()
            LOGGER.info("Refreshing the cosmetic catalog after it changed")
            val changed = runSuspendCatching { loadCatalog(true) }
                .onFailure { LOGGER.error("Cosmetic catalog refresh after a change failed", it) }
                .getOrDefault(false)
            if (!changed) LOGGER.warn("Couldn't refresh the changed cosmetic catalog, retrying later")
            changed
        },
        RefreshUnlisted(),
    )

    /** Loads the public listing unless it is current (or [force]); false when the backend refused. */
    suspend fun loadCatalog(force: Boolean = false): Boolean {
        if (!force && catalogCurrent()) return true
        val started = System.currentTimeMillis()
        val response = PolyPlusClient.HTTP.get("${PolyPlusConfig.apiUrl}/cosmetics")
        if (!response.status.isSuccess()) {
            LOGGER.warn("The cosmetic catalog could not be loaded: {}", response.status)
            return false
        }
        val contents = response.body<CosmeticList>().contents
        val fresh = contents.flatMap(CosmeticGroupResponse::flatten).associateBy { it.id }
        remember(contents)
        listed.keys.retainAll(fresh.keys)
        listed.putAll(fresh)
        catalogListed = true
        catalogLoadedMs = started
        version++
        idLookups.forgetKnown(::isListed)
        unknownRefreshes.forgetKnown(::isListed)
        PolyPlusClient.SCOPE.launch {
            runSuspendCatching { CosmeticAssetCache.reloadChanged(allDefinitions()) }
                .onFailure { LOGGER.error("Failed to reload changed cosmetic assets", it) }
            // Each step catches and logs its own failure, so eviction still runs after a failed reload.
            runSuspendCatching { CosmeticAssetCache.evictObsoleteDirs() }
                .onFailure { LOGGER.error("Failed to remove outdated cosmetic downloads", it) }
        }
        return true
    }

    /** Looks the owned definitions the listing lacks up again; true once they are current. */
    suspend fun refreshUnlistedAfterUpdate(): Boolean {
        val started = System.currentTimeMillis()
        val ids = unlisted.keys.filter { !listed.containsKey(it) }
        if (ids.isNotEmpty() && fetchByIds(ids) != DefinitionFetch.Done) return false
        unlistedLoadedMs = started
        return true
    }

    /** Looks [ids] up by id; a route the backend lacks is withheld for a while ([DefinitionRouteGate]). */
    suspend fun fetchByIds(ids: Collection<Int>): DefinitionFetch {
        val now = System.currentTimeMillis()
        if (!definitionRoute.available(now)) return DefinitionFetch.Unsupported
        val response = PolyPlusClient.HTTP.requestAuthorized(
            "${PolyPlusConfig.apiUrl}/cosmetics/definitions?ids=${ids.joinToString(",")}", HttpMethod.Get,
        ) {}
        if (definitionRouteMissing(response.status.value)) {
            definitionRoute.missing(now)
            return DefinitionFetch.Unsupported
        }
        if (!response.status.isSuccess()) return DefinitionFetch.Failed
        val list = response.body<CosmeticList>()
        remember(list.contents)
        val found = requestedDefinitions(list, ids.toSet())
        for (definition in found) if (!listed.containsKey(definition.id)) unlisted[definition.id] = definition
        if (found.isNotEmpty()) version++
        return DefinitionFetch.Done
    }

    /** A catalogue refresh for ids nobody listed; true when it loaded. */
    suspend fun refreshUnknown(ids: Collection<Int>): Boolean = loadCatalog(true)

    /** Someone wears cosmetic [id] that no listing holds: look it up soon. */
    fun requestRefreshForUnknown(id: Int) {
        if (!isListed(id) && idLookups.request(id, System.currentTimeMillis())) scheduleIdLookup()
    }

    fun scheduleIdLookup() {
        if (idLookupScheduled.compareAndSet(false, true)) PolyPlusClient.SCOPE.launch { runIdLookup() }
    }

    fun scheduleUnknownRefresh() {
        if (unknownRefreshScheduled.compareAndSet(false, true)) PolyPlusClient.SCOPE.launch { runUnknownRefresh() }
    }

    /**
     * Loads what the player owns and wears, then preloads the assets: the equipped ones first,
     * then the rest, then evicts what the catalogue no longer backs.
     */
    suspend fun refreshPlayer(): Result<Unit> = runSuspendCatching {
        val response = PolyPlusClient.HTTP.requestAuthorized("${PolyPlusConfig.apiUrl}/account/cosmetics", HttpMethod.Get) {}
        check(response.status.isSuccess()) { "The player's cosmetics could not be loaded: ${response.status}" }
        val player = response.body<PlayerCosmetics>()
        val definitions = player.owned.flatMap(CosmeticGroupResponse::flatten)
        remember(player.owned)
        for (definition in definitions) if (!listed.containsKey(definition.id)) unlisted[definition.id] = definition
        // Owned emotes are definitions of the Emote type too.
        for (emote in player.emotes) if (!listed.containsKey(emote.id)) {
            unlisted[emote.id] = CosmeticDefinition(emote.id, CosmeticType.Emote, emote.name, emote.hash, emote.url)
        }
        owned = definitions.mapTo(HashSet()) { it.id }
        ownedEmotes = player.emotes.mapTo(HashSet()) { it.id }
        equipped = CosmeticEquipment(player.equipped)
        confirmParticleColor(ClientPlatform.localPlayerUuid(), player.particleColor)
        version++
        val worn = player.equipped.values.mapNotNull(::getCosmeticDefinition)
        val rest = definitions.filter { it !in worn && it.type != CosmeticType.Emote }
        val assetsToken = CosmeticLoadProgress.startAssets()
        PolyPlusClient.SCOPE.launch {
            preloadCachedAssets(assetsToken, worn, rest)
            runSuspendCatching { CosmeticAssetCache.evictObsoleteDirs() }
                .onFailure { LOGGER.error("Failed to remove outdated cosmetic downloads", it) }
        }
    }

    /** Forgets everything loaded, as after an account change. */
    fun reset() {
        listed.clear()
        unlisted.clear()
        catalogListed = false
        owned = null
        ownedEmotes = emptySet()
        groups.clear()
        equipped = CosmeticEquipment()
        remote.clear()
        particleColors.clear()
        confirmedParticleColors.clear()
        selectedEmote = null
        catalogLoadedMs = Long.MIN_VALUE
        unlistedLoadedMs = Long.MIN_VALUE
        idLookups.clear()
        unknownRefreshes.clear()
        version++
    }

    private suspend fun preloadCachedAssets(assetsToken: Int, equipped: List<CosmeticDefinition>, rest: List<CosmeticDefinition>) {
        // Equipped cosmetics first; progress is reported complete even if this part fails.
        try {
            try {
                CosmeticAssetCache.preloadDefinitions(equipped, true)
            } catch (t: Throwable) {
                // Rethrow only if this coroutine was itself cancelled; any other cancellation is
                // logged like a failure.
                if (t is CancellationException) {
                    currentCoroutineContext().ensureActive()
                }
                LOGGER.error("Failed to preload equipped cosmetic assets", t)
            }
        } finally {
            // Runs even on cancellation, so progress never stalls waiting on equipped assets.
            CosmeticLoadProgress.onAssetsComplete(assetsToken)
        }

        try {
            CosmeticAssetCache.preloadDefinitions(rest)
        } catch (t: Throwable) {
            if (t is CancellationException) {
                currentCoroutineContext().ensureActive()
            }
            LOGGER.error("Failed to preload owned cosmetic assets", t)
        }
    }

}

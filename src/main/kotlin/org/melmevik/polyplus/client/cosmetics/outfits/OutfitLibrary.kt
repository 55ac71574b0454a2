/*
 * Keeps the player's outfit list, active outfit, load status, limit and busy flag as Compose state
 * with private setters, so the UI recomposes when this object changes them. refreshIfNeeded
 * decides whether a reload is due and then calls SkinLibrary.recordInBackground whether or not a
 * refresh ran. refresh funnels concurrent callers onto one shared async job in the client scope.
 */
package org.melmevik.polyplus.client.cosmetics.outfits

import androidx.compose.runtime.getValue
import androidx.compose.runtime.internal.StabilityInferred
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.Pair
import kotlin.jvm.Volatile
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalog
import org.melmevik.polyplus.client.cosmetics.CosmeticService
import org.melmevik.polyplus.client.cosmetics.MojangCapeService
import org.melmevik.polyplus.client.cosmetics.MojangSkinService
import org.melmevik.polyplus.client.cosmetics.colors.ColourSaves
import org.melmevik.polyplus.client.cosmetics.colors.CosmeticColors
import org.melmevik.polyplus.client.cosmetics.colors.holdUntilSettled
import org.melmevik.polyplus.client.cosmetics.colors.outfitResultChangesLook
import org.melmevik.polyplus.client.cosmetics.colors.outfitWritesColour
import org.melmevik.polyplus.client.cosmetics.outfitLoadout
import org.melmevik.polyplus.client.gui.wardrobe.applyOutfitAura
import org.melmevik.polyplus.client.network.http.PolyAuthorization
import org.melmevik.polyplus.client.network.http.responses.BodySlot
import org.melmevik.polyplus.client.utils.ClientPlatform

// The refresh routine that loads the outfit list from the server and updates the library state to match.
// Members used here, declared elsewhere in the object:
//   var outfits: List<OutfitInfo>
//   var activeOutfitId: Int?
//   var state: LibraryState
//   var limit: Int
//   fun failureMessage(error: Throwable): String
//   fun activeOutfit(): OutfitInfo?
//   private fun claimBackgroundAdoption(owner: UUID, id: Int): Boolean
object OutfitLibrary {


    internal val LOGGER: Logger = LogManager.getLogger("polyplus/outfits")

    /**
     * Held by adoptLive, so its requests cannot interleave with other code that takes the same
     * lock.
     */
    internal val requestLock = Mutex()

    private val adopting = AtomicBoolean(false)

    /**
     * For each owner and outfit id, the last time a background adoption was
     * attempted. Adoption re-runs at most once per pair per [ADOPT_INTERVAL_MS].
     */
    private val adoptionAttempts = ConcurrentHashMap<Pair<UUID, Int>, Long>()

    // How long a given (player, outfit id) is left alone after an adoption attempt before trying again.
    private const val ADOPTION_RETRY_MS = 10 * 60_000L

    var outfits: List<OutfitInfo> by mutableStateOf(emptyList())
        private set

    var activeOutfitId: Int? by mutableStateOf(null)
        private set

    var state: LibraryState by mutableStateOf(LibraryState.Idle)
        private set

    var limit: Int by mutableIntStateOf(128)
        private set

    // True while an outfit operation is in flight.
    var busy: Boolean by mutableStateOf(false)
        private set

    /**
     * Volatile so a write on one thread is seen by readers on others, such as coroutines launched
     * on SCOPE.
     */
    @Volatile
    private var applying = false

    // Who `outfits` currently reflects, or null if nothing has been loaded yet.
    // `refreshIfNeeded` treats a mismatch against the current player as "stale, reload".
    @Volatile
    private var loadedFor: UUID? = null

    // The in-flight refresh, shared by every caller that asks for one while it runs.
    @Volatile
    private var refreshJob: Deferred<Result<Unit>>? = null

    suspend fun refreshIfNeeded(reload: Boolean = false) {
        // A null loadedFor never counts as stale, since nothing loaded yet is caught by the Idle
        // check instead; data loaded for player A while player B is now local gives stale true.
        val stale = loadedFor != null && loadedFor != ClientPlatform.localPlayerUuid()
        if (reload || stale || state is LibraryState.Idle || state is LibraryState.Unavailable) {
            refresh()
        }
        SkinLibrary.recordInBackground()
    }

    /**
     * Awaits the refresh already in flight, or starts a new one if none is active.
     */
    suspend fun refresh(): Result<Unit> {
        // Locking the object stops two callers from both finding no active job and launching two
        // refreshes; a finished job is replaced by a fresh one.
        val job = synchronized(this) {
            refreshJob?.takeIf { it.isActive }
                ?: PolyPlusClient.SCOPE.async { org.melmevik.polyplus.client.cosmetics.outfits.refreshJob() }.also { refreshJob = it }
        }
        // Every caller gets the same Result; cancelling one awaiter leaves the job running in the
        // client scope.
        return job.await()
    }

    /**
     * Record an outfit from the local player's Minecraft skin and cape.
     */
    suspend fun createFromCurrent(): Result<OutfitInfo> {
        // Checked before locking, so a disallowed call returns at once without waiting on the lock
        // or toggling busy.
        if (!OutfitApi.allowed()) return unavailable()
        return requestLock.withLock {
            busy = true
            try {
                val cape = MojangCapeService.refresh()
                // A cape failure aborts here, so the skin is never recorded and no request is
                // sent.
                cape.exceptionOrNull()?.let { error ->
                    return@withLock Result.failure(
                        OutfitException(
                            "Couldn't read your Minecraft cape, so the outfit wasn't saved (" +
                                "${MojangCapeService.failureMessage(error)})."
                        )
                    )
                }

                val skin = SkinLibrary.recordCurrent().getOrElse { error ->
                    LOGGER.warn("Could not add the current Minecraft skin to the library", error)
                    return@withLock Result.failure(
                        OutfitException(
                            "Couldn't save your current skin, so the outfit wasn't saved (" +
                                "${SkinLibrary.failureMessage(error)})."
                        )
                    )
                }
                val body = buildJsonObject {
                    // A null skin or cape becomes a JSON null id rather than an omitted key.
                    put("skin_id", skin?.id)
                    put("mojang_cape_id", MojangCapeService.activeCape()?.id)
                    put("particle_color", CosmeticCatalog.getParticleColor(ClientPlatform.localPlayerUuid()))
                }

                val outfit = OutfitApi.send<OutfitResponse>(HttpMethod.Post, "/outfits", body)
                    .map { it.toInfo() }
                outfit.onSuccess { value ->
                    // Replace any existing entry with the same id by the new outfit
                    outfits = outfits.filter { it.id != value.id } + value
                    activeOutfitId = value.id
                    // The lock is already held here, so refresh without locking again
                    refreshLocked()
                }
                outfit.onFailure { error -> LOGGER.error("Failed to create an outfit", error) }
                outfit
            } finally {
                // Runs on every exit, including the early return@withLock failures and thrown
                // exceptions, so busy never stays set.
                busy = false
            }
        }
    }

    // region mutations

    /** Hands the request off to the equip queue, guarded by the request lock. */
    suspend fun apply(id: Int): Result<OutfitInfo> {
        // Returns early, without touching the queue or the lock, when the API reports it is not
        // allowed.
        if (!OutfitApi.allowed()) return unavailable()
        return CosmeticService.equipQueue.handOff(
            lock = requestLock,
            queued = { applyQueued(id) },
            after = { finishApplyResult(id, it) },
        )
    }

    internal suspend fun applyQueued(id: Int): Result<Applied> {
        busy = true
        applying = true
        try {
            return applyColours(id)
        } catch (throwable: Throwable) {
            // Clears both flags before rethrowing, so a thrown error does not leave applying set;
            // on a normal return the flags stay set until applyDone is called.
            applyDone()
            throw throwable
        }
    }

    internal fun applyDone() {
        applying = false
        busy = false
    }

    /**
     * changesSkin is never true together with keepLook, because applyHolding sets it only when the
     * look was not kept and the response carries a skin.
     */
    class Applied(
        val response: ApplyOutfitResponse,
        val outfit: OutfitInfo,
        /** True when the server adopted the wearer's look or the outfit is blank. */
        val keepLook: Boolean,
        /** True when the outfit brings a skin, which starts a skin change. */
        val changesSkin: Boolean,
    )

    suspend fun rename(id: Int, name: String): Result<OutfitInfo> {
        /**
         * Names made only of whitespace trim to empty and are rejected, while "  Summer " is sent
         * as "Summer".
         */
        val trimmed = name.trim()
        if (trimmed.isEmpty()) return Result.failure(OutfitException("Give the outfit a name."))
        return patch(id, buildJsonObject { put("name", trimmed) })
    }

    suspend fun setFavorite(id: Int, favorite: Boolean): Result<OutfitInfo> {
        // Only the favorite field goes into the patch, so the name is not sent.
        return patch(id, buildJsonObject { put("favorite", favorite) })
    }

    // endregion

    // Forgets the outfit if the server says it's missing
    private fun forgetIfMissing(id: Int, error: Throwable) {
        // Only a ClientRequestException with status 404 counts; network errors or other statuses
        // leave the list and selection unchanged.
        if ((error as? ClientRequestException)?.response?.status?.value == 404) {
            LOGGER.warn(
                "Dropping outfit {} after a 404; it no longer exists on the server",
                id,
            )
            outfits = outfits.filter { it.id != id }
            if (activeOutfitId == id) {
                activeOutfitId = null
            }
        }
    }

    // Deletes the outfit on the server, then drops it from the local list and the active selection.
    suspend fun delete(id: Int): Result<Unit> {
        // When disallowed, no request is sent and local state stays as it was.
        if (!OutfitApi.allowed()) {
            return unavailable()
        }
        return OutfitApi.send<Unit>(HttpMethod.Delete, "/outfits/$id", null).also { result ->
            result.onSuccess {
                outfits = outfits.filter { it.id != id }
                if (activeOutfitId == id) {
                    activeOutfitId = null
                }
            }
            result.onFailure {
                LOGGER.error("Failed to delete outfit {}", id, it)
                // A 404 still removes the outfit locally, so deleting one already gone ends like a
                // success, though the failed Result is returned.
                forgetIfMissing(id, it)
            }
        }
    }

    /**
     * Maps a failed outfit request into a user-facing message.
     */
    fun failureMessage(error: Throwable): String =
        OutfitApi.failureMessage(
            error,
            "That outfit no longer exists.",
            "You've reached the limit of $limit outfits. Delete one to make room.",
            "PolyPlus couldn't save that outfit.",
        )

    internal fun activeOutfit(): OutfitInfo? {
        // Yields null both when no outfit is active and when the active id is missing from the
        // list.
        val id = activeOutfitId ?: return null
        return outfits.firstOrNull { it.id == id }
    }

    // --- reactions to the player's own look changing ---

    /**
     * Reacts to the player's Mojang cape changing, unless an outfit is being applied or outfits
     * aren't allowed.
     */
    internal fun onMojangCapeChanged(capeId: String?) {
        if (applying || !OutfitApi.allowed()) return
        // Launched so the caller returns without waiting for the live-sync outfit to record the cape.
        PolyPlusClient.SCOPE.launch { org.melmevik.polyplus.client.cosmetics.outfits.onMojangCapeChanged(capeId) }
    }

    /**
     * Writes a local equip change through to the active outfit. This touches only `equipped`;
     * it never re-applies the look.
     */
    internal fun onEquipped(changes: Map<BodySlot, Int?>) {
        val outfit = activeOutfit() ?: return
        val next = outfitEquipment(outfit.equipped, changes)
        // Skips replace when merging changes leaves the equipment equal, such as re-equipping the
        // same item in a slot.
        if (next != outfit.equipped) {
            replace(outfit.copy(equipped = next))
        }
    }

    /** Records a particle colour change on the active outfit. */
    internal fun onParticleColorChanged(color: Int?) {
        val outfit = activeOutfit() ?: return
        if (outfit.particleColor != color) {
            replace(outfit.copy(particleColor = color))
        }
    }

    /**
     * Changing the worn skin writes through to the active outfit so applying that outfit later can
     * return you to this skin. A blank outfit adopts the current look instead.
     */
    internal suspend fun onSkinWorn(skinId: Int): Result<Unit> {
        // A null target counts as success, so callers see no error when syncing is off.
        val outfit = liveSyncTarget() ?: return Result.success(Unit)
        if (outfit.blank) {
            // A failed adoption is only logged, and the method still reports success.
            adoptLive(outfit, skinId).exceptionOrNull()?.let {
                LOGGER.debug("Could not adopt the current look into outfit {}: {}", outfit.id, it.message)
            }
            return Result.success(Unit)
        }
        // Skip the PATCH when the outfit already has this skin.
        if (outfit.skinId == skinId) return Result.success(Unit)
        return patch(outfit.id, buildJsonObject { put("skin_id", skinId) }).map {}
    }

    /**
     * A deleted skin can sit on no outfit, so clear it from every local outfit that used it.
     */
    internal fun onSkinDeleted(skinId: Int) {
        // Changes only the local list and sends no request.
        outfits = outfits.map { if (it.skinId == skinId) it.copy(skinId = null) else it }
    }

    /**
     * Returns the active outfit for live edits, or null while an outfit is being applied, outfits
     * aren't allowed, the library isn't loaded or the refresh fails.
     */
    internal suspend fun liveSyncTarget(): OutfitInfo? {
        if (applying || !OutfitApi.allowed() || state !is LibraryState.Loaded) return null
        // applying is checked again because refresh suspends, and an apply may have started in the
        // meantime.
        if (refresh().isFailure || applying) return null
        return activeOutfit()
    }

    /** Inside the request lock so it can't land on top of an in-flight outfit operation. */
    internal suspend fun adoptLive(target: OutfitInfo, wornSkinId: Int? = null): Result<Unit> =
        requestLock.withLock {
            // Re-reads the active outfit under the lock and does nothing if a different outfit
            // became active since target was chosen.
            val outfit = activeOutfit()?.takeIf { it.id == target.id } ?: return@withLock Result.success(Unit)
            if (outfit.blank) return@withLock adoptCurrentLook(outfit, wornSkinId = wornSkinId)

            // For example, an outfit with skinId 3 and a worn skin of 5 gets a PATCH setting
            // skin_id to 5. A null wornSkinId sends nothing.
            if (wornSkinId != null && outfit.skinId != wornSkinId) {
                return@withLock patch(outfit.id, buildJsonObject { put("skin_id", wornSkinId) }).map {}
            }
            Result.success(Unit)
        }

    /**
     * Sends an update for one outfit, turns the reply into outfit info,
     * and stores the result or forgets the outfit on failure.
     */
    internal suspend fun patch(id: Int, body: JsonObject): Result<OutfitInfo> {
        // When OutfitApi.allowed() is false, no request is sent and the result comes from
        // unavailable().
        if (!OutfitApi.allowed()) return unavailable()
        // runCatching turns every thrown error, including the HTTP exceptions built below, into a
        // failed Result instead of letting it reach the caller.
        return runCatching {
            val path = "/outfits/$id"
            val url = OutfitApi.url(path)
            // The retry is built from the same url and body values, so both attempts send
            // identical requests and differ only in their token.
            var response = HttpStatement(HttpRequestBuilder().apply {
                bearerAuth(PolyAuthorization.current())
                method = HttpMethod.Patch
                url(url)
                contentType(ContentType.Application.Json)
                setBody(body)
            }, PolyPlusClient.HTTP).execute()
            // A rejected token is refreshed and the request is sent once more
            if (response.status == HttpStatusCode.Unauthorized) {
                response = HttpStatement(HttpRequestBuilder().apply {
                    bearerAuth(PolyAuthorization.refresh())
                    method = HttpMethod.Patch
                    url(url)
                    contentType(ContentType.Application.Json)
                    setBody(body)
                }, PolyPlusClient.HTTP).execute()
            }
            if (response.status.isSuccess()) {
                response.body<OutfitResponse>()
            } else {
                val body = response.bodyAsText()
                // The body text is read first so that the exception carries it; for example, 503
                // gives ServerResponseException, 404 gives ClientRequestException, and any other
                // status gives ResponseException.
                throw when {
                    response.status.value >= 500 -> ServerResponseException(response, body)
                    response.status.value >= 400 -> ClientRequestException(response, body)
                    else -> ResponseException(response, body)
                }
            }
        }.onFailure { error ->
            // Cancellation of the calling coroutine is not swallowed
            if (error is CancellationException) currentCoroutineContext().ensureActive()
        }.map(OutfitResponse::toInfo).also {
            it.onSuccess(::replace)
            // If the calling coroutine is already cancelled, ensureActive throws first, so this
            // logging and forgetIfMissing are skipped.
            it.onFailure { error ->
                LOGGER.error("Failed to update outfit {}", id, error)
                forgetIfMissing(id, error)
            }
        }
    }

    internal suspend fun refreshLocked(): Result<Unit> {
        // Without consent, the outfit list and active id are cleared before the failure is
        // returned.
        if (!OutfitApi.allowed()) {
            outfits = emptyList()
            activeOutfitId = null
            state = LibraryState.Unavailable("Outfits need the Terms of Service and Privacy Policy. Accept them under Privacy in the PolyPlus settings.")
            return OutfitApi.privacyFailure()
        }
        val owner = ClientPlatform.localPlayerUuid()
        // For example, after an account switch loadedFor differs, so Loading shows even when the
        // state is Loaded; a same-player refresh keeps the old list visible.
        if (state !is LibraryState.Loaded || loadedFor != owner) state = LibraryState.Loading
        try {
            return OutfitApi.send<OutfitListResponse>(HttpMethod.Get, "/outfits")
                .onSuccess { response ->
                    outfits = response.outfits.map { it.toInfo() }
                    activeOutfitId = response.activeOutfitId
                    limit = response.limit
                    loadedFor = owner
                    state = LibraryState.Loaded
                    activeOutfit()?.let { active ->
                        if (active.blank && claimBackgroundAdoption(owner, active.id)) {
                            // claimBackgroundAdoption gates this per owner and id. The adoption is
                            // launched on the client scope, so the refresh does not wait for it.
                            PolyPlusClient.SCOPE.launch { adoptBlankTarget(active) }
                        }
                    }
                }
                .onFailure { e ->
                    LOGGER.error("Failed to fetch outfits", e)
                    // A failed refresh leaves earlier loaded outfits in place instead of replacing
                    // them with an error.
                    if (state !is LibraryState.Loaded) {
                        state = LibraryState.Unavailable(failureMessage(e))
                    }
                }
                .map { }
        } finally {
            // Runs even if send throws, so Loading is reset to Idle.
            if (state is LibraryState.Loading) state = LibraryState.Idle
        }
    }

    /**
     * Reserves a colour save for the outfit's aura and applies the outfit
     * once the hold has settled. Fails while colours are still saving.
     */
    private suspend fun applyColours(id: Int): Result<Applied> {
        /**
         * An unknown id leaves target null, so every value derived from it below is null too.
         */
        val target = outfits.firstOrNull { it.id == id }
        /**
         * Read before the apply so a blank outfit can keep this aura.
         */
        val wornAura = CosmeticCatalog.localEquipped().equipped[BodySlot.Aura]

        // The aura this outfit will put on: the blank entry keeps what is worn
        // now, every other outfit its recorded equips.
        val nextAura = if (target?.blank == true) wornAura else target?.equipped?.get(BodySlot.Aura)
        val nextColour = target?.particleColor
        val writesColour = outfitWritesColour(target?.blank, nextColour)

        // Reserve the colour save, or fail the apply if colours are still saving.
        val hold = ColourSaves.reserveOutfit(nextAura, writesColour)
            ?: return Result.failure(OutfitException("Your colors are still saving. Try again in a moment."))

        // Every aura involved: worn now, next, and the outfit's own.
        val auras = listOfNotNull(wornAura, nextAura, target?.equipped?.get(BodySlot.Aura)).distinct()
        /**
         * The apply gets the same writesColour decision used for the reservation, so both sides
         * agree on whether a colour is written.
         */
        return holdUntilSettled(holdRelease(hold), { applyHolding(id, auras, writesColour, it) })
    }

    /**
     * Applies outfit [id] on the server. The saved colours of [auras] are snapshotted before the
     * apply, and when [writesColour] is set they are marked as changed up front. [settling]
     * receives the job that recolours the outfit's aura when the apply changes the look.
     * Failures are logged and returned as a failed [Result].
     */
    internal suspend fun applyHolding(
        id: Int,
        auras: List<Int>,
        writesColour: Boolean,
        settling: (Job) -> Unit,
    ): Result<Applied> {
        val owner = ClientPlatform.localPlayerUuid()
        // The particle colour and pick counter live when the apply began.
        val colorBefore = CosmeticCatalog.confirmedParticleColor(owner)
        val choice = ColourSaves.particleChoices.seen()

        // Each aura's saved colours, taken before the apply touches anything.
        val aurasBefore = auras.associateWith(CosmeticColors::saved)

        // This marking happens before the request, so it stays in place even when the apply fails.
        if (writesColour) CosmeticColors.lookChanged(auras)

        // On failure, getOrElse returns early, so none of the state changes below run.
        val response = OutfitApi.send<ApplyOutfitResponse>(HttpMethod.Post, "/outfits/$id/apply")
            .onFailure {
                LOGGER.error("Failed to apply outfit {}", id, it)
                forgetIfMissing(id, it)
            }
            .getOrElse { return Result.failure(it) }
        val outfit = response.outfit.toInfo()
        // When the look is kept, the aura is read from the wearer's current equipment rather than
        // from the outfit.
        val keepLook = response.adopted || outfit.blank
        // The outfit's particle colour only counts when the wearer hasn't picked one since the
        // apply began.
        val fresh = !ColourSaves.particleChoices.since(choice)
        // If the wearer picked a colour after the apply began, the result is false without
        // consulting outfitResultChangesLook.
        val changesLook = fresh &&
                outfitResultChangesLook(keepLook, outfit.particleColor, colorBefore)
        val aura = if (keepLook) CosmeticCatalog.localEquipped().equipped[BodySlot.Aura]
        else outfit.equipped[BodySlot.Aura]
        if (writesColour || changesLook) {
            // For example, auras [3] with outfit aura 5 marks [3, 5].
            CosmeticColors.lookChanged(auras + listOfNotNull(aura))
        }
        if (aura != null && changesLook) {
            // aurasBefore holds no entry, and gives null, when the outfit's aura was not among the
            // auras passed in.
            settling(applyOutfitAura(aura, outfit.particleColor, aurasBefore[aura]))
        }
        // The particle colour is written on the main thread, unless the wearer picked one in
        // the meantime.
        val color = outfit.particleColor
        ClientPlatform.runOnMain {
            // This check is repeated because the wearer can pick a colour between the response
            // arriving and this task running.
            if (ColourSaves.particleChoices.since(choice)) return@runOnMain
            ColourSaves.particleChoices.made()
            if (color != null) CosmeticCatalog.setParticleColor(owner, color)
            else CosmeticCatalog.clearParticleColor(owner)
        }

        // The outfit is stored and marked active only after a successful apply.
        replace(outfit)
        activeOutfitId = outfit.id
        response.skin?.let { SkinLibrary.remember(it.toInfo()) }

        // The loadout the resync should confirm: the server's own when the look was kept,
        // otherwise the outfit's pieces, but only if none of them had to be dropped.
        val expected = if (keepLook) {
            CosmeticCatalog.serverEquipment()
        } else {
            val pieces = outfit.equipped.filterKeys { it != BodySlot.Unknown }
            val kept = outfitLoadout(
                pieces,
                CosmeticCatalog.ownedCosmeticIds(),
            ) { cosmeticId, slot -> CosmeticCatalog.applyCosmetic(cosmeticId, slot) }
            // If any piece was dropped, expected is null. For example, with pieces {Hat=1, Aura=5}
            // and cosmetic 5 not owned, kept lacks Aura and the result is null.
            kept.takeIf { it == pieces }
        }
        // A failed resync is only logged, and the apply is still returned as a success.
        CosmeticService.confirmLocalActive(expected)
            .onFailure { LOGGER.warn("Failed to resync cosmetics after applying outfit {}", id, it) }

        val changesSkin = !keepLook && response.skin != null

        if (changesSkin) CosmeticService.skinChanges.begin()
        return Result.success(Applied(response, outfit, keepLook, changesSkin))
    }

    /**
     * Finishes applying an outfit the server has already switched to: saves the current look to it
     * if the server adopted it, then sets the Minecraft skin and cape unless the look is kept, and
     * reports whatever couldn't be done as an [OutfitException].
     */
    internal suspend fun finishApply(id: Int, applied: Applied): Result<OutfitInfo> {
        val response = applied.response
        val outfit = applied.outfit
        val keepLook = applied.keepLook

        val owner = ClientPlatform.localPlayerUuid()
        // Collects one clause for each failed step. An empty list means full success.
        val problems = mutableListOf<String>()

        if (response.adopted) {
            adoptCurrentLook(outfit).onFailure { problem ->
                problems += "your current skin and cape weren't saved to it (${problem.message})"
            }
        }

        try {
            // takeIf yields null when keepLook is true, so a kept look and a response with no skin
            // both skip the skin step.
            val skin = response.skin?.toInfo()?.takeIf { !keepLook }
            if (skin != null) {
                // Only change the skin if it isn't the one already in use
                val current = MojangSkinService.activeSkin().getOrNull()
                // A failed active-skin lookup gives null, which counts as a mismatch, so the skin
                // is set rather than skipped.
                if (current == null || current.textureHash != skin.hash || current.model != skin.model) {
                    MojangSkinService.setSkin(skin.url, skin.model, owner)
                        .onSuccess { SkinLibrary.recordInBackground(true) }
                        .onFailure { problem ->
                            problems += "your Minecraft skin wasn't changed (${MojangSkinService.failureMessage(problem)})"
                        }
                }
            }
        } finally {
            // This is in finally so the skinChanges session ends even if the lookup or setSkin
            // throws.
            if (applied.changesSkin) CosmeticService.skinChanges.end()
        }

        if (!keepLook) {
            applyMojangCape(outfit.mojangCapeId).onFailure { problem ->
                problems += "your Minecraft cape wasn't changed (${MojangCapeService.failureMessage(problem)})"
            }
        }

        if (problems.isEmpty()) {
            return Result.success(outfit)
        }
        // Two failures give "Outfit applied, but X and Y."
        val message = "Outfit applied, but ${problems.joinToString(" and ")}."
        LOGGER.warn("Outfit {} applied with problems: {}", id, message)
        return Result.failure(OutfitException(message))
    }

    /**
     * 10 × 60 × 1000 = 600,000 ms, which is ten minutes.
     */
    private const val ADOPT_INTERVAL_MS = 10L * 60 * 1000

    /**
     * Sets [outfit]'s skin and Mojang cape to what the player currently wears.
     * When [wornSkinId] is null, the current skin is first recorded in the
     * skin library and its id is used.
     *
     * Only one adoption runs at a time: a call made while another is already
     * in flight returns success without doing anything.
     */
    internal suspend fun adoptCurrentLook(
        outfit: OutfitInfo,
        background: Boolean = false,
        wornSkinId: Int? = null,
    ): Result<Unit> {
        // compareAndSet moves false to true atomically, so only one of two concurrent callers
        // proceeds. The caller that loses gets success with nothing changed.
        if (!adopting.compareAndSet(false, true)) return Result.success(Unit)
        try {
            MojangCapeService.refresh().onFailure {
                return Result.failure(OutfitException(MojangCapeService.failureMessage(it)))
            }
            // A refresh can succeed while the service is still not loaded, so the cape is only
            // read once loading is confirmed.
            if (!MojangCapeService.isLoaded()) {
                return Result.failure(OutfitException("Couldn't read your Minecraft cape."))
            }
            val cape = MojangCapeService.activeCape()?.id

            // A recorded skin can come back null, and skin_id is then sent as null. The return
            // inside onFailure leaves adoptCurrentLook itself, and the finally block still runs.
            val skinId = wornSkinId ?: SkinLibrary.recordCurrent(background)
                .fold(
                    onSuccess = { it?.id },
                    onFailure = {
                        // Log the skin record failure before reporting it.
                        LOGGER.warn("Could not add the current Minecraft skin to the library", it)
                        return Result.failure(OutfitException(SkinLibrary.failureMessage(it)))
                    },
                )

            val body = buildJsonObject {
                put("skin_id", skinId)
                put("mojang_cape_id", cape)
                put("blank", false)
            }
            patch(outfit.id, body).onFailure {
                return Result.failure(OutfitException(failureMessage(it)))
            }
        } finally {
            // This runs on every exit path, including the early returns inside lambdas, so the
            // flag never stays true after a call.
            adopting.set(false)
        }

        return Result.success(Unit)
    }

    /**
     * Returns whether a background adoption for this owner/outfit pair may run
     * now, recording the attempt time if so. Each pair is allowed at most once
     * per [ADOPT_INTERVAL_MS].
     */
    private fun claimBackgroundAdoption(owner: UUID, id: Int): Boolean {
        val now = System.currentTimeMillis()
        val key = owner to id
        val last = adoptionAttempts[key]
        // With an attempt at 0 ms, a retry at 300,000 ms gives 300,000 < 600,000 and is refused. A
        // retry at 600,000 ms is allowed and resets the time.
        if (last != null && now - last < ADOPT_INTERVAL_MS) return false
        adoptionAttempts[key] = now
        return true
    }

    /**
     * Makes the account's active Mojang cape match [capeId], clearing it when
     * [capeId] is null. Nothing is sent if the loaded cape already matches.
     */
    private suspend fun applyMojangCape(capeId: String?): Result<Unit> = try {
        // The refresh result is ignored. If the service is not loaded, alreadyActive is false and
        // the clear or select is sent anyway.
        MojangCapeService.refresh()
        val alreadyActive = MojangCapeService.isLoaded() &&
            MojangCapeService.activeCape()?.id == capeId
        if (!alreadyActive) {
            if (capeId == null) MojangCapeService.clear().getOrThrow()
            else MojangCapeService.select(capeId).getOrThrow()
        }
        Result.success(Unit)
    } catch (e: Throwable) {
        // ensureActive rethrows when this coroutine was cancelled, so cancellation propagates
        // instead of becoming a failed Result.
        if (e is CancellationException) currentCoroutineContext().ensureActive()
        Result.failure(e)
    }

    private fun forgetIfMissing_11(id: Int, error: Throwable) {
        // Only a ClientRequestException with status 404 changes the cache. Other statuses and
        // other exception types return early.
        val status = (error as? ClientRequestException)?.response?.status ?: return
        if (status != HttpStatusCode.NotFound) return
        outfits = outfits.filter { it.id != id }
        if (activeOutfitId == id) activeOutfitId = null
    }

    /**
     * Replaces the entry with the same id in place, keeping list order, or appends the outfit when
     * no entry has that id.
     */
    private fun replace(outfit: OutfitInfo) {
        val current = outfits
        outfits = if (current.any { it.id == outfit.id }) {
            current.map { if (it.id == outfit.id) outfit else it }
        } else {
            current + outfit
        }
    }

    /**
     * Marks the library unavailable until the Terms of Service and Privacy Policy are accepted,
     * and returns the privacy failure.
     */
    private fun <T> unavailable(): Result<T> {
        state = LibraryState.Unavailable("Outfits need the Terms of Service and Privacy Policy. Accept them under Privacy in the PolyPlus settings.")
        return OutfitApi.privacyFailure()
    }

    /**
     * An unknown cosmetic id gives false, since a null definition never equals true.
     */
    private fun cosmeticAllowsSlot(cosmeticId: Int, slot: BodySlot): Boolean =
        CosmeticCatalog.getCosmeticDefinition(cosmeticId)?.allowsSlot(slot) == true

}

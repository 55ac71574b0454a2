/*
 * Routes the local player's cosmetic actions. Emote calls check ownership, update the catalog's
 * selected emote and send packets or play requests. Body-slot equips are resolved for the wearer's
 * skin model and split into client-local slots and a server patch, then checked through a lazily
 * built EquipmentSync. Particle colours are previewed first, then saved, then either confirmed or
 * rolled back. ColourSaves tickets and holds can refuse an equip or colour save before any state
 * changes.
 */
package org.melmevik.polyplus.client.cosmetics

import java.util.concurrent.CancellationException

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull

import org.apache.logging.log4j.LogManager
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.cosmetics.colors.ColourSaves
import org.melmevik.polyplus.client.cosmetics.colors.CosmeticColors
import org.melmevik.polyplus.client.cosmetics.colors.LookQueue
import org.melmevik.polyplus.client.cosmetics.outfits.OutfitLibrary
import org.melmevik.polyplus.client.cosmetics.outfits.outfitEquipment
import org.melmevik.polyplus.client.cosmetics.render.CosmeticEquips
import org.melmevik.polyplus.client.emotes.EmoteApi
import org.melmevik.polyplus.client.emotes.duo.DuoEmotes
import org.melmevik.polyplus.client.gui.wardrobe.syncWornPalettes
import org.melmevik.polyplus.client.network.http.responses.BodySlot
import org.melmevik.polyplus.client.network.http.responses.CosmeticDefinition
import org.melmevik.polyplus.client.network.http.responses.CosmeticType
import org.melmevik.polyplus.client.network.http.responses.EmoteAnchor
import org.melmevik.polyplus.client.network.http.responses.PartialEquippedCosmetics
import org.melmevik.polyplus.client.network.websocket.PolyConnection
import org.melmevik.polyplus.client.network.websocket.ServerboundPacket
import org.melmevik.polyplus.client.pets.PetEquips
import org.melmevik.polyplus.client.utils.ClientPlatform

/**
 * Equip and emote operations for the local player. It owns loading local assets, reflecting saved
 * changes on the current player, and clearing or replacing emotes.
 */
object CosmeticService {
    private val LOGGER = LogManager.getLogger("polyplus/cosmetics")
    /**
     * Handed to the EquipmentSync below. It is not read anywhere else in this object.
     */
    internal val equipQueue = LookQueue()
    /**
     * Awaited by skinSlimFor, with a time limit, and by awaitSkinChangeFor, without one, so equips
     * resolve against a skin model that has finished changing.
     */
    internal val skinChanges = SkinChangeGate()

    /**
     * Built on the first syncLocalActive or confirmLocalActive call. Its callbacks refresh the
     * player, assume a server state, publish the local equipment and load local assets.
     */
    private val localEquipment by lazy {
        EquipmentSync(
            PolyPlusClient.SCOPE,
            equipQueue,
            {
                // A refresh failure is swallowed. A CancellationException is rethrown through
                // ensureActive only when this coroutine is really cancelled.
                runCatching<Unit> { CosmeticCatalog.refreshPlayer().getOrThrow() }
                    .onFailure { if (it is CancellationException) currentCoroutineContext().ensureActive() }
            },
            { CosmeticCatalog.assumeServerEquipped(it) },
            { publishLocalEquipment() },
            { loadLocalAssets() },
        )
    }

    /**
     * Upper bound for the skin-change wait in skinSlimFor. When it runs out, the equip goes ahead
     * with whatever model the platform reports.
     */
    private const val SKIN_CHANGE_WAIT_MS = 10_000L

    /** Selects an owned emote. */
    suspend fun equipEmote(emoteId: Int): Result<Unit> = runCatching {
        // The IllegalArgumentException from require is caught by runCatching and returned as a
        // failure.
        require(emoteId in CosmeticCatalog.ownedEmoteIds()) { "Emote #$emoteId is not in your locker" }
        CosmeticCatalog.setSelectedEmote(emoteId)
    }

    internal suspend fun setParticleColor(color: Int?, hold: ColourSaves.Hold? = null): Result<Unit> {
        // Uses the caller's hold or takes the aura hold. If neither exists, nothing is saved. The
        // finally block releases whichever hold was used, including one the caller passed in.
        val held = hold ?: ColourSaves.holdAura() ?: return ColourSaves.refused()
        return try {
            saveParticleColor(color)
        } finally {
            held.release()
        }
    }

    private suspend fun saveParticleColor(color: Int?): Result<Unit> = runCatching {
        val uuid = ClientPlatform.localPlayerUuid()
        // particleChoices.made() runs before every main-thread colour change in this method: the
        // preview, the rollback and the confirm.
        ColourSaves.particleChoices.made()
        // The colour is shown right away, before the save finishes.
        ClientPlatform.runOnMain { CosmeticCatalog.previewParticleColor(uuid, color) }
        val saved = CosmeticColors.saveParticleColor(color)
        if (saved.isFailure) {
            ClientPlatform.runOnMain {
                ColourSaves.particleChoices.made()
                // Rolls back to the confirmed colour only if the preview still shows this colour.
                // That way a newer choice made during the save is not overwritten.
                if (CosmeticCatalog.getParticleColor(uuid) == color) {
                    CosmeticCatalog.previewParticleColor(
                        uuid,
                        CosmeticCatalog.confirmedParticleColor(uuid),
                    )
                }
            }
        }
        // Rethrows a failed save, so the confirm and outfit steps below are skipped.
        saved.getOrThrow()
        ClientPlatform.runOnMain {
            ColourSaves.particleChoices.made()
            CosmeticCatalog.confirmParticleColor(uuid, color)
        }
        OutfitLibrary.onParticleColorChanged(color)
    }.onFailure {
        // Cancellation is rethrown only when the coroutine itself is cancelled. Other failures
        // stay in the returned Result.
        if (it is CancellationException) currentCoroutineContext().ensureActive()
    }

    /** Removes replicated and client-local emotes for the current player. */
    fun clearEmote(): Result<Unit> = runCatching {
        // Local emote state is cleared on the main thread before the stop packet is sent.
        ClientPlatform.runOnMainSync {
            DuoEmotes.stopAll()
            CosmeticSync.dropLocalDevEmote()
            CosmeticCatalog.setSelectedEmote(null)
        }
        // A failed subscription refresh is only logged. It does not stop the packet from being
        // sent.
        refreshSubscriptionsBestEffort()
        PolyConnection.sendPacket(ServerboundPacket.StopEmote()).getOrThrow()
    }

    /**
     * changes the selected emote and, for body slots, publishes the equipment change. When the
     * requested item has skin-model variants, the right one is picked - and the wearer's skin-model
     * check is awaited - before anything is shown.
     */
    suspend fun equip(
        cosmeticId: Int,
        slot: BodySlot? = null,
        colourTicket: Long = ColourSaves.ticket(),
    ): Result<Unit> {
        // An unknown id fails before any colour or skin check runs.
        val requested = CosmeticCatalog.getCosmeticDefinition(cosmeticId)
            ?: return Result.failure(IllegalArgumentException("Unknown cosmetic id $cosmeticId"))
        // Emotes skip the colour-ticket and skin-model checks.
        if (requested.type == CosmeticType.Emote) {
            return equipEmote(cosmeticId)
        }
        if (ColourSaves.blocks(listOf(cosmeticId), colourTicket)) return ColourSaves.refused()
        // A null slim means the skin model is not known yet, so the equip fails with
        // SkinModelUnknown.
        val slim = skinSlimFor(listOf(requested)) ?: return Result.failure(SkinModelUnknown())
        // getOrElse returns the resolution failure straight out of equip.
        val (targetSlot, resolvedId) = resolveEquip(requested, slot, slim).getOrElse { return Result.failure(it) }
        return setEquippedAndSync(mapOf(targetSlot to resolvedId), colourTicket)
    }

    /** equips several cosmetics and clears the given slots in one equipment change */
    suspend fun equipPieces(
        cosmeticIds: List<Int>,
        clear: Collection<BodySlot> = emptyList(),
        colourTicket: Long = ColourSaves.ticket(),
    ): Result<Unit> {
        if (ColourSaves.blocks(cosmeticIds, colourTicket)) return ColourSaves.refused()
        // Cleared slots are inserted first. A piece that resolves to a cleared slot therefore
        // overwrites the null. For example, clear = [Hat] plus a hat id gives Hat→id. If two
        // pieces resolve to the same slot, the later one wins.
        val changes = LinkedHashMap<BodySlot, Int?>()
        clear.forEach { changes[it] = null }
        val requested = cosmeticIds.map { id ->
            CosmeticCatalog.getCosmeticDefinition(id)
                ?: return Result.failure(IllegalArgumentException("Unknown cosmetic id $id"))
        }
        val slim = skinSlimFor(requested) ?: return Result.failure(SkinModelUnknown())
        for (definition in requested) {
            val (slot, resolvedId) = resolveEquip(definition, slot = null, slim = slim)
                .getOrElse { return Result.failure(it) }
            changes[slot] = resolvedId
        }
        return setEquippedAndSync(changes, colourTicket)
    }

    /** picks the slot and id to show for a given skin model, for callers that supply their own equip snapshot */
    internal fun equipTarget(requested: CosmeticDefinition, slim: Boolean): Result<Pair<BodySlot, Int>> =
        resolveEquip(requested, slot = null, slim = slim)

    /** needed only for skin-model-varied cosmetics; a wearer's static cosmetics have no model check */
    private suspend fun skinSlimFor(requested: List<CosmeticDefinition>): Boolean? {
        // The false returned here is never used, because resolveEquip reads slim only for
        // definitions that have a model.
        if (requested.none { it.model != null }) return false
        // A timeout result is ignored, and the skin model is read anyway.
        withTimeoutOrNull(SKIN_CHANGE_WAIT_MS) { skinChanges.settled() }
        // May return null, which callers turn into SkinModelUnknown.
        return ClientPlatform.awaitLocalSkinSlim()
    }

    /** lets a skin change the UI just made settle before equips resolve for the new model */
    suspend fun awaitSkinChangeFor(cosmeticIds: Collection<Int>) {
        // Ids with no known definition count as having no model, so they never cause a wait.
        if (cosmeticIds.none { CosmeticCatalog.getCosmeticDefinition(it)?.model != null }) return
        skinChanges.settled()
    }

    private fun resolveEquip(
        requested: CosmeticDefinition,
        slot: BodySlot?,
        slim: Boolean,
    ): Result<Pair<BodySlot, Int>> {
        val cosmeticId = requested.id
        // Model-varied cosmetics are swapped for the variant that matches the skin; other ids pass
        // through unchanged.
        val resolvedId = if (requested.model != null) CosmeticCatalog.resolveVariantForSkin(cosmeticId, slim) else cosmeticId
        // If the variant has no definition, the requested definition's slot rules are used.
        val definition = CosmeticCatalog.getCosmeticDefinition(resolvedId) ?: requested
        // An explicit slot overrides the definition's preferred slot.
        val targetSlot = slot ?: definition.preferredSlot()
            ?: return Result.failure(IllegalArgumentException("Cosmetic #$cosmeticId cannot be equipped"))
        if (!BodySlot.isEquippableSlot(targetSlot)) return Result.failure(IllegalArgumentException("Cosmetic #$resolvedId cannot be equipped"))
        if (!definition.allowsSlot(targetSlot)) {
            return Result.failure(IllegalArgumentException("Cosmetic #$resolvedId cannot be equipped in slot ${targetSlot.serializedName}"))
        }
        return Result.success(targetSlot to resolvedId)
    }

    /**
     * Uses the default Long.MAX_VALUE colour ticket in setEquippedAndSync.
     */
    suspend fun clearSlot(slot: BodySlot): Result<Unit> =
        setEquippedAndSync(mapOf(slot to null))

    /** clears several slots in one equipment change, used for whole-look removal */
    suspend fun clearSlots(slots: Collection<BodySlot>): Result<Unit> {
        // An empty set of slots succeeds without touching equipment.
        if (slots.isEmpty()) return Result.success(Unit)
        return setEquippedAndSync(slots.associateWith { null })
    }

    fun playEmote(emoteId: Int, anchor: EmoteAnchor? = null, ticket: Long? = null): Result<Unit> = runCatching {
        require(emoteId in CosmeticCatalog.ownedEmoteIds()) { "Emote #$emoteId is not in your locker" }
        // The ticket check runs after the ownership check, so an unowned emote fails with the
        // locker error rather than PlayCancelled.
        if (!EmoteApi.playable(ticket)) throw EmoteApi.PlayCancelled()
        // The selected emote is set before the play request and stays set if that request fails.
        CosmeticCatalog.setSelectedEmote(emoteId)
        refreshSubscriptionsBestEffort()
        EmoteApi.requestPlay(emoteId, anchor, ticket).getOrThrow()
    }

    fun stopEmote(): Result<Unit> = runCatching {
        refreshSubscriptionsBestEffort()
        PolyConnection.sendPacket(ServerboundPacket.StopEmote()).getOrThrow()
    }

    /** Refreshes the visible player subscriptions, logging a failure instead of returning it. */
    private fun refreshSubscriptionsBestEffort() {
        CosmeticSync.refreshVisibleSubscriptions().onFailure {
            LOGGER.warn("Failed to refresh visible player subscriptions", it)
        }
    }

    /**
     * Both methods delegate to the lazily built EquipmentSync, so the first call constructs it.
     */
    suspend fun syncLocalActive(): Result<Unit> = localEquipment.sync()
    internal suspend fun confirmLocalActive(expected: Map<BodySlot, Int>?): Result<Unit> =
        localEquipment.confirm(expected)

    /** applies the local equipment to the current player and syncs the worn palettes on the main thread */
    internal fun publishLocalEquipment() {
        ClientPlatform.runOnMain {
            // Reads localEquipped twice inside one main-thread block, so the applied slots and the
            // palette ids come from the same moment.
            CosmeticCatalog.applyRemoteEquipped(
                ClientPlatform.localPlayerUuid(),
                CosmeticCatalog.localEquipped().equipped,
            )
            syncWornPalettes(CosmeticCatalog.localEquipped().ids())
        }
    }

    internal suspend fun loadLocalAssets() {
        // Each asset load runs on its own. A failing id is logged and skipped so the rest still
        // load, and then the catalog's local state is applied on the main thread.
        CosmeticCatalog.localEquipped().ids().forEach { id ->
            runCatching { CosmeticAssetCache.ensureCosmeticLoaded(id) }
                .onFailure { if (it is CancellationException) currentCoroutineContext().ensureActive() }
                .onFailure { LOGGER.warn("Failed to load equipped cosmetic {}", id, it) }
        }
        ClientPlatform.runOnMain { CosmeticSync.applyLocalActiveFromCatalog() }
    }

    /** syncs the worn palettes with the locally equipped cosmetics on the main thread */
    fun syncLocalPalettes() {
        ClientPlatform.runOnMain { syncWornPalettes(CosmeticCatalog.localEquipped().ids()) }
    }

    private suspend fun setEquippedAndSync(
        all: Map<BodySlot, Int?>,
        colourTicket: Long = Long.MAX_VALUE,
    ): Result<Unit> {
        // Checked whenever the Aura key is present, including when it maps to null, which is an
        // aura removal.
        if (all.containsKey(BodySlot.Aura) && ColourSaves.blocksAuraSwap(all[BodySlot.Aura], colourTicket)) {
            return ColourSaves.refused()
        }
        val wearer = ClientPlatform.localPlayerUuid()
        // Every slot is announced, including slots that end up handled only on the client.
        for ((slot, id) in all) CosmeticEquips.changed(wearer, slot, id)
        if (all.containsKey(BodySlot.Pet)) PetEquips.changed(wearer, all[BodySlot.Pet])
        if (all.containsKey(BodySlot.Aura)) CosmeticColors.auraEquipStarted(all[BodySlot.Aura])

        // Local cosmetics are applied on the client and left out of the server patch.
        val local = all.filter { (slot, id) ->
            (id != null && CosmeticCatalog.isLocal(id)) || CosmeticCatalog.hasLocalSlot(slot)
        }
        if (local.isNotEmpty()) {
            ClientPlatform.runOnMainSync {
                local.forEach { (slot, id) ->
                    CosmeticCatalog.setLocalSlot(slot, id?.takeIf { CosmeticCatalog.isLocal(it) })
                }
            }
        }
        // Drops local ids. The key filter also drops a null clear of a slot that is only held
        // locally, so the server never sees it.
        val changes = all.filterValues { id -> id == null || !CosmeticCatalog.isLocal(id) }
            .filterKeys { slot -> !(slot in local && all[slot] == null) }
        // When every change is local, only the local state is reapplied and the server is not
        // contacted.
        if (changes.isEmpty()) {
            ClientPlatform.runOnMain { CosmeticSync.applyLocalActiveFromCatalog() }
            return Result.success(Unit)
        }
        // A failed server patch returns before outfits are notified or confirmation runs.
        CosmeticCatalog.setEquipped(PartialEquippedCosmetics(changes)).onFailure { return Result.failure(it) }
        OutfitLibrary.onEquipped(changes)

        // The expected result is the server equipment with the sent changes laid over it. This is
        // what confirmLocalActive checks against.
        val equipment = outfitEquipment(CosmeticCatalog.serverEquipment(), changes)
        return confirmLocalActive(equipment)
    }

    /**
     * Returned by equip and equipPieces when skinSlimFor cannot get the local skin model.
     */
    class SkinModelUnknown : IllegalStateException("Your skin hasn't loaded yet, so the right fit can't be picked")
}

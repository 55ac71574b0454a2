/*
 * Handles player requests to equip or clear cosmetics and to play or stop emotes, and turns them
 * into catalog updates and server packets. Equip calls resolve each definition to a body slot and
 * a variant id that fits the local skin, then collect the slot changes. setEquippedAndSync writes
 * those changes to CosmeticCatalog, sends one packet per slot and finally re-pulls the player's
 * state and reapplies it on the main thread. Emote calls update the selected emote, refresh
 * visible subscriptions best-effort and send a packet. Errors come back as Result values instead
 * of being thrown.
 */
package org.melmevik.polyplus.client.cosmetics

import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.apache.logging.log4j.LogManager
import org.melmevik.polyplus.client.cosmetics.outfits.OutfitLibrary
import org.melmevik.polyplus.client.network.http.responses.BodySlot
import org.melmevik.polyplus.client.network.http.responses.CosmeticDefinition
import org.melmevik.polyplus.client.network.http.responses.CosmeticType
import org.melmevik.polyplus.client.network.http.responses.PartialEquippedCosmetics
import org.melmevik.polyplus.client.network.websocket.PolyConnection
import org.melmevik.polyplus.client.network.websocket.ServerboundPacket
import org.melmevik.polyplus.client.utils.ClientPlatform

internal object CosmeticService {
    private val LOGGER = LogManager.getLogger("polyplus/cosmetics")

    /**
     * Only records the selection locally; unlike playEmote it sends no packet and does not refresh
     * subscriptions.
     */
    suspend fun equipEmote(emoteId: Int): Result<Unit> = runCatching {
        require(emoteId in CosmeticCatalog.ownedEmoteIds()) { "Emote #$emoteId is not in your locker" }
        CosmeticCatalog.setSelectedEmote(emoteId)
    }

    suspend fun setParticleColor(color: Int?): Result<Unit> = runCatching {
        val uuid = ClientPlatform.localPlayerUuid()
        // The local color changes before the packet goes out, so a failed send still fails the
        // Result but skips the OutfitLibrary notification.
        ClientPlatform.runOnMain {
            if (color != null) CosmeticCatalog.setParticleColor(uuid, color) else CosmeticCatalog.clearParticleColor(uuid)
        }
        PolyConnection.sendPacket(ServerboundPacket.SetParticleColor(color)).getOrThrow()
        org.melmevik.polyplus.client.cosmetics.outfits.OutfitLibrary.onParticleColorChanged(color)
    }

    suspend fun clearEmote(): Result<Unit> = runCatching {
        CosmeticCatalog.setSelectedEmote(null)
        refreshSubscriptionsBestEffort()
        PolyConnection.sendPacket(ServerboundPacket.StopEmote).getOrThrow()
    }

    suspend fun equip(cosmeticId: Int, slot: BodySlot? = null): Result<Unit> {
        val requested = CosmeticCatalog.getCosmeticDefinition(cosmeticId)
            ?: return Result.failure(IllegalArgumentException("Unknown cosmetic id $cosmeticId"))

        // Emotes take no body slot, so any slot passed in is ignored here.
        if (requested.type == CosmeticType.Emote) return equipEmote(cosmeticId)

        val targetResult = resolveEquip(requested, slot)
        targetResult.exceptionOrNull()?.let { return Result.failure(it) }
        val (targetSlot, varId) = targetResult.getOrThrow()
        return setEquippedAndSync(mapOf(targetSlot to varId))
    }

    suspend fun equipPieces(cosmeticIds: List<Int>, clear: Collection<BodySlot> = emptyList()): Result<Unit> {
        val changes = linkedMapOf<BodySlot, Int?>()
        // Clears go in first so that a cosmetic resolving to the same slot overwrites the null,
        // e.g. clear=[HEAD] plus a hat for HEAD yields {HEAD=hatVariant}. Insertion order also
        // fixes the packet order.
        for (slot in clear) changes[slot] = null
        
        // An unknown or unequippable id fails the whole batch before anything is written. A later
        // id for the same slot replaces an earlier one.
        for (cosmeticId in cosmeticIds) {
            val requested = CosmeticCatalog.getCosmeticDefinition(cosmeticId)
                ?: return Result.failure(IllegalArgumentException("Unknown cosmetic id $cosmeticId"))
            
            val targetResult = resolveEquip(requested, null)
            targetResult.exceptionOrNull()?.let { return Result.failure(it) }
            val (targetSlot, varId) = targetResult.getOrThrow()
            changes[targetSlot] = varId
        }
        return setEquippedAndSync(changes)
    }

    internal fun equipTarget(requested: CosmeticDefinition): Result<Pair<BodySlot, Int>> =
        resolveEquip(requested, null)

    private fun resolveEquip(requested: CosmeticDefinition, slot: BodySlot?): Result<Pair<BodySlot, Int>> {
        val cosmeticId = requested.id
        // Cosmetics with a model are swapped for the variant that matches the skin's slim flag,
        // which is read synchronously on the main thread.
        val varId = if (requested.model != null) {
            val slim = ClientPlatform.runOnMainSync { ClientPlatform.localSkinSlim() }
            CosmeticCatalog.resolveVariantForSkin(cosmeticId, slim)
        } else {
            cosmeticId
        }
        // Slot checks use the variant's definition, or fall back to the requested one if the
        // variant id is unknown.
        val active = CosmeticCatalog.getCosmeticDefinition(varId) ?: requested
        // An explicit slot wins over preferredSlot. Without either there is no target, which
        // counts as failure.
        val targetSlot = slot ?: active.preferredSlot()
            ?: return Result.failure(IllegalArgumentException("Cosmetic #$cosmeticId cannot be equipped"))
        if (!BodySlot.isEquippableSlot(targetSlot)) return Result.failure(IllegalArgumentException("Cosmetic #$varId cannot be equipped"))
        if (!active.allowsSlot(targetSlot)) {
            return Result.failure(IllegalArgumentException("Cosmetic #$varId cannot be equipped in slot ${targetSlot.serializedName}"))
        }
        return Result.success(targetSlot to varId)
    }

    suspend fun clearSlot(slot: BodySlot): Result<Unit> = setEquippedAndSync(mapOf(slot to null))

    suspend fun clearSlots(slots: Collection<BodySlot>): Result<Unit> =
        if (slots.isEmpty()) Result.success(Unit) else setEquippedAndSync(slots.associateWith { null })

    /**
     * This is not suspend, so the catalog update and the send run on the caller's thread.
     */
    fun playEmote(emoteId: Int): Result<Unit> = runCatching {
        require(emoteId in CosmeticCatalog.ownedEmoteIds()) { "Emote #$emoteId is not in your locker" }
        CosmeticCatalog.setSelectedEmote(emoteId)
        refreshSubscriptionsBestEffort()
        PolyConnection.sendPacket(ServerboundPacket.PlayEmote(emoteId)).getOrThrow()
    }

    fun stopEmote(): Result<Unit> = runCatching {
        refreshSubscriptionsBestEffort()
        PolyConnection.sendPacket(ServerboundPacket.StopEmote).getOrThrow()
    }

    /**
     * Failure is only logged, so emote commands still go on to send their packet.
     */
    private fun refreshSubscriptionsBestEffort() {
        CosmeticSync.refreshVisibleSubscriptions().onFailure {
            LOGGER.warn("Failed to refresh visible player subscriptions", it)
        }
    }

    suspend fun syncLocalActive(): Result<Unit> = runCatching {
        CosmeticCatalog.refreshPlayer()
        // Assets for every equipped id are ensured loaded before the equipped state is applied on
        // the main thread.
        for (id in CosmeticCatalog.localEquipped().ids()) CosmeticAssetCache.ensureCosmeticLoaded(id)
        ClientPlatform.runOnMain {
            CosmeticCatalog.applyRemoteEquipped(
                ClientPlatform.localPlayerUuid(),
                CosmeticCatalog.localEquipped().equipped
            )
            CosmeticSync.applyLocalActiveFromCatalog()
        }
    }.onFailure {
        // Propagate cancellation if the calling coroutine itself was cancelled
        if (it is CancellationException) currentCoroutineContext().ensureActive()
    }

    private suspend fun setEquippedAndSync(changes: Map<BodySlot, Int?>): Result<Unit> {
        val res = CosmeticCatalog.setEquipped(PartialEquippedCosmetics(changes))
        // When the catalog rejects the change, no packets are sent.
        if (res.isFailure) return res

        // The catalog is already updated at this point. The first failed send returns at once, so
        // later slots are not sent and no resync happens.
        for ((slot, id) in changes) {
            val packetRes = PolyConnection.sendPacket(ServerboundPacket.SetEquippedCosmetic(slot, id))
            if (packetRes.isFailure) return packetRes
        }
        return syncLocalActive()
    }
}

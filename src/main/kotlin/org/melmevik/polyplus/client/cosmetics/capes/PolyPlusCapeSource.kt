/*
 * Shows, lists and switches PolyPlus capes: looks come from CosmeticAssetCache, owned capes from
 * CosmeticCatalog, and equip or unequip go through CosmeticService, each followed by
 * CapeResolver.invalidate.
 */
package org.melmevik.polyplus.client.cosmetics.capes

import org.melmevik.polyplus.client.cosmetics.CapeResolver
import org.melmevik.polyplus.client.cosmetics.CosmeticAssetCache
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalog
import org.melmevik.polyplus.client.cosmetics.CosmeticService
import org.melmevik.polyplus.client.network.http.responses.BodySlot
import org.melmevik.polyplus.client.network.http.responses.CosmeticType

/**
 * PolyPlus cosmetic capes, managed through [CosmeticService].
 */
object PolyPlusCapeSource : ManagedCapeSource {
    override val provider = CapeProvider.POLYPLUS
    override val tier = CapeTier.MANAGE

    /** Always available. */
    override fun available(): Boolean = true

    /**
     * Uses the cached cape texture for the target, else the drawn engine cape if one exists.
     */
    override fun capeFor(target: CapeTarget): CapeLook {
        // A cached texture comes first; otherwise Drawn if an engine cape exists for the target,
        // else None.
        CosmeticAssetCache.getCapeTexture(target.id)?.let { return CapeLook.Texture(it) }
        return if (CosmeticAssetCache.hasEngineCape(target.id)) CapeLook.Drawn else CapeLook.None
    }

    override fun owned(): List<OwnedCape> {
        val equippedCape = CosmeticCatalog.localEquipped().cape
        // Equipped is matched by group id, not cape id: if the equipped cape is 7 in group 3, an
        // owned cape 8 in group 3 is also flagged equipped; with no equipped cape or no group,
        // none are flagged.
        val equippedGroup = equippedCape?.let { CosmeticCatalog.getCosmeticDefinition(it)?.groupId }
        return CosmeticCatalog.ownedCosmeticIds()
            .mapNotNull(CosmeticCatalog::getCosmeticDefinition)
            .filter { it.type == CosmeticType.Cape }
            .map { cape ->
                OwnedCape(
                    provider = provider,
                    id = cape.id.toString(),
                    name = cape.name,
                    equipped = equippedGroup != null && cape.groupId == equippedGroup,
                    texture = CosmeticAssetCache.getCapeResource(cape.id),
                )
            }
    }

    override suspend fun equip(id: String): Result<Unit> {
        // A non-numeric id such as "abc" fails here without calling the service.
        val parsed = id.toIntOrNull()
            ?: return Result.failure(
                IllegalArgumentException("Unknown PolyPlus cape $id")
            )
        // also invalidates the resolver whether the call succeeded or failed, unlike map.
        return CosmeticService.equip(parsed).also { CapeResolver.invalidate() }
    }

    override suspend fun unequip(): Result<Unit> =
        CosmeticService.clearSlot(BodySlot.Cape).also { CapeResolver.invalidate() }
}

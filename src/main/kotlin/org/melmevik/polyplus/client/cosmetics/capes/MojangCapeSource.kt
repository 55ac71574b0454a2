/*
 * Shows, lists and switches Mojang capes by reading and calling MojangCapeService; a successful
 * equip or unequip clears CapeResolver's cached results.
 */
package org.melmevik.polyplus.client.cosmetics.capes

import org.melmevik.polyplus.client.cosmetics.CapeResolver
import org.melmevik.polyplus.client.cosmetics.MojangCapeService
import org.melmevik.polyplus.client.cosmetics.MojangCapeState

/** The Mojang cape source, driven by [MojangCapeService]. */
object MojangCapeSource : ManagedCapeSource {
    override val provider = CapeProvider.MOJANG
    override val tier = CapeTier.MANAGE

    /** Always available. */
    override fun available(): Boolean = true

    override fun capeFor(target: CapeTarget): CapeLook {
        // Only the local player uses the service, and only once it has loaded; with no active cape
        // nothing is shown, while an active cape whose texture is missing falls through to the
        // rules below.
        if (target.local && MojangCapeService.isLoaded()) {
            val cape = MojangCapeService.activeCape() ?: return CapeLook.None
            MojangCapeService.texture(cape)?.let { return CapeLook.Texture(it) }
        }
        // Other targets show Below when this provider is the one underneath, None when belowCape
        // is set but no provider is below, and Vanilla otherwise.
        return when {
            target.below == provider -> CapeLook.Below
            target.below == null && target.belowCape -> CapeLook.None
            else -> CapeLook.Vanilla
        }
    }

    override fun owned(): List<OwnedCape> {
        if (!MojangCapeService.isLoaded()) return emptyList()
        // Any state other than Loaded gives an empty list.
        return (MojangCapeService.state as? MojangCapeState.Loaded)?.capes.orEmpty().map { cape ->
            OwnedCape(provider, cape.id, cape.name, cape.active, MojangCapeService.texture(cape))
        }
    }

    override suspend fun equip(id: String): Result<Unit> =
        MojangCapeService.select(id).map { CapeResolver.invalidate() }

    override suspend fun unequip(): Result<Unit> =
        MojangCapeService.clear().map { CapeResolver.invalidate() }
}

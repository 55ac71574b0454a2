/*
 * Chooses which cape source applies to a player from the namespace of the cape the player has now.
 * decide runs resolve, which first records in Compose state which mod namespace supplies the local
 * player's cape. It then tests in order: a mod cape kept unless config forces PolyPlus capes, a
 * cached PolyPlus texture, a Mojang cape for that player, then vanilla or keep.
 */
package org.melmevik.polyplus.client.cosmetics

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.unmapped.C_22168528
import org.melmevik.polyplus.client.PolyPlusCosmeticsConfig
import org.melmevik.polyplus.client.utils.ClientPlatform
import java.util.UUID

object CapeResolver {
    /**
     * Compose state, so UI reading it recomposes; only resolve writes it.
     */
    var localOverrideModId: String? by mutableStateOf(null)
        private set
    /**
     * Last id written to localOverrideModId, compared so the state is written only when the id
     * changes.
     */
    private var lastOverrideModId: String? = null

    val localOverrideModName: String?
        get() {
            val id = localOverrideModId ?: return null
            // Falls back to the raw id when no loaded mod has that id.
            return FabricLoader.getInstance().getModContainer(id).map { it.metadata.name }.orElse(id)
        }

    @JvmStatic
    fun keepsModCape(namespace: String?): Boolean =
        isModCape(namespace) && !PolyPlusCosmeticsConfig.forcePolyPlusCapes

    /**
     * Null, "minecraft" and "polyplus" are not mod capes; "examplemod" is.
     */
    private fun isModCape(namespace: String?): Boolean =
        namespace != null && namespace != "minecraft" && namespace != "polyplus"

    private fun isLocal(playerId: UUID): Boolean =
        runCatching { ClientPlatform.localPlayerUuid() }.getOrNull() == playerId

    @JvmStatic
    fun decide(playerId: UUID, currentNamespace: String?): CapeDecision = resolve(playerId, currentNamespace) { decision, _ -> decision }

    private inline fun <T> resolve(
        playerId: UUID,
        currentNamespace: String?,
        result: (CapeDecision, C_22168528?) -> T
    ): T {
        val modCape = isModCape(currentNamespace)
        val localForOverride = isLocal(playerId)
        // Remember which mod currently supplies the local player's cape
        if (localForOverride) {
            // A non-mod namespace clears the override to null.
            val overrideId = if (modCape) currentNamespace else null
            if (lastOverrideModId != overrideId) {
                lastOverrideModId = overrideId
                localOverrideModId = overrideId
            }
        }

        if (modCape && !PolyPlusCosmeticsConfig.forcePolyPlusCapes) {
            return result(CapeDecision.KEEP, null)
        }
        val poly = CosmeticAssetCache.getCapeTexture(playerId)
        if (poly != null) {
            return result(CapeDecision.POLYPLUS, poly)
        }
        // Applies when the service overrides this player, or when the local player has a mod cape
        // and the service is loaded.
        val mojangApplies = MojangCapeService.overridesLocalCape(playerId) ||
                (modCape && localForOverride && MojangCapeService.isLoaded())
        if (mojangApplies) {
            // Hidden gives NONE; a null texture falls through.
            if (MojangCapeService.localCapeHidden()) return result(CapeDecision.NONE, null)
            if (MojangCapeService.localCapeTexture() != null) {
                return result(CapeDecision.MOJANG, null)
            }
        }
        // Example: local player, mod cape, forced config, no PolyPlus or Mojang cape gives
        // VANILLA; other players get KEEP.
        val decision = if (modCape && localForOverride) CapeDecision.VANILLA else CapeDecision.KEEP
        return result(decision, null)
    }

    private const val VANILLA_NAMESPACE = "minecraft"
}

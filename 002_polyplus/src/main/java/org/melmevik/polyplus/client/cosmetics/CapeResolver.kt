/*
 * Chooses the cape a player's skin should show. It weighs a cape set by another mod, a cached
 * PolyPlus cape, the Mojang cape state for the local player, and the vanilla cape from the skin
 * manager. decide reports the choice as a CapeDecision, while capeChange produces the value to
 * apply and withCapeChange rebuilds the PlayerSkin from it; applyCape chains those two. For the
 * local player, decide and capeChange also publish which mod namespace currently supplies its
 * cape.
 */
package org.melmevik.polyplus.client.cosmetics

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.mojang.authlib.GameProfile

import java.util.UUID

import net.fabricmc.loader.api.FabricLoader
import net.minecraft.client.Minecraft
import net.minecraft.core.ClientAsset
import net.minecraft.resources.Identifier
import net.minecraft.world.entity.player.PlayerSkin

import org.melmevik.polyplus.client.PolyPlusCosmeticsConfig
import org.melmevik.polyplus.client.utils.ClientPlatform

object CapeResolver {
    private const val VANILLA_NAMESPACE = "minecraft"

    /**
     * Compose state that UI can observe; lastOverrideModId mirrors it so the state is written only
     * when the local player's mod namespace actually changes.
     */
    var localOverrideModId: String? by mutableStateOf(null)
        private set
    private var lastOverrideModId: String? = null

    /**
     * Uses the raw id when no loaded mod container has that id.
     */
    val localOverrideModName: String?
        get() = localOverrideModId?.let { id ->
            FabricLoader.getInstance().getModContainer(id)
                .map { it.metadata.name }
                .orElse(id)
        }

    @JvmStatic
    fun keepsModCape(namespace: String?): Boolean =
        isModCape(namespace) && !PolyPlusCosmeticsConfig.forcePolyPlusCapes

    /**
     * True for any non-null namespace other than "minecraft" and "polyplus".
     */
    private fun isModCape(namespace: String?): Boolean =
        namespace != null && namespace != VANILLA_NAMESPACE && namespace != "polyplus"

    @JvmStatic
    fun decide(playerId: UUID, currentNamespace: String?): CapeDecision {
        val foreign = isModCape(currentNamespace)
        val local = isLocal(playerId)
        if (local) {
            val modIdNow = if (foreign) currentNamespace else null
            if (lastOverrideModId != modIdNow) {
                lastOverrideModId = modIdNow
                localOverrideModId = modIdNow
            }
        }

        if (foreign && !PolyPlusCosmeticsConfig.forcePolyPlusCapes) return CapeDecision.KEEP

        if (CosmeticAssetCache.getCapeTexture(playerId) != null) return CapeDecision.POLYPLUS

        // The second clause lets a forced override on the local player use loaded Mojang data even
        // when overridesLocalCape is false.
        val mojangKnown = MojangCapeService.overridesLocalCape(playerId) ||
                (foreign && local && MojangCapeService.isLoaded())
        if (mojangKnown) {
            if (MojangCapeService.localCapeHidden()) return CapeDecision.NONE
            if (MojangCapeService.localCapeTexture() != null) return CapeDecision.MOJANG
        }
        return if (foreign && local) CapeDecision.VANILLA else CapeDecision.KEEP
    }

    /**
     * Returns Keep to leave the skin alone, an Identifier or texture to replace the cape, or null
     * to remove it.
     */
    internal fun capeChange(playerId: UUID, profile: GameProfile, original: PlayerSkin): Any? {
        val currentNamespace = capeNamespace(original)
        val foreign = isModCape(currentNamespace)
        val local = isLocal(playerId)
        if (local) {
            val modIdNow = if (foreign) currentNamespace else null
            if (lastOverrideModId != modIdNow) {
                lastOverrideModId = modIdNow
                localOverrideModId = modIdNow
            }
        }

        if (foreign && !PolyPlusCosmeticsConfig.forcePolyPlusCapes) return Keep

        val polyCape = CosmeticAssetCache.getCapeTexture(playerId)
        if (polyCape != null) return polyCape

        val mojangKnown = MojangCapeService.overridesLocalCape(playerId) ||
                (foreign && local && MojangCapeService.isLoaded())
        if (mojangKnown) {
            // Null here removes the cape rather than keeping it.
            if (MojangCapeService.localCapeHidden()) return null
            if (MojangCapeService.localCapeTexture() != null) return MojangCapeService.localCapeTexture() ?: Keep
        }

        return if (foreign && local) vanillaCape(profile) else Keep
    }

    /**
     * Any value other than Keep or an Identifier must be a ClientAsset.Texture or null, or the
     * cast throws.
     */
    internal fun withCapeChange(original: PlayerSkin, change: Any?): PlayerSkin = when (change) {
        Keep -> original
        is Identifier -> withCape(original, change)
        else -> withCapeFrom(original, change as ClientAsset.Texture?)
    }

    @JvmStatic
    fun applyCape(playerId: UUID, profile: GameProfile, original: PlayerSkin): PlayerSkin =
        withCapeChange(original, capeChange(playerId, profile, original))

    private fun vanillaCape(profile: GameProfile): ClientAsset.Texture? =
        vanillaSkin(profile)?.cape()

    /**
     * Any throwable from the lookup yields null, so vanillaCape then returns null and the cape is
     * removed.
     */
    private fun vanillaSkin(profile: GameProfile): PlayerSkin? = try {
        Minecraft.getInstance().skinManager.createLookup(profile, false).get()
    } catch (_: Throwable) {
        null
    }

    private fun capeNamespace(skin: PlayerSkin): String? = skin.cape()?.texturePath()?.namespace

    private fun withCape(original: PlayerSkin, cape: Identifier): PlayerSkin =
        withCapeFrom(original, ClientAsset.ResourceTexture(cape))

    /**
     * Only the cape slot changes; the elytra texture is copied unchanged.
     */
    private fun withCapeFrom(original: PlayerSkin, cape: ClientAsset.Texture?): PlayerSkin =
        PlayerSkin(original.body(), cape, original.elytra(), original.model(), original.secure())

    private fun isLocal(playerId: UUID): Boolean {
        // If the local UUID can't be read, no player counts as local.
        val local = try {
            ClientPlatform.localPlayerUuid()
        } catch (_: Throwable) {
            null
        }
        return local == playerId
    }

    // Marker meaning the skin's current cape is left unchanged.
    private object Keep
}

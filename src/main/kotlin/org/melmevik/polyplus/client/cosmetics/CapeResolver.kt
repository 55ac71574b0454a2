/*
 * Decides which cape provider wins for a player and rebuilds skins to carry that cape and elytra.
 * decide walks CapeOrder's ranking and writes the first usable look into a CapeCache, and build
 * later turns that look into a skin by swapping only the cape and elytra through rebuilt. The
 * local-player queries read the same ranking, but Wynntils overrides it and so do the account's
 * Mojang capes. localPreviewSkin memoizes its last rebuild in the preview fields. generation only
 * ever changes through invalidate.
 */
package org.melmevik.polyplus.client.cosmetics

import com.mojang.authlib.GameProfile
import net.minecraft.class_2960
import net.minecraft.class_310
import net.minecraft.class_8685
import org.melmevik.polyplus.client.PolyPlusCosmeticsConfig
import org.melmevik.polyplus.client.cosmetics.access.PlayerCapeAccess
import org.melmevik.polyplus.client.cosmetics.access.VanillaCapeLookup
import org.melmevik.polyplus.client.cosmetics.capes.CapeCache
import org.melmevik.polyplus.client.cosmetics.capes.CapeLook
import org.melmevik.polyplus.client.cosmetics.capes.CapeOrder
import org.melmevik.polyplus.client.cosmetics.capes.CapeProvider
import org.melmevik.polyplus.client.cosmetics.capes.CapeSources
import org.melmevik.polyplus.client.cosmetics.capes.CapeTarget
import org.melmevik.polyplus.client.lobby.LobbyScene
import org.melmevik.polyplus.client.network.http.responses.BodySlot
import org.melmevik.polyplus.client.utils.ClientPlatform
import org.melmevik.polyplus.compat.capes.WynntilsCapes
import java.util.UUID

/** Resolves which cape provider wins for a player and rebuilds skins to match. */
object CapeResolver {
    /** Incremented on every [invalidate]. */
    @Volatile
    @JvmStatic
    var generation: Int = 0
        private set

    @JvmStatic
    fun invalidate() {
        // The setter is private, so this is the only place the counter moves.
        generation++
    }

    /** Map a skin's cape namespace to the provider that owns it. */
    fun providerOf(namespace: String?): CapeProvider? = when (namespace) {
        // Unknown namespaces also give null, and "capes" and "cape-provider" both count as OTHER.
        null -> null
        "capes", "cape-provider" -> CapeProvider.OTHER
        "minecraftcapes" -> CapeProvider.MINECRAFT_CAPES
        "cosmetica-core" -> CapeProvider.COSMETICA
        "cera" -> CapeProvider.OPTIFINE
        "minecraft" -> CapeProvider.MOJANG
        else -> null
    }

    /**
     * Ask each source in the user's priority order and give the first usable answer to the cache.
     * A vanilla answer only counts when the vanilla cape is actually there. With no answer, the
     * cache gets [CapeLook.Bare] if the provider below is available, otherwise [CapeLook.Below].
     */
    internal fun decide(target: CapeTarget, vanilla: VanillaCapeLookup, cache: CapeCache) {
        // Providers are tried strictly in ranking order, and disabled ones, unregistered ones or
        // unavailable ones are skipped before any lookup.
        for (provider in CapeOrder.resolved()) {
            if (!CapeOrder.isEnabled(provider)) continue
            val source = CapeSources.of(provider) ?: continue
            if (!source.available()) continue
            val look = source.capeFor(target)
            // None means this source has no answer, so the next provider gets a turn.
            if (look == CapeLook.None) continue
            if (look == CapeLook.Vanilla && vanilla.`polyplus$vanillaCape`() == null) continue
            cache.settle(provider, look)
            return
        }
        val below = target.below?.let { CapeSources.of(it) }
        // For example, with no winner and a below provider whose source is available, the cache
        // settles Bare with a null winner.
        cache.settle(null, if (below != null && below.available()) CapeLook.Bare else CapeLook.Below)
    }

    @JvmStatic
    fun hidesPolyPlusCape(player: Any): Boolean {
        // A Wynntils cape hides ours regardless of any cache.
        if (WynntilsCapes.drawsCape(player)) return true
        val cache = (player as? PlayerCapeAccess)?.`polyplus$capeCache`() ?: return false
        // An unresolved cache never hides the cape, and neither does a player without
        // PlayerCapeAccess.
        return cache.resolved && cache.winner != CapeProvider.POLYPLUS
    }

    /**
     * Which provider actually decides our own outfit, as opposed to which one would get there on
     * rank.
     */
    fun localShowing(): CapeProvider? {
        // Any exception from Wynntils is treated as no cape.
        if (runCatching { WynntilsCapes.localCape() }.getOrNull() != null) return CapeProvider.WYNNTILS
        // A failure here leaves rendered null, so no provider can match on it.
        val rendered = runCatching { localWinner() }.getOrNull()
        val target = CapeTarget().apply {
            id = ClientPlatform.localPlayerUuid()
            name = ClientPlatform.localPlayerName()
            local = true
        }
        for (provider in CapeOrder.resolved()) {
            if (!CapeOrder.isEnabled(provider)) continue
            val source = CapeSources.of(provider) ?: continue
            if (!source.available()) continue
            val shows = when (provider) {
                // Needs both an equipped cape and the cape slot being visible for this player.
                CapeProvider.POLYPLUS -> localPolyPlusCape(target.id)

                // The notch cape only counts when the account has one switched on; without the
                // account's cape list, fall back to what is rendered.
                CapeProvider.MOJANG -> localMojangCape() ?: (rendered == provider)

                else -> rendered == provider || runCatching { source.capeFor(target) }
                    .getOrNull().let { it is CapeLook.Texture || it == CapeLook.Drawn }
            }
            // The first provider in ranking order that shows a cape wins.
            if (shows) return provider
        }
        return null
    }

    /** The cape mod that shows our own cape in PolyPlus's place, by name; null when none does (the force toggle names it). */
    val localOverrideModName: String?
        get() = localShowing()?.takeUnless { it == CapeProvider.POLYPLUS || it == CapeProvider.MOJANG }?.displayName

    private fun localPolyPlusCape(playerId: UUID): Boolean {
        if (CosmeticCatalog.localEquipped().cape == null) return false
        return PolyPlusCosmeticsConfig.isVisible(BodySlot.Cape, playerId)
    }

    private fun localMojangCape(): Boolean? {
        // A null result means the cape list is unknown, which lets the MOJANG branch fall back to
        // the rendered winner.
        if (MojangCapeService.isLoaded()) return MojangCapeService.activeCape() != null
        val capes = (MojangCapeService.state as? MojangCapeState.Loaded)?.capes ?: return null
        return capes.any { it.active }
    }

    /**
     * Two separate caches keep preview rebuilds apart from account lookups.
     */
    private val previewSkins = PlayerSkinCache()
    private val accountSkins = PlayerSkinCache()

    // The last preview result, reused while both the base and the worn skin are unchanged.
    private var previewBase: class_8685? = null
    /**
     * Together with previewBase and previewResult, this forms a single-entry memo for
     * localPreviewSkin.
     */
    private var previewWorn: class_8685? = null
    private var previewResult: class_8685? = null

    /**
     * Also false when the local UUID lookup throws, because null never equals a real id.
     */
    internal fun isLocal(playerId: UUID): Boolean =
        runCatching { ClientPlatform.localPlayerUuid() }.getOrNull() == playerId

    // One cape cache per player that has no mixin cache of its own (the lobby's avatars).
    private val avatarSkins = java.util.concurrent.ConcurrentHashMap<UUID, PlayerSkinCache>()

    /** [original] re-caped by [playerId]'s winning provider. */
    @JvmStatic
    fun applyCape(playerId: UUID, profile: GameProfile, original: class_8685): class_8685 =
        avatarSkins.computeIfAbsent(playerId) { PlayerSkinCache() }.cape(playerId, profile, original)

    /** The cape actually chosen for you, which is not the same as the cosmetic you picked. */
    fun localWinner(): CapeProvider? {
        // With no live player, or while the lobby terrain is active, the account skin is resolved
        // instead.
        val player = class_310.method_1551().field_1724
            ?.takeUnless { LobbyScene.terrainActive() }
            ?: run {
                // Lookup failures are swallowed, and the winner already stored in accountSkins is
                // returned as it stands.
                runCatching {
                    accountSkins.cape(
                        ClientPlatform.localPlayerUuid(),
                        LocalAccountSkin.profile(),
                        LocalAccountSkin.skin(),
                    )
                }
                return accountSkins.capes.winner
            }
        // The returned skin is discarded, and the cache's winner is read only after this call.
        player.method_52814()
        return (player as PlayerCapeAccess).`polyplus$capeCache`().winner
    }

    /**
     * What the local player's avatar shows: the account skin carrying the cape and elytra the live
     * player is currently wearing.
     */
    fun localPreviewSkin(base: class_8685): class_8685 {
        // Without a live player, the account profile is re-caped through previewSkins and the memo
        // is bypassed.
        val player = class_310.method_1551().field_1724
            ?: return previewSkins.cape(
                ClientPlatform.localPlayerUuid(),
                LocalAccountSkin.profile(),
                base,
            )
        val worn = player.method_52814()!!
        // When the worn skin carries the same cape and elytra, the base skin is used unchanged.
        if (capeOf(worn) == capeOf(base) && elytraOf(worn) == elytraOf(base)) return base
        previewResult?.let {
            // The memo hits only when both base and worn equal the previous call's, so the same
            // pair twice returns the first rebuilt skin without rebuilding.
            if (previewBase == base && previewWorn == worn) return it
        }
        return rebuilt(base, capeOf(worn), elytraOf(worn)).also {
            previewBase = base
            previewWorn = worn
            previewResult = it
        }
    }

    /** Re-skin one profile with whatever cape its winning provider decided on. */
    internal fun build(original: class_8685, look: CapeLook, vanilla: class_8685?): class_8685 = when (look) {
        is CapeLook.Texture -> {
            val id = look.asset()
            // A texture look uses one asset for both the cape and the elytra.
            rebuilt(original, id, id)
        }

        // With no vanilla skin, both fields end up null.
        CapeLook.Vanilla -> rebuilt(original, vanilla?.let(::capeOf), vanilla?.let(::elytraOf))

        // Every other look clears the cape and the elytra.
        else -> rebuilt(original, null, null)
    }

    /** What Mojang would give this player, fetched the way vanilla caches it. */
    internal fun vanillaSkin(profile: GameProfile): class_8685? =
        runCatching { class_310.method_1551().method_1582().method_52862(profile) }.getOrNull()

    fun capeOf(skin: class_8685): class_2960? = skin.comp_1627()

    fun elytraOf(skin: class_8685): class_2960? = skin.comp_1628()

    internal fun bodyOf(skin: class_8685): Any = skin.comp_1626()

    /**
     * Null when the skin has no cape, which providerOf also maps to null.
     */
    internal fun namespaceOf(skin: class_8685): String? = capeOf(skin)?.method_12836()

    private fun CapeLook.Texture.asset(): class_2960 = id

    /**
     * Every component except the cape and the elytra is copied from original in its position, so
     * only those two slots change.
     */
    fun rebuilt(original: class_8685, cape: class_2960?, elytra: class_2960?): class_8685 =
        class_8685(
            original.comp_1626(),
            original.comp_1911(),
            cape,
            elytra,
            original.comp_1629(),
            original.comp_1630(),
        )
}

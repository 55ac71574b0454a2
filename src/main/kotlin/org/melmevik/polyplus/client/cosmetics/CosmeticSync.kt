package org.melmevik.polyplus.client.cosmetics

import org.melmevik.oneconfig.api.ui.v1.platform.OneConfigComposeScreen
import org.melmevik.polyplus.client.utils.ClientPlatform

/**
 * Keeps the cosmetics shown in step with the backend: what is loaded for whom, and when the assets
 * nobody wears any more are trimmed (a second after the config UI closes, or a while after a
 * wearer left).
 */
object CosmeticSync {
    internal val LOGGER = ModLogger.create("CosmeticSync")

    /** Set when the cached assets should be dropped and loaded again; the next tick does it. */
    @Volatile
    var assetResetPending = false

    /** Whether the config UI (where cosmetics are previewed) was open on the last tick. */
    var configUiWasOpen = false

    val trimTimer = AssetTrimTimer(settleTicks = 20, departureTicks = 200)

    /** Whether the config UI, which previews any cosmetic, is open. */
    fun previewUiOpen(): Boolean = ClientPlatform.currentScreen() is OneConfigComposeScreen

    /** Forgets the ready assets of everything the local player doesn't wear. */
    fun trimAssets() {
        val trimmed = CosmeticAssetCache.trim(CosmeticCatalog.localEquipped().ids().toSet())
        if (trimmed > 0) LOGGER.debug("Trimmed {} unused cosmetic asset(s)", trimmed)
    }
}

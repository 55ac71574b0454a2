package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import org.melmevik.polyplus.client.cosmetics.CosmeticAssetCache
import org.melmevik.polyplus.client.cosmetics.MojangCapeService
import org.melmevik.polyplus.client.cosmetics.outfits.OutfitInfo
import org.melmevik.polyplus.client.cosmetics.outfits.SkinLibrary
import org.melmevik.polyplus.client.cosmetics.outfits.SkinModel
import org.melmevik.polyplus.client.gui.preview.PlayerPreview
import org.melmevik.polyplus.client.gui.preview.PreviewTint
import org.melmevik.polyplus.client.network.http.responses.BodySlot

private const val MAX_USERNAME_LENGTH = 16
private const val MAX_URL_LENGTH = 512

private const val SKIN_FIGURE_FILL = 0.85f

/** Shown when a picked skin file can't be used. */
private const val UNREADABLE_SKIN_FILE = "Couldn't read that file."

const val MAX_LIBRARY_NAME_LENGTH = 64

val SkinModel.label: String get() = when (this) {
    SkinModel.Classic -> "Classic"
    SkinModel.Slim -> "Slim"
}

/**
 * The gallery card's small player render.
 */
@Composable
fun OutfitThumbnail(outfit: OutfitInfo, modifier: Modifier) {
    val installs = CosmeticAssetCache.installs
    val textureVersion = MojangCapeService.textureVersion
    val mojangState = MojangCapeService.state
    val equipped = outfit.equipped
    // Fetch every equipped part that isn't loaded yet.
    LaunchedEffect(equipped) {
        outfit.equipped.forEach { (slot, id) ->
            if (!isOutfitAssetLoaded(slot, id)) {
                CosmeticAssetCache.ensureCosmeticLoaded(id)
            }
        }
    }

    val skins = SkinLibrary.skins
    val skinVersion = SkinLibrary.textureVersion

    val mojangCape = remember(outfit.mojangCapeId, mojangState, textureVersion) { outfitMojangCape(outfit) }
    val skin = remember(outfit.skinId, skins, skinVersion) { outfitSkin(outfit) }
    val source = remember(equipped, installs, mojangCape, skin, outfit.particleColor) {
        outfitPreviewSource(outfit.equipped, mojangCape, skin, tint = PreviewTint(outfit.particleColor))
    }
    // Counted on every recomposition and built into the preview key below, so the card redraws as
    // each part finishes loading.
    val loaded = outfit.equipped.count { (slot, id) -> isOutfitAssetLoaded(slot, id) }
    PlayerPreview(
        modifier,
        source,
        false,
        false,
        0.42f,
        0.52f,
        202.9f,
        "outfit-${outfit.id}-${outfit.updatedAt}-$loaded-${mojangCape != null}-${skin?.texture}-${outfit.particleColor}",
        BodySlot.Aura in outfit.equipped || outfit.equipped[BodySlot.Cape]?.let { CosmeticAssetCache.isCapeAnimated(it) } == true,
    )
}

/** Whether the asset for this slot and id has arrived in the cache. */
private fun isOutfitAssetLoaded(slot: BodySlot, id: Int) = when (slot) {
    BodySlot.Cape -> CosmeticAssetCache.isCapeLoaded(id)
    // A pet counts as loaded once either its attached cosmetic or its pet definition is cached.
    BodySlot.Pet -> CosmeticAssetCache.getAttachedCosmetic(id) != null || CosmeticAssetCache.getPetDefinition(id) != null
    else -> CosmeticAssetCache.getAttachedCosmetic(id) != null
}

/**
 * The player preview for a selected outfit, or null when there is none.
 */
@Composable
fun rememberOutfitPreview(outfit: OutfitInfo?): SelectionPreview? {
    val installs = CosmeticAssetCache.installs
    val textureVersion = MojangCapeService.textureVersion
    val mojangState = MojangCapeService.state
    val skins = SkinLibrary.skins
    val skinVersion = SkinLibrary.textureVersion
    val equipped = outfit?.equipped
    LaunchedEffect(equipped) {
        (outfit?.equipped ?: emptyMap()).forEach { (slot, id) ->
            if (!isOutfitAssetLoaded(slot, id)) {
                CosmeticAssetCache.ensureCosmeticLoaded(id)
            }
        }
    }

    // Keyed on the whole outfit and every cache version it reads, so a change in any of them
    // rebuilds the source.
    val source = remember(outfit, installs, textureVersion, mojangState, skins, skinVersion) {
        outfit?.let { outfitPreviewSource(it.equipped, outfitMojangCape(it), outfitSkin(it), tint = PreviewTint(it.particleColor)) }
    }
    // The outfit is checked again so it is non-null below.
    if (outfit == null || source == null) return null
    return SelectionPreview(source, BodySlot.Hat in outfit.equipped)
}

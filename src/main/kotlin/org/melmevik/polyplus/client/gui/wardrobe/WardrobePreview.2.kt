package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import org.melmevik.polyplus.client.cosmetics.CosmeticAssetCache
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalog
import org.melmevik.polyplus.client.cosmetics.CosmeticService
import org.melmevik.polyplus.client.cosmetics.MojangCape
import org.melmevik.polyplus.client.cosmetics.MojangCapeService
import org.melmevik.polyplus.client.network.http.responses.BodySlot
import org.melmevik.polyplus.client.utils.ClientPlatform

@Composable
internal fun rememberSelectionPreview(
    owned: CosmeticUiItem?,
    variantId: Int?,
    mojang: MojangCape?,
    previewRequest: Int = 0,
): SelectionPreview? {
    val slot = owned?.type?.defaultSlot()
    val key = owned?.let { it.type to it.groupId }
    val equippedNow = owned?.equipped == true

    // Keyed on type and group, so selecting a different item starts from that item's own equipped
    // state.
    val wasEquipped = remember(key) { mutableStateOf(equippedNow) }
    // previewRequest is also a key, so a new preview request clears the dropped variant and lets
    // that variant preview again.
    val droppedVariant = remember(key, previewRequest) { mutableStateOf<Int?>(null) }

    // When this item flips from equipped to unequipped, remember the variant that was
    // dropped; forget it again once the item is equipped.
    LaunchedEffect(key, equippedNow) {
        if (wasEquipped.value && !equippedNow) {
            droppedVariant.value = variantId
        } else {
            droppedVariant.value = if (!equippedNow) droppedVariant.value else null
        }
        wasEquipped.value = equippedNow
    }

    // If we just unequipped this selection locally, preview can't include it.
    val unequippedHere = (wasEquipped.value && !equippedNow) || (droppedVariant.value != null && droppedVariant.value == variantId)
    // Selecting the variant that is already equipped previews nothing beyond the current look.
    val previewsOwned = owned != null && slot != null && variantId != null && !unequippedHere &&
        (if (owned.equipped) owned.equippedVariantId != variantId else true)

    // Asset and cape texture versions, used as remember keys below.
    val installs = CosmeticAssetCache.installs
    val textureVersion = org.melmevik.polyplus.client.cosmetics.MojangCapeService.textureVersion
    val mojangState = org.melmevik.polyplus.client.cosmetics.MojangCapeService.state

    // A variant with no piece list previews as the single id variantId; a null variantId gives no
    // pieces.
    val pieceIds = owned?.variant(variantId)?.pieces ?: listOfNotNull(variantId)
    val previewPieceIds = pieceIds
    // associateBy keeps the last piece for a slot when two pieces share one.
    val previewPieces = remember(previewPieceIds, slot) {
        mutableStateOf(
            if (slot == null) emptyMap() else previewPieceIds.associateBy { id ->
                // Use each piece's preferred slot, falling back to the item's
                // default slot when it is unknown.
                CosmeticCatalog.getCosmeticDefinition(id)?.preferredSlot() ?: slot
            }
        )
    }
    LaunchedEffect(previewPieceIds, previewsOwned) {
        if (!previewsOwned || slot == null) return@LaunchedEffect
        val targets = previewPieceIds.associate { id ->
            val def = CosmeticCatalog.getCosmeticDefinition(id)
            (def?.let { CosmeticService.equipTarget(it, ClientPlatform.runOnMainSync { ClientPlatform.localSkinSlim() }).getOrNull() } ?: run {
                // The skin lookup blocks this coroutine until it has run on the main thread.
                val skinSlim = ClientPlatform.runOnMainSync { ClientPlatform.localSkinSlim() }
                slot to CosmeticCatalog.resolveVariantForSkin(id, skinSlim)
            })
        }
        previewPieces.value = targets

        targets.forEach { (targetSlot, cosmeticId) ->
            val over = targetSlot == BodySlot.Cape
            if (!isPreviewAssetLoaded(cosmeticId, over, targetSlot == BodySlot.Pet)) {
                CosmeticAssetCache.ensureCosmeticLoaded(cosmeticId)
            }
        }
    }

    val equipped = CosmeticCatalog.localEquipped().equipped
    val previewGroupIds = owned?.memberIds
    val currentPieces = previewPieces.value
    val mojangId = mojang?.id

    val effective = remember(equipped, previewGroupIds, currentPieces, previewsOwned, mojangId) {
        val working = equipped.toMutableMap()

        // Overlay the previewed pieces on the locally equipped look.
        if (previewsOwned && currentPieces.isNotEmpty()) {
            // Remove the group's members first so none of them stay equipped
            // next to the previewed pieces.
            owned?.memberIds?.let { members ->
                working.values.removeAll { it in members }
            }
            working.putAll(currentPieces)
        }

        // A selected Mojang cape replaces any cosmetic cape.
        if (mojang != null) {
            // This runs after the overlay, so a previewed cosmetic cape is removed as well.
            working.remove(BodySlot.Cape)
        }
        working
    }
    val mojangTextureHash = mojang?.textureHash
    val mojangTex = remember(mojangTextureHash, textureVersion) { mojang?.let { MojangCapeService.texture(it) } }
    val localMojangTex = remember(mojangState, textureVersion) { MojangCapeService.localCapeTexture() }
    // installs is a key so the preview rebuilds once missing assets finish loading; with no
    // selected cape texture, the local player's cape is used.
    val source = remember(effective, installs, mojangTex, localMojangTex) { outfitPreviewSource(effective, mojangTex ?: localMojangTex) }

    // Returning only after every remember call keeps their state through compositions that preview
    // nothing.
    if (!previewsOwned && mojang == null) return null
    return SelectionPreview(source, effective.containsKey(BodySlot.Hat))
}

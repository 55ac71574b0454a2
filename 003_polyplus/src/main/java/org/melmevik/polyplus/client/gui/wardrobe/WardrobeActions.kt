/*
 * Thin private wrappers that pass a skin's or outfit's id to SkinLibrary or OutfitLibrary and hand
 * back the library's Result unchanged.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import org.melmevik.polyplus.client.cosmetics.outfits.OutfitInfo
import org.melmevik.polyplus.client.cosmetics.outfits.OutfitLibrary
import org.melmevik.polyplus.client.cosmetics.outfits.PlayerSkinInfo
import org.melmevik.polyplus.client.cosmetics.outfits.SkinLibrary
import org.melmevik.polyplus.client.cosmetics.outfits.SkinModel

private suspend fun wearSkin(skin: PlayerSkinInfo): Result<Unit> = SkinLibrary.wear(skin.id)

/**
 * The result carries the PlayerSkinInfo returned by SkinLibrary.setModel, not the skin passed in.
 */
private suspend fun switchSkinModel(skin: PlayerSkinInfo, model: SkinModel): Result<PlayerSkinInfo> =
    SkinLibrary.setModel(skin.id, model)

private suspend fun wearOutfit(outfit: OutfitInfo): Result<OutfitInfo> = OutfitLibrary.apply(outfit.id)

/**
 * Takes no id: OutfitLibrary builds the new outfit from whatever is currently worn.
 */
private suspend fun createOutfitFromCurrent(): Result<OutfitInfo> = OutfitLibrary.createFromCurrent()

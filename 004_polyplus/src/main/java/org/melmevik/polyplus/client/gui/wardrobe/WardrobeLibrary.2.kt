package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.roundToInt
import net.minecraft.class_2960
import org.melmevik.polyplus.client.cosmetics.CosmeticAssetCache
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalog
import org.melmevik.polyplus.client.cosmetics.CosmeticEquipment
import org.melmevik.polyplus.client.cosmetics.MojangCapeService
import org.melmevik.polyplus.client.cosmetics.MojangCapeState
import org.melmevik.polyplus.client.cosmetics.PetDefinition
import org.melmevik.polyplus.client.cosmetics.outfits.OutfitInfo
import org.melmevik.polyplus.client.cosmetics.outfits.PlayerSkinInfo
import org.melmevik.polyplus.client.cosmetics.outfits.SkinLibrary
import org.melmevik.polyplus.client.cosmetics.outfits.SkinModel
import org.melmevik.polyplus.client.gui.preview.PlayerPreviewSource
import org.melmevik.polyplus.client.gui.preview.PreviewSkin
import org.melmevik.polyplus.client.gui.preview.PreviewTint
import org.melmevik.polyplus.client.network.http.responses.BodySlot

@Composable
fun rememberSkinPreview(skin: PlayerSkinInfo?): SelectionPreview? {
    // Keys the outfit source on the asset-bundle and cape versions, and the skin preview on
    // the skin texture version, so both rebuild once their textures have loaded.
    val installs = CosmeticAssetCache.installs
    val textureVersion = MojangCapeService.textureVersion
    val mojangState = MojangCapeService.state
    val skinVersion = SkinLibrary.textureVersion
    val outfitEquipped = CosmeticCatalog.localEquipped().equipped
    val previewedSkin = remember(skin, skinVersion) { skin?.let { previewSkin(it) } }
    val source = remember(outfitEquipped, installs, textureVersion, mojangState, previewedSkin) {
        // This fallback cape is dropped when the outfit equips its own cape.
        outfitPreviewSource(outfitEquipped, MojangCapeService.localCapeTexture(), skin = previewedSkin)
    }
    return if (skin == null) null else SelectionPreview(source, BodySlot.Hat in outfitEquipped)
}

private fun outfitMojangCape(outfit: OutfitInfo): class_2960? {
    val id = outfit.mojangCapeId ?: return null
    val state = MojangCapeService.state
    // While capes are loading or unavailable, the outfit has no Mojang cape texture.
    if (state !is MojangCapeState.Loaded) return null
    // An id that isn't among the loaded capes also yields null.
    return state.capes?.firstOrNull { it.id == id }?.let(MojangCapeService::texture)
}

/** The [PlayerSkinInfo] a saved outfit used, mapped to a previewable texture, if it's still
 * in the library. */
private fun outfitSkin(outfit: OutfitInfo): PreviewSkin? {
    val id = outfit.skinId ?: return null
    val info = SkinLibrary.skins.firstOrNull { it.id == id } ?: return null
    return previewSkin(info)
}

/** Resolve a library entry's texture along with its model, or null if there's no texture. */
private fun previewSkin(skin: PlayerSkinInfo): PreviewSkin? {
    val texture = SkinLibrary.texture(skin.hash, skin.url) ?: return null
    return PreviewSkin(texture, skin.model == SkinModel.Slim)
}

/**
 * Build the [PlayerPreviewSource] to render a saved [equipped] map: attached cosmetics go on a
 * fresh [CosmeticEquipment], a pet without attachment data is carried separately, and the
 * [mojangCape] fallback is only used when no cape is equipped.
 */
fun outfitPreviewSource(
    equipped: Map<BodySlot, Int>,
    mojangCape: class_2960?,
    skin: PreviewSkin? = null,
    tint: PreviewTint? = null,
): PlayerPreviewSource {
    val equipment = CosmeticEquipment()
    var pet: PetDefinition? = null
    for ((slot, textureId) in equipped) {
        // The cape id is passed through as is below, not equipped.
        if (slot == BodySlot.Cape) continue
        val attached = CosmeticAssetCache.getAttachedCosmetic(textureId)
        // An attached cosmetic takes precedence. A pet definition is looked up only when the Pet
        // slot has no attached cosmetic.
        if (attached != null) equipment.equip(attached)
        else if (slot == BodySlot.Pet) pet = CosmeticAssetCache.getPetDefinition(textureId)
    }
    val cape = equipped[BodySlot.Cape]
    return PlayerPreviewSource.Override(
        equipment, pet,
        cape,
        if (cape == null) mojangCape else null,
        skin,
        tint,
    )
}

/**
 * Draws the front of [skin] (head, body, arms and legs) from its [SkinLibrary] bitmap, or
 * just an empty [Box] with [modifier] while the bitmap isn't available.
 */
@Composable
fun SkinThumbnail(skin: PlayerSkinInfo, modifier: Modifier) {
    val bitmapVersion = SkinLibrary.bitmapVersion
    // Keyed on the bitmap version, so the thumbnail is built again once the bitmap arrives.
    val bitmap = remember(skin.hash, bitmapVersion) { SkinLibrary.bitmap(skin) }
    val slim = skin.model == SkinModel.Slim
    if (bitmap == null) {
        Box(modifier)
    } else Canvas(modifier) { drawSkinFront(bitmap, slim) }
}

/**
 * Composite the player's front from the skin atlas, centred in the draw area at a whole-pixel
 * scale, with the second layers over the base parts. Legacy 64x32 skins have no left-limb
 * cells and no second layers apart from the hat.
 */
private fun DrawScope.drawSkinFront(skin: ImageBitmap, slim: Boolean) {
    // Any atlas 32 or fewer pixels tall is treated as the 64x32 layout.
    val legacy = skin.height <= 32
    val unitX = size.width / 16f
    // Fits the 16x32-cell figure into both dimensions with a 15% margin. For a 64x128 area, min(4,
    // 4) * 0.85 = 3.4, so each cell becomes 3 pixels.
    val unitY = min(unitX, size.height / 32f) * 0.85f
    // Flooring keeps every cell the same whole-pixel size. The minimum of 1 still draws something
    // in areas too small for the figure.
    val unit = floor(unitY).toInt().coerceAtLeast(1) // whole pixels
    // With the 64x128 example, the 48x96 figure gets an origin of (8, 16).
    val originX = ((size.width - 16 * unit) / 2f).roundToInt()
    val originY = ((size.height - 32 * unit) / 2f).roundToInt()
    val arm = if (slim) 3 else 4

    // Draws the atlas cell (u, v, w, h) at cell position (x, y), optionally flipped horizontally.
    fun part(u: Int, v: Int, w: Int, h: Int, x: Int, y: Int, mirror: Boolean = false) {
        val dstOffset = IntOffset(originX + x * unit, originY + y * unit)
        val dstSize = IntSize(w * unit, h * unit)
        if (mirror) {
            // Flipping around the centre of the destination rectangle mirrors the cell where it
            // stands, without moving it.
            val pivot = Offset(dstOffset.x + dstSize.width / 2f, dstOffset.y + dstSize.height / 2f)
            scale(-1f, 1f, pivot) {
                // No filtering, so the scaled skin pixels keep hard edges.
                drawImage(skin, IntOffset(u, v), IntSize(w, h), dstOffset, dstSize, filterQuality = FilterQuality.None)
            }
        } else {
            drawImage(skin, IntOffset(u, v), IntSize(w, h), dstOffset, dstSize, filterQuality = FilterQuality.None)
        }
    }

    part(8, 8, 8, 8, 4, 0) // head
    part(20, 20, 8, 12, 4, 8) // body
    // Right limb, then the left one; the legacy layout has no left-limb cells, so it mirrors
    // the right one in its place.
    part(44, 20, arm, 12, 4 - arm, 8) // front right arm
    if (legacy) part(44, 20, arm, 12, 12, 8, mirror = true)
    else part(36, 52, arm, 12, 12, 8)
    part(4, 20, 4, 12, 4, 20) // front right leg
    if (legacy) part(4, 20, 4, 12, 8, 20, mirror = true)
    else part(20, 52, 4, 12, 8, 20)
    if (!legacy) {
        // Second layers, only present on modern skins.
        part(20, 36, 8, 12, 4, 8) // body overlay
        part(44, 36, arm, 12, 4 - arm, 8) // right arm overlay
        part(52, 52, arm, 12, 12, 8)
        part(4, 36, 4, 12, 4, 20) // right leg overlay
        part(4, 52, 4, 12, 8, 20)
    }
    // Head overlay last, so the hat sits on top of everything.
    part(40, 8, 8, 8, 4, 0) // head overlay
}

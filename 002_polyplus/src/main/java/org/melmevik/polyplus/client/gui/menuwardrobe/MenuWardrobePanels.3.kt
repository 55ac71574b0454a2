package org.melmevik.polyplus.client.gui.menuwardrobe

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalog
import org.melmevik.polyplus.client.cosmetics.CosmeticEquipment
import org.melmevik.polyplus.client.cosmetics.FeaturedBundle
import org.melmevik.polyplus.client.cosmetics.MojangCape
import org.melmevik.polyplus.client.cosmetics.MojangCapeService
import org.melmevik.polyplus.client.gui.ThemedIcon
import org.melmevik.polyplus.client.gui.preview.PlayerPreview
import org.melmevik.polyplus.client.gui.preview.PlayerPreviewSource
import org.melmevik.polyplus.client.gui.rememberRemoteImage
import org.melmevik.polyplus.client.gui.wardrobe.CosmeticUiItem
import org.melmevik.polyplus.client.network.http.responses.CosmeticType

@Composable
fun ItemArt(item: CosmeticUiItem, variantId: Int?, modifier: Modifier, alignment: Alignment = Alignment.Center) {
    // Falls back to the first variant's id when artId gives none; coverUrl stays null if there is
    // no id or no definition.
    val coverUrl = (item.artId(variantId) ?: item.variants.firstOrNull()?.id)?.let { CosmeticCatalog.getDefinition(it)?.coverUrl }
    val cover = rememberRemoteImage(coverUrl)
    Box(modifier, Alignment.Center) {
        if (cover != null) {
            // Drawn nearest-neighbour, never interpolated.
            Image(cover, null, Modifier.fillMaxSize(), alignment, ContentScale.Crop, 0f, null, FilterQuality.None)
        } else {
            // Placeholder whenever no cover image is available.
            ThemedIcon("assets/polyplus/ico/stars.svg", OneConfigTheme.current.textColorSecondary, 18.dp)
        }
    }
}

/** A Mojang cape, shown on the preview body. */
@Composable
fun MojangCapeArt(cape: MojangCape, modifier: Modifier) {
    val version = MojangCapeService.textureVersion
    // Keyed on the texture version as well as the hash, so the texture is fetched again whenever
    // MojangCapeService.textureVersion changes, even for the same cape.
    val texture = remember(cape.textureHash, version) { MojangCapeService.texture(cape) }
    val source = remember(texture) {
        texture?.let {
            PlayerPreviewSource.Override(
                equipment = CosmeticEquipment(),
                capeTextureOverride = it,
                bodySkin = bareSkin()
            )
        }
    }
    // Without a texture this draws an empty Box with the same modifier, so the slot keeps its
    // size.
    if (source == null) { Box(modifier); return }
    PlayerPreview(
        modifier = modifier,
        source = source,
        animated = false,
        showHeldItem = false,
        zoom = 0.68f,
        posY = 22.9f,
        posKey = cape.textureHash,
        capeOnly = true,
    )
}

/** The Marketplace bundle offer for a panel: the featured bundle's items when there is one,
 *  otherwise up to two unowned, non-emote items. */
private fun bundleOffer(items: List<CosmeticUiItem>, live: FeaturedBundle?): BundleOffer {
    val unowned = items.filter { !it.owned && it.type != CosmeticType.Emote }
    return if (live != null) {
        // A live bundle includes its emotes, unlike the fallback list, which excludes emotes.
        BundleOffer("Bundle", live.info.name, live.info.description, live.info,
            bundleOfferWithin(items, live.cosmetics + live.emotes))
    } else {
        // At most two items; an empty list when everything non-emote is already owned.
        BundleOffer("Marketplace", "Not in your collection yet", null, null, unowned.take(2))
    }
}

package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import org.melmevik.polyplus.client.cosmetics.CosmeticAssetCache
import org.melmevik.polyplus.client.cosmetics.CosmeticEquipment
import org.melmevik.polyplus.client.gui.preview.PlayerPreviewSource
import org.melmevik.polyplus.client.gui.preview.PreviewEmote
import org.melmevik.polyplus.client.gui.preview.PreviewEmotes
import org.melmevik.polyplus.client.network.http.responses.CosmeticType

/**
 * The player wearing cosmetic [id] alone (a cape as the cape, a pet beside them, an emote played),
 * and a tick that grows each time a cosmetic's asset arrives, so thumbnails keyed on it redraw;
 * the asset is asked for while it isn't cached.
 */
@Composable
fun rememberCosmeticPreviewSource(id: Int, type: CosmeticType): Pair<PlayerPreviewSource, Int> {
    val tick = CosmeticAssetCache.installs
    val loaded = isPreviewAssetLoaded(id, type == CosmeticType.Cape, type == CosmeticType.Pet)
    LaunchedEffect(id, loaded) {
        if (!loaded) CosmeticAssetCache.ensureCosmeticLoaded(id)
    }
    val source = remember(id, type, loaded, tick) {
        when (type) {
            CosmeticType.Cape -> PlayerPreviewSource.Override(CosmeticEquipment(), cape = id)
            CosmeticType.Pet -> PlayerPreviewSource.Override(CosmeticEquipment(), pet = CosmeticAssetCache.getPetDefinition(id))
            CosmeticType.Emote -> PlayerPreviewSource.Override(CosmeticEquipment(), emote = PreviewEmote(id, PreviewEmotes.nextPlay()))
            else -> PlayerPreviewSource.Override(CosmeticEquipment().apply { CosmeticAssetCache.getAttachedCosmetic(id)?.let { equip(it) } })
        }
    }
    return source to tick
}

/*
 * Builds the emote preview from the emote's cosmetic preview source; only an override source gets
 * the emote attached, with a play value from PreviewEmotes.nextPlay().
 */
package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.melmevik.polyplus.client.gui.preview.PlayerPreviewSource
import org.melmevik.polyplus.client.gui.preview.PreviewEmote
import org.melmevik.polyplus.client.gui.preview.PreviewEmotes
import org.melmevik.polyplus.client.network.http.responses.CosmeticType

/** The player playing emote [variantId] (played again on each new [previewRequest]); null with no emote. */
@Composable
fun rememberEmotePreview(variantId: Int?, previewRequest: Int): SelectionPreview? {
    if (variantId == null) return null
    val (source, _) = rememberCosmeticPreviewSource(variantId, CosmeticType.Emote)
    // A new previewRequest reruns this block and takes a fresh play value.
    return remember(source, previewRequest) {
        // Any other source passes through with no emote attached.
        val played = (source as? PlayerPreviewSource.Override)?.copy(emote = PreviewEmote(variantId, PreviewEmotes.nextPlay())) ?: source
        SelectionPreview(played, hasHeadCosmetic = false)
    }
}

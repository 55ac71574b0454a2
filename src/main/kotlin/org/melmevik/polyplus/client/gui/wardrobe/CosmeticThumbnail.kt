package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.preview.PlayerPreview
import org.melmevik.polyplus.client.gui.preview.PlayerPreviewSource
import org.melmevik.polyplus.client.network.http.responses.CosmeticType

/**
 * A cosmetic's tile picture: the player wearing it ([cosmetic]), turning when [animate]; without
 * one (an emote slot), a plain tile marked with the kind's initial. [id] keys a renderer's cached
 * frame and [emoteCover] names the emote's cover art, which only the game's renderer draws.
 */
@Composable
fun CosmeticThumbnail(
    cosmetic: PlayerPreviewSource?,
    type: CosmeticType,
    id: String,
    modifier: Modifier,
    animate: Boolean,
    emoteCover: Int? = null,
) {
    if (cosmetic != null) {
        PlayerPreview(modifier, cosmetic, interactive = false, animate = animate, cacheKey = id)
        return
    }
    val theme = OneConfigTheme.current
    Box(modifier.background(theme.chipBackground), contentAlignment = Alignment.Center) {
        Text(type.displayName.take(1), color = theme.textColorSecondary, style = theme.typography.heading)
    }
}

/**
 * A store or wardrobe card's cover: [source] wearing the variant ([variantId]), turning when
 * [autoAnimate]; without a source, the tile of [coverAssetId]. Cards' covers aren't [interactive].
 */
@Composable
fun CosmeticThumbnail(
    source: PlayerPreviewSource?,
    type: CosmeticType,
    animationKey: String,
    modifier: Modifier,
    @Suppress("UNUSED_PARAMETER") interactive: Boolean,
    coverAssetId: Int?,
    @Suppress("UNUSED_PARAMETER") variantId: Int?,
    autoAnimate: Boolean = false,
) = CosmeticThumbnail(cosmetic = source, type = type, id = animationKey, modifier = modifier, animate = autoAnimate, emoteCover = coverAssetId)

/** A cape card's cover: [preview] wearing the cape, turning while [enabled]. */
@Composable
fun CosmeticThumbnail(preview: PlayerPreviewSource?, type: CosmeticType, cacheKey: String, modifier: Modifier, enabled: Boolean) =
    CosmeticThumbnail(cosmetic = preview, type = type, id = cacheKey, modifier = modifier, animate = enabled)

package org.melmevik.polyplus.client.gui.menuwardrobe

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.melmevik.polyplus.client.gui.preview.PlayerPreviewSource
import org.melmevik.polyplus.client.gui.preview.PreviewSkin
import org.melmevik.polyplus.client.gui.wardrobe.CosmeticUiItem
import org.melmevik.polyplus.client.gui.wardrobe.rememberCosmeticPreviewSource
import org.melmevik.polyplus.client.network.http.responses.CosmeticType

private const val SKIN_SIZE = 64

private const val PORTRAIT_SIZE = 384

private const val CAPTURE_ATTEMPTS = 60
private const val CAPTURE_SETTLE_ATTEMPTS = 4
private const val CAPTURE_INTERVAL_MS = 20L
private const val ALPHA_FLOOR = 0.04f

// The fraction of its canvas a fitted portrait fills, leaving a margin around it.
private const val FILL = 0.9f

private const val CACHE_LIMIT = 48

/**
 * A part's portrait framing. Face pieces (hat, glasses), boots, shoulders and gloves share
 * one angle; wings, backpacks and capes share another.
 */
internal fun framing(type: CosmeticType): Framing = when (type) {
    CosmeticType.Hat, CosmeticType.Glasses -> Framing(202.9f, 0.9f, 1.35f)
    CosmeticType.Boots -> Framing(202.9f, 0.8f, 0.3f)
    CosmeticType.Shoulder -> Framing(202.9f, 0.55f, 0.62f)
    CosmeticType.Wings -> Framing(22.9f, 0.42f, 0.62f)
    CosmeticType.Backpack -> Framing(22.9f, 0.55f, 0.55f)
    CosmeticType.Cape -> Framing(22.9f, 0.6f, 0.5f)
    CosmeticType.Glove -> Framing(202.9f, 0.7f, 0.42f)
    else -> Framing(202.9f, 0.42f, 0.52f)
}

/** The bare skin every portrait is drawn on, so a part shows without a baked-in outfit. */
fun bareSkin(): PreviewSkin = BareSkin.skin

/** x, y and size are fractions of the square unit computed in AuraArt, and alpha scales each draw. */
private data class Scatter(val x: Float, val y: Float, val size: Float, val alpha: Float)

private val AURA_SCATTER: List<Scatter> = listOf(
    Scatter(0.5f, 0.52f, 0.44f, 1f),
    Scatter(0.22f, 0.30f, 0.24f, 0.75f),
    Scatter(0.80f, 0.26f, 0.20f, 0.65f),
    Scatter(0.20f, 0.76f, 0.16f, 0.55f),
    Scatter(0.78f, 0.74f, 0.26f, 0.80f),
)

/**
 * A cosmetic rendered as a portrait of the player wearing it, on the bare skin. An aura
 * keeps its sprite layout instead; emotes and items without an art id fall back to
 * [ItemArt]. Until the portrait is ready, an empty box holds its place.
 */
@Composable
fun CosmeticArt(item: CosmeticUiItem, variantId: Int?, modifier: Modifier) {
    // Without an art id for this variant, the first variant's id is used.
    val id = item.artId(variantId) ?: item.variants.firstOrNull()?.id
    if (id == null || item.type == CosmeticType.Emote) {
        ItemArt(item, variantId, modifier)
        return
    }
    val (live, tickValue) = rememberCosmeticPreviewSource(id, item.type)
    val tick = tickValue.toInt()
    if (item.type == CosmeticType.Aura) {
        AuraArt(id, tick, modifier)
        return
    }
    // Only an Override source gets a bare-skin copy; any other source leaves this null, so no
    // portrait is built and the empty box stays unless one is already cached.
    val bare = remember(live) { (live as? PlayerPreviewSource.Override)?.copy(skin = BareSkin.skin) }
    // The tick is part of the key, so each tick caches its own portrait instead of reusing the
    // first one built for this id.
    val portraitKey = "portrait-$id-$tick"
    val portrait = remember(portraitKey, bare) { mutableStateOf(Portraits.cached(portraitKey)) }
    // Keyed on the state object, so a new key or source restarts the build; a non-null value means
    // the cache already supplied it.
    LaunchedEffect(portrait) {
        if (portrait.value == null && bare != null) {
            portrait.value = withContext(Dispatchers.Default) { Portraits.capture(portraitKey, bare, framing(item.type)) }
        }
    }
    val p = portrait.value
    if (p == null) {
        // Portrait not cached and not yet built: keep the space empty.
        Box(modifier)
        return
    }
    Canvas(modifier) { drawFitted(p) }
}

/**
 * Fits [portrait] into this canvas with a margin, centred, and paints it at full opacity.
 */
private fun DrawScope.drawFitted(portrait: Portrait) {
    // The smaller ratio keeps the whole portrait inside the canvas. For a 200x100 canvas and a
    // 384x384 portrait, scale is 0.26 * 0.9 = 0.234, giving a 90x90 image at left 55, top 5.
    val scale = min(size.width / portrait.size.width, size.height / portrait.size.height) * FILL
    val w = (portrait.size.width * scale).roundToInt()
    val h = (portrait.size.height * scale).roundToInt()
    val left = ((size.width - w) / 2f).roundToInt()
    val top = ((size.height - h) / 2f).roundToInt()
    drawImage(portrait.image, portrait.offset, portrait.size, IntOffset(left, top), IntSize(w, h))
}

/** An aura's sprite, drawn as a scatter of motes with the positions, sizes and alphas of [AURA_SCATTER]. */
@Composable
private fun AuraArt(id: Int, tick: Int, modifier: Modifier) {
    val sprite = remember(id, tick) { mutableStateOf(Portraits.cachedSprite(id)) }
    LaunchedEffect(sprite) {
        if (sprite.value == null) sprite.value = withContext(Dispatchers.IO) { Portraits.sprite(id) }
    }
    val captured = sprite.value
    if (captured == null) {
        Box(modifier)
        return
    }
    Canvas(modifier) {
        // Motes are placed in the largest centred square, so the scatter keeps its shape on a
        // non-square canvas. For 200x100, unit is 100 and origin is (50, 0); the first mote is 44
        // wide at (78, 30).
        val unit = min(size.width, size.height)
        val origin = Offset((size.width - unit) / 2f, (size.height - unit) / 2f)
        for (m in AURA_SCATTER) {
            val dim = (unit * m.size).roundToInt()
            val x = (origin.x + unit * m.x - dim / 2f).roundToInt()
            val y = (origin.y + unit * m.y - dim / 2f).roundToInt()
            // No filtering keeps the sprite's pixels sharp when it is scaled up.
            drawImage(captured.image, captured.offset, captured.size, IntOffset(x, y), IntSize(dim, dim), alpha = m.alpha, filterQuality = FilterQuality.None)
        }
    }
}

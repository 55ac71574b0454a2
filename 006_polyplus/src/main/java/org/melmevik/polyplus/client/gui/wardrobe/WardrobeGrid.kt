package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.oneconfig.api.ui.v1.components.CardSelectionStyle
import org.melmevik.oneconfig.api.ui.v1.components.ControlIndication
import org.melmevik.oneconfig.api.ui.v1.components.ScrollContainer
import org.melmevik.oneconfig.api.ui.v1.components.SelectionRingTone
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.cosmetics.MojangCape
import org.melmevik.polyplus.client.cosmetics.outfits.OutfitInfo
import org.melmevik.polyplus.client.cosmetics.outfits.PlayerSkinInfo
import org.melmevik.polyplus.client.network.http.responses.BundleInfo
import org.melmevik.polyplus.client.network.http.responses.CosmeticStoreInfo

private val CardActionLabel = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Medium)
private val CardStripHeight = 36.dp
private val CardOutline = CardSelectionStyle(strokeWidth = 1.dp, outlineAlpha = 0f, selectionRingTone = SelectionRingTone.Text)
/**
 * Both indications set hoverAlphaShift to zero; only OutlineOnHover also turns on the outline.
 */
private val OutlineOnHover = ControlIndication(hoverAlphaShift = 0f, outline = true)
private val NoHoverFill = ControlIndication(hoverAlphaShift = 0f)
private val CARD_SUCCESS = Color(0xFF239A60)
private val CARD_NEUTRAL_CHIP = Color(0xFFD9D9D9)
private val CARD_SALE_TEXT = Color(0xFF101114)

/**
 * columns defaults to 4. onConsent defaults to a no-op lambda rather than null, and callers may
 * still pass null explicitly.
 */
@Composable
fun WardrobeGrid(
    entries: List<WardrobeEntry>,
    state: LazyGridState,
    ownedIds: Set<Int>,
    cartKeys: Set<String>,
    selection: WardrobeSelection?,
    variantPicks: Map<Int, Int>,
    storeVariantPicks: Map<Int, Int>,
    mojangBusy: Boolean,
    modifier: Modifier,
    coverFor: (CosmeticUiItem) -> Int,
    onOwned: (CosmeticUiItem) -> Unit,
    onClickOwned: (CosmeticUiItem) -> Unit,
    onPreviewOwned: (CosmeticUiItem) -> Unit,
    onSelectVariant: (itemId: Int, index: Int) -> Unit,
    onShop: (CosmeticStoreInfo) -> Unit,
    onPickStoreVariant: (itemId: Int, index: Int) -> Unit,
    onAddToCart: (CosmeticStoreInfo, CosmeticVariantUi) -> Unit,
    onBuyNow: (CosmeticStoreInfo, CosmeticVariantUi) -> Unit,
    onMojang: (MojangCape?) -> Unit,
    onPreviewMojang: (MojangCape) -> Unit,
    onBundle: (BundleInfo) -> Unit,
    onBuyBundle: (BundleInfo) -> Unit,
    onLibraryAction: (WardrobeSection) -> Unit,
    onSelectOutfit: (OutfitInfo) -> Unit,
    onSelectSkin: (PlayerSkinInfo) -> Unit,
    onStatus: (String) -> Unit,
    columns: Int = 4,
    onConsent: (() -> Unit)? = {},
) {
    // Only vertical scrolling is enabled. `this` hands the container's scope to
    // WardrobeGridContent as its last argument.
    ScrollContainer(state = state, modifier = modifier, horizontal = false) {
        // The grid cells are laid out inside the container's box scope.
        WardrobeGridContent(
            columns, state, onConsent, entries, variantPicks, onOwned, selection, onClickOwned,
            onSelectVariant, onPreviewOwned, coverFor, storeVariantPicks, ownedIds, cartKeys, onShop,
            onAddToCart, onBuyNow, onPickStoreVariant, mojangBusy, onPreviewMojang, onMojang, onBundle,
            onBuyBundle, onLibraryAction, onStatus, onSelectOutfit, onSelectSkin, this,
        )
    }
}

internal fun equipAction(equipped: Boolean): CardAction =
    if (equipped) CardAction("Equipped", "tick") else CardAction("Equip", "profiles")

/**
 * Unlike equipAction, the active state passes false as the third CardAction argument, while the
 * inactive one keeps the default.
 */
internal fun wearAction(wearing: Boolean): CardAction =
    if (wearing) CardAction("Wearing", "tick", false) else CardAction("Wear", "profiles")

/**
 * Returns null for a non-favourite, so no badge is shown. The badge text is empty, leaving only
 * the star icon.
 */
internal fun favoriteBadge(favorite: Boolean): CardBadge? =
    if (favorite) CardBadge("", CardBadgeStyle.Accent, "star-filled") else null

internal fun favoriteMenuLabel(favorite: Boolean): String =
    if (favorite) "Remove from favourites" else "Add to favourites"

/**
 * Zero and one get their own wording; every other count, including a negative one, falls through
 * to the plural form, so -2 gives "-2 cosmetics".
 */
internal fun cosmeticCountLabel(count: Int): String = when (count) {
    0 -> "No cosmetics"
    1 -> "1 cosmetic"
    else -> "$count cosmetics"
}

@Composable
internal fun CardDetailText(text: String) {
    // Detail lines use the theme's secondary text colour at 12sp and span the full card width.
    CardLabel(text, OneConfigTheme.current.textColorSecondary, 12.sp, Modifier.fillMaxWidth())
}

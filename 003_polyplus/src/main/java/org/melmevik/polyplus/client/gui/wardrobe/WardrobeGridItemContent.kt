/*
 * Turns one position of the wardrobe grid into its cell by looking up the entry in items and
 * choosing a composable for that entry's kind. Dividers, headings, notes, banners and the library
 * intro become simple text views. Owned, shop, Mojang, bundle, outfit and skin entries each become
 * a WardrobeCard with a label, an action, a menu, a cover and a selected flag, where the flag
 * comes from comparing the shared selection with a WardrobeSelection built for that entry. Every
 * user action is passed up through the constructor callbacks. The only state kept here is the
 * per-cell rename and delete flags, alongside the busy and dismissed flags read or set on
 * OutfitLibrary and SkinLibrary.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import org.melmevik.polyplus.client.cosmetics.MojangCape
import org.melmevik.polyplus.client.cosmetics.outfits.OutfitInfo
import org.melmevik.polyplus.client.cosmetics.outfits.OutfitLibrary
import org.melmevik.polyplus.client.cosmetics.outfits.PlayerSkinInfo
import org.melmevik.polyplus.client.cosmetics.outfits.SkinLibrary
import org.melmevik.polyplus.client.cosmetics.outfits.SkinModel
import org.melmevik.polyplus.client.network.http.responses.BundleInfo
import org.melmevik.polyplus.client.network.http.responses.CosmeticStoreInfo

/**
 * Renders the grid cell for one entry of the wardrobe list. Carries every
 * per-entry piece of data the grid needs as plain fields and delegates all
 * interaction back through the given callbacks.
 */
class WardrobeGridItemContent(
    private val items: List<WardrobeEntry>,
    private val onConsent: () -> Unit,
    private val variantPicks: Map<String, String>,
    private val onOwned: (CosmeticUiItem) -> Unit,
    private val selection: WardrobeSelection?,
    private val onClickOwned: (CosmeticUiItem) -> Unit,
    private val onSelectVariant: (CosmeticUiItem, Int) -> Unit,
    private val onPreviewOwned: (CosmeticUiItem) -> Unit,
    private val storeVariantPicks: Map<String, String>,
    private val ownedIds: Set<Int>,
    private val cartKeys: Set<String>,
    private val onShop: (CosmeticStoreInfo) -> Unit,
    private val onAddToCart: (CosmeticStoreInfo, CosmeticVariantUi) -> Unit,
    private val onBuyNow: (CosmeticStoreInfo, CosmeticVariantUi) -> Unit,
    private val onPickStoreVariant: (CosmeticStoreInfo, Int) -> Unit,
    private val mojangBusy: Boolean,
    private val onPreviewMojang: (MojangCape) -> Unit,
    private val onMojang: (MojangCape) -> Unit,
    private val onBundle: (BundleInfo) -> Unit,
    private val onBuyBundle: (BundleInfo) -> Unit,
    private val onLibraryAction: (WardrobeEntry) -> Unit,
    private val onStatus: (Any) -> Unit,
    private val onSelectOutfit: (OutfitInfo) -> Unit,
    private val onSelectSkin: (PlayerSkinInfo) -> Unit,
    private val coverFor: (entryKey: Int) -> ImageHandle?,
) {
    /**
     * Called once per grid cell; index must lie inside items, or items[index] throws, so the
     * grid's item count has to match items.size.
     */
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        when (val entry = items[index]) {
            is WardrobeEntry.Divider -> WardrobeDivider(entry.label)
            is WardrobeEntry.Group -> CapeGroupHeading(entry.title, entry.note, entry.forceToggle)
            is WardrobeEntry.Note -> {
                // Only the note whose id is exactly "polyplus-consent" gets the consent callback;
                // any other note is shown as plain section text.
                if (entry.id == "polyplus-consent") {
                    ConsentNote(entry.text, onConsent)
                } else {
                    CapeSectionNote(entry.text)
                }
            }
            is WardrobeEntry.Banner ->
                WardrobeBanner(entry.text, entry.action) { OutfitLibrary.bannerDismissed = true }

            is WardrobeEntry.Owned -> {
                val item = entry.item
                // The variant comes from variantPicks keyed by item, and the cover art is looked
                // up from that same variant, so picking a variant changes both the picker and the
                // cover.
                val variant = selectedVariantId(item, variantPicks)
                val variants = item.variants
                val art = item.artId(variant)
                // The menu's equip entry and the card's main action both call onOwned, so the two
                // stay in step; only the label flips with item.equipped.
                val menu = listOf(
                    CardMenuAction("Preview") { onPreviewOwned(item) },
                    CardMenuAction(if (item.equipped) "Unequip" else "Equip") { onOwned(item) },
                )
                WardrobeCard(
                    name = item.name,
                    subtitle = { ownedSubtitle(item) },
                    actionLabel = equipAction(item.equipped),
                    onAction = { onOwned(item) },
                    toggled = item.equipped,
                    selected = selection == WardrobeSelection.Owned(item.groupId, item.type),
                    onClick = { onClickOwned(item) },
                    variants = variants,
                    selectedVariant = variant,
                    onSelectVariant = { onSelectVariant(item, it) },
                    menu = menu,
                ) { ownedCover(art, item, coverFor) }
            }

            is WardrobeEntry.Shop -> {
                val product = entry.info
                // ownedIds is passed when picking the store variant, and the same variant feeds
                // the cart check, the menu, the label and the preview below.
                val variant = selectedStoreVariant(product, storeVariantPicks, ownedIds)
                val owned = fullyOwned(product, ownedIds)
                val inCart = cosmeticCartKey(variant.id) in cartKeys
                val uiVariants = product.uiVariants()
                val variantCount = uiVariants.size
                val menu = listOf(
                    CardMenuAction("Preview") { onShop(product) },
                    CardMenuAction("Add to cart", enabled = !inCart && !owned && variant.id !in ownedIds) {
                        onAddToCart(product, variant)
                    },
                    CardMenuAction("Buy now", enabled = !owned && variant.id !in ownedIds) {
                        onBuyNow(product, variant)
                    },
                )
                WardrobeCard(
                    name = product.name,
                    subtitle = { shopSubtitle(product, variantCount) },
                    actionLabel = when {
                        // Ownership is checked before the cart: a variant that is owned and also
                        // carted shows "Owned", and owning just the chosen variant is enough even
                        // when fullyOwned is false.
                        owned || variant.id in ownedIds -> CardAction("Owned", "tick", false)
                        inCart -> CardAction("In cart", "tick", false)
                        else -> CardAction("Add to cart", "plus")
                    },
                    onAction = { onAddToCart(product, variant) },
                    toggled = false,
                    selected = selection == WardrobeSelection.Shop(product.id),
                    onClick = { onShop(product) },
                    badge = when {
                        // A fully owned product gets no badge. A sale outranks newness: a
                        // discounted new item with discountRate 20 shows "20% OFF", not "NEW".
                        owned -> null
                        product.discounted -> CardBadge("${product.discountRate}% OFF", CardBadgeStyle.Sale)
                        product.createdAt.isNewItem() -> CardBadge("NEW", CardBadgeStyle.New)
                        else -> null
                    },
                    variants = uiVariants,
                    selectedVariant = variant.id,
                    onSelectVariant = { onPickStoreVariant(product, it) },
                    menu = menu,
                ) { ShopPreviewContent(variant, product) }
            }

            is WardrobeEntry.Mojang -> {
                val cape = entry.cape
                val menu = listOf(
                    CardMenuAction("Preview") { onPreviewMojang(cape) },
                    CardMenuAction(if (cape.active) "Remove" else "Equip") { onMojang(cape) },
                )
                // Clicking a Mojang card previews it rather than toggling it; equipping or
                // removing goes through the action button or the menu.
                WardrobeCard(
                    name = cape.name,
                    subtitle = { mojangSubtitle() },
                    actionLabel = equipAction(cape.active),
                    onAction = { onMojang(cape) },
                    toggled = cape.active,
                    selected = selection == WardrobeSelection.Mojang(cape.id),
                    onClick = { onPreviewMojang(cape) },
                    enabled = !mojangBusy,
                    menu = menu,
                ) { MojangCover(cape) }
            }

            is WardrobeEntry.Bundle -> {
                val bundle = entry.bundle
                val menu = listOf(
                    CardMenuAction("View bundle") { onBundle(bundle) },
                    CardMenuAction("Buy now") { onBuyBundle(bundle) },
                )
                WardrobeCard(
                    name = bundle.name,
                    subtitle = { bundleSubtitle(bundle) },
                    actionLabel = CardAction("View bundle", "right-arrow"),
                    onAction = { onBundle(bundle) },
                    toggled = false,
                    selected = selection == WardrobeSelection.Bundle(bundle.id),
                    onClick = { onBundle(bundle) },
                    badge = if (bundle.discounted) CardBadge("SAVE ${bundle.discountRate}%", CardBadgeStyle.Sale)
                    else CardBadge("BUNDLE", CardBadgeStyle.Accent),
                    menu = menu,
                ) { BundleCover(bundle) }
            }

            is WardrobeEntry.LibraryHeader ->
                LibraryIntro(entry.note, entry.action) { onLibraryAction(entry) }

            is WardrobeEntry.Outfit -> {
                val outfit = entry.outfit
                // The rename and delete flags are remembered per cell, so they survive
                // recomposition; the menu only sets them to true, and outfitSubtitle is the only
                // code here that receives them.
                val rename = remember { mutableStateOf(false) }
                val delete = remember { mutableStateOf(false) }
                val menu = listOf(
                    CardMenuAction("Wear", enabled = !entry.active) { onStatus(outfit) },
                    CardMenuAction("Rename") { rename.value = true },
                    CardMenuAction(favoriteMenuLabel(outfit.favorite)) { toggleOutfitFavorite(outfit, onStatus) },
                    CardMenuAction("Delete") { delete.value = true },
                )
                WardrobeCard(
                    name = outfit.name,
                    subtitle = { outfitSubtitle(entry, outfit, onStatus, rename, delete) },
                    actionLabel = wearAction(entry.active),
                    onAction = { onStatus(outfit) },
                    toggled = entry.active,
                    selected = selection == WardrobeSelection.Outfit(outfit.id),
                    onClick = { onSelectOutfit(outfit) },
                    enabled = !OutfitLibrary.busy,
                    badge = favoriteBadge(outfit.favorite),
                    menu = menu,
                ) { OutfitCover(outfit) }
            }

            is WardrobeEntry.Skin -> {
                val skin = entry.skin
                // As with outfits, these flags belong to this cell and are handed to skinSubtitle
                // together with onStatus.
                val rename = remember { mutableStateOf(false) }
                val delete = remember { mutableStateOf(false) }
                val menu = listOf(
                    CardMenuAction("Wear", enabled = !entry.worn) { onStatus(skin) },
                    CardMenuAction("Rename") { rename.value = true },
                    CardMenuAction(favoriteMenuLabel(skin.favorite)) { toggleSkinFavorite(skin, onStatus) },
                    CardMenuAction(
                        if (skin.model == SkinModel.Slim) "Switch to classic arms" else "Switch to slim arms"
                    ) { switchSkinModel(skin, onStatus) },
                    CardMenuAction("Delete") { delete.value = true },
                )
                WardrobeCard(
                    name = skin.name,
                    subtitle = { skinSubtitle(skin, onStatus, rename, delete) },
                    actionLabel = wearAction(entry.worn),
                    onAction = { onStatus(skin) },
                    toggled = entry.worn,
                    selected = selection == WardrobeSelection.Skin(skin.id),
                    onClick = { onSelectSkin(skin) },
                    enabled = !SkinLibrary.busy,
                    badge = favoriteBadge(skin.favorite),
                    menu = menu,
                ) { SkinCover(skin) }
            }
        }
    }
}

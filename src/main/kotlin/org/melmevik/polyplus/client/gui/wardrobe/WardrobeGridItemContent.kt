/*
 * Renders one cell of the wardrobe's lazy grid as a composable function object: the grid calls it
 * with an item scope and an index, and it looks up that entry in items and branches on its
 * WardrobeEntry kind. Section dividers, notes, banners and headings go to their own composables,
 * while owned cosmetics, store items, Mojang capes, bundles, mod capes, source capes, outfits and
 * skins all render through WardrobeCard with a kind-specific action, badge, menu and cover.
 * Variant picks, the current selection, owned ids and cart keys arrive as constructor values and
 * are only read here. Most user actions are reported outward through the callback parameters,
 * while source-cape, outfit and skin actions call top-level functions directly and report through
 * onStatus.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

import org.melmevik.oneconfig.api.ui.v1.components.MenuAction
import org.melmevik.oneconfig.api.ui.v1.components.SectionHeader
import org.melmevik.polyplus.client.cosmetics.MojangCape
import org.melmevik.polyplus.client.cosmetics.outfits.OutfitInfo
import org.melmevik.polyplus.client.cosmetics.outfits.OutfitLibrary
import org.melmevik.polyplus.client.cosmetics.outfits.PlayerSkinInfo
import org.melmevik.polyplus.client.cosmetics.outfits.SkinLibrary
import org.melmevik.polyplus.client.cosmetics.outfits.SkinModel
import org.melmevik.polyplus.client.network.http.responses.BundleInfo
import org.melmevik.polyplus.client.network.http.responses.CosmeticStoreInfo

/**
 * Renders one grid cell, chosen by the kind of the entry at the given index.
 */
internal class WardrobeGridItemContent(
    private val items: List<WardrobeEntry>,
    private val onConsent: () -> Unit,
    private val variantPicks: Map<Int, Int>,
    private val onOwned: (CosmeticUiItem) -> Unit,
    private val selection: WardrobeSelection?,
    private val onClickOwned: (CosmeticUiItem) -> Unit,
    private val onSelectVariant: (CosmeticUiItem, Int) -> Unit,
    private val onPreviewOwned: (CosmeticUiItem) -> Unit,
    private val storeVariantPicks: Map<Int, Int>,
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
    private val onLibraryAction: (WardrobeEntry.LibraryHeader) -> Unit,
    private val onStatus: (String) -> Unit,
    private val onSelectOutfit: (OutfitInfo) -> Unit,
    private val onSelectSkin: (PlayerSkinInfo) -> Unit,
    private val coverFor: (CosmeticUiItem) -> Int?,
) : @Composable (LazyGridItemScope, Int) -> Unit {

    /**
     * Overriding invoke from the function type lets an instance be passed wherever a composable
     * (LazyGridItemScope, Int) -> Unit item content is expected.
     */
    @Composable
    override operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index indexes straight into items, so the grid's item count must match items.size or
        // the lookup throws.
        when (val entry = items[index]) {
            is WardrobeEntry.Divider ->
                SectionHeader(
                    entry.label,
                    padding = PaddingValues(top = 6.dp),
                    trailing = { _, _ -> dividerTrailing(entry) },
                )

            is WardrobeEntry.Note ->
                if (entry.id == "polyplus-consent") ConsentNote(entry.text, onConsent)
                else CapeSectionNote(entry.text)

            is WardrobeEntry.Group -> {
                CapeGroupHeading(entry.title, entry.note, entry.forceToggle)
            }

            is WardrobeEntry.Banner -> WardrobeBanner(entry.text, entry.action, OpenKeybindsAction)

            is WardrobeEntry.Owned -> {
                val item = entry.item
                // The variant the card shows is resolved from the user's per-item picks in
                // variantPicks; that one id drives both the highlighted variant and the cover art.
                val selected = item.selectedVariantId(variantPicks)
                // The cover id is computed from the resolved variant before the card is built, so
                // the cover lambda always draws the art of the variant currently picked.
                val coverId = item.artId(selected)
                // The action button and the Equip/Unequip menu entry both call onOwned, so the
                // same callback acts as a toggle whose label follows item.equipped; selection
                // matches on group id and type, not on the variant.
                WardrobeCard(
                    title = item.name,
                    titleIcon = { ownedHeading(item) },
                    action = equipAction(item.equipped),
                    onAction = { onOwned(item) },
                    active = item.equipped,
                    selected = selection == WardrobeSelection.Owned(item.groupId, item.type),
                    onSelect = { onClickOwned(item) },
                    variants = item.variants,
                    selectedVariant = selected,
                    onSelectVariant = { variantId -> onSelectVariant(item, variantId) },
                    menuActions = listOf(
                        MenuAction("Preview", { onPreviewOwned(item) }),
                        MenuAction(
                            if (item.equipped) "Unequip" else "Equip",
                            { onOwned(item) },
                        ),
                    ),
                    cover = { ownedCover(coverId, item, coverFor, it) },
                )
            }

            is WardrobeEntry.Shop -> {
                val info = entry.info
                // The representative variant is chosen from the store picks with ownedIds also
                // passed in; its id feeds the cart key, the action state, the preview image, the
                // cover and both purchase callbacks.
                val rep = selectedStoreVariant(info, storeVariantPicks, ownedIds)
                // Fully owned covers the whole item; a single owned option is checked separately
                // against rep.id below.
                val owned = info.fullyOwned(ownedIds)
                // The cart key is built from the representative variant's id, so cart state is per
                // option: switching to another option can change the panel between "In cart" and
                // "Add to cart".
                val inCart = cartKeys.contains(cosmeticCartKey(rep.id))
                val vardefs = info.uiVariants()
                // Three states, one action panel:
                //  - fully own every option → "Owned" + tick;
                //  - already own THIS option but not all → still "Owned" + tick;
                //  - otherwise → "Add to cart" (or "In cart") on the focused option.
                val action = when {
                    // Ownership is tested before cart state, so an owned option that is also in
                    // the cart still shows "Owned". Example: options 1 and 2 with ownedIds = {2};
                    // picking 2 shows "Owned", picking 1 shows "Add to cart" unless option 1's key
                    // is in cartKeys.
                    owned || rep.id in ownedIds -> CardAction("Owned", "tick", false)
                    inCart -> CardAction("In cart", "tick", false)
                    else -> CardAction("Add to cart", "plus")
                }
                // Badges follow a fixed precedence: fully owned hides any badge, then a discount
                // wins over newness, so a discounted new item shows only the sale badge; a partly
                // owned item can still carry a badge.
                val badge = when {
                    // No badge on items the user already owns.
                    owned -> null
                    // The sale label embeds the rate directly, e.g. a discountRate of 25 shows
                    // "25% OFF".
                    info.discounted ->
                        CardBadge("${info.discountRate}% OFF", CardBadgeStyle.Sale)
                    info.createdAt.isNewItem() ->
                        CardBadge("NEW", CardBadgeStyle.New)
                    else -> null
                }
                // The menu mirrors the action panel: "Add to cart" is disabled when the option is
                // in the cart, the item is fully owned or the option is owned, while "Buy now" is
                // disabled only by ownership, so an option already in the cart can still be bought
                // directly.
                WardrobeCard(
                    title = info.name,
                    titleIcon = { shopHeading(info, vardefs.size) },
                    action = action,
                    onAction = { onAddToCart(info, rep) },
                    active = false,
                    selected = selection == WardrobeSelection.Shop(info.id),
                    onSelect = { onShop(info) },
                    badge = badge,
                    variants = vardefs,
                    selectedVariant = rep.id,
                    onSelectVariant = { variantId -> onPickStoreVariant(info, variantId) },
                    primaryPreview = info.previewUrlFor(rep.id),
                    menuActions = listOf(
                        MenuAction("Preview", { onShop(info) }),
                        MenuAction(
                            "Add to cart",
                            { onAddToCart(info, rep) },
                            enabled = !inCart && !owned && rep.id !in ownedIds,
                        ),
                        MenuAction("Buy now", { onBuyNow(info, rep) }, enabled = !owned && rep.id !in ownedIds),
                    ),
                    cover = { shopCover(rep, info, it) },
                )
            }

            is WardrobeEntry.Mojang -> {
                val cape = entry.cape
                // Clicking the card only previews the cape; equipping or removing goes through
                // onMojang from the action button or the menu, and the whole card is disabled
                // while mojangBusy is true.
                WardrobeCard(
                    title = cape.name,
                    titleIcon = { CosmeticKindIcon(CosmeticKind.CAPE, tint = MinecraftColors.GRAY_77) },
                    action = equipAction(cape.active),
                    onAction = { onMojang(cape) },
                    active = cape.active,
                    selected = selection == WardrobeSelection.Mojang(cape.id),
                    enabled = !mojangBusy,
                    onSelect = { onPreviewMojang(cape) },
                    menuActions = listOf(
                        MenuAction("Preview", { onPreviewMojang(cape) }),
                        MenuAction(
                            if (cape.active) "Remove" else "Equip",
                            { onMojang(cape) },
                        ),
                    ),
                    cover = { mojangCover(cape, it) },
                )
            }

            is WardrobeEntry.Bundle -> {
                val bundle = entry.bundle
                // The action button, a card click and the "View bundle" menu entry all route to
                // onBundle; only "Buy now" reaches onBuyBundle, and no variants are passed for
                // bundles.
                WardrobeCard(
                    title = bundle.name,
                    titleIcon = { bundleHeading(bundle) },
                    action = CardAction("View bundle", "right-arrow"),
                    onAction = { onBundle(bundle) },
                    active = false,
                    selected = selection == WardrobeSelection.Bundle(bundle.id),
                    onSelect = { onBundle(bundle) },
                    badge = if (bundle.discounted) {
                        // Example: a discounted bundle with discountRate 20 shows "SAVE 20%".
                        CardBadge("SAVE ${bundle.discountRate}%", CardBadgeStyle.Sale)
                    } else {
                        // Bundles that are not discounted still get the "BUNDLE" badge, so every
                        // bundle card carries a badge.
                        CardBadge("BUNDLE", CardBadgeStyle.Accent)
                    },
                    menuActions = listOf(
                        MenuAction("View bundle", { onBundle(bundle) }),
                        MenuAction("Buy now", { onBuyBundle(bundle) }),
                    ),
                    cover = { bundleCover(bundle, it) },
                )
            }

            is WardrobeEntry.CapeSummary -> CapeSummary(entry.polyPlusCape)

            is WardrobeEntry.CapeGroup -> CapeProviderHeading(entry.provider, entry.hasCape, entry.online, onStatus)

            is WardrobeEntry.ModCape -> {
                // A mod's cape is edited in that mod; the card shows the cape it has now, if any.
                val texture = rememberLocalModCape(entry.provider)
                // The card counts as active whenever the mod currently supplies a texture, is
                // enabled only when capeEditor returns an editor for that provider, and is never
                // marked selected, so mod capes never take part in the wardrobe selection.
                WardrobeCard(
                    title = rememberModCapeName(entry.provider),
                    titleIcon = { CapeCardNote(modCapeNote(entry.provider, texture)) },
                    action = CardAction("Edit", "settings"),
                    onAction = { openCapeEditor(entry.provider, onStatus) },
                    active = texture != null,
                    selected = false,
                    onSelect = { openCapeEditor(entry.provider, onStatus) },
                    enabled = capeEditor(entry.provider) != null,
                    cover = { ModCapeThumbnail(texture, entry.provider, it) },
                )
            }

            is WardrobeEntry.SourceCape -> WardrobeCard(
                title = entry.cape.name,
                titleIcon = { ProviderBadge(entry.cape.provider) },
                action = equipAction(entry.cape.equipped),
                onAction = { toggleSourceCape(entry.cape, onStatus) },
                active = entry.cape.equipped,
                selected = false,
                onSelect = { toggleSourceCape(entry.cape, onStatus) },
                cover = { SourceCapeThumbnail(entry.cape, it) },
            )

            is WardrobeEntry.LibraryHeader ->
                LibraryIntro(entry.note, entry.action, { onLibraryAction(entry) })

            is WardrobeEntry.Outfit -> {
                val outfit = entry.outfit
                // These remembered flags live in this grid item's composition, so they survive
                // recomposition; the Rename and Delete menu entries set them and they are handed
                // to outfitHeading with the entry.
                val renameOpen = remember { mutableStateOf(false) }
                val deleteOpen = remember { mutableStateOf(false) }
                // Enablement reads the shared OutfitLibrary.busy flag, so every outfit card is
                // disabled at once while it is set; the "Wear" menu entry is also disabled for the
                // outfit that is already active.
                WardrobeCard(
                    title = outfit.name,
                    titleIcon = { outfitHeading(entry, outfit, onStatus, renameOpen, deleteOpen) },
                    action = wearAction(entry.active),
                    onAction = { wearOutfit(outfit, onStatus) },
                    active = entry.active,
                    selected = selection == WardrobeSelection.Outfit(outfit.id),
                    enabled = !OutfitLibrary.busy,
                    onSelect = { onSelectOutfit(outfit) },
                    badge = favoriteBadge(outfit.favorite),
                    menuActions = listOf(
                        MenuAction("Wear", { wearOutfit(outfit, onStatus) }, enabled = !entry.active),
                        MenuAction("Rename", { renameOpen.value = true }),
                        MenuAction(favoriteMenuLabel(outfit.favorite), { toggleOutfitFavorite(outfit, onStatus) }),
                        MenuAction("Delete", { deleteOpen.value = true }),
                    ),
                    cover = { outfitCover(outfit, it) },
                )
            }

            is WardrobeEntry.Skin -> {
                val skin = entry.skin
                val renameOpen = remember { mutableStateOf(false) }
                // As with outfits, each skin cell keeps its own rename and delete flags, set by
                // the menu and handed to skinHeading.
                val deleteOpen = remember { mutableStateOf(false) }
                // Skin cards share one busy flag in SkinLibrary; the arm-model entry names the
                // other model, so a Slim skin offers "Switch to classic arms" and any other model
                // offers "Switch to slim arms".
                WardrobeCard(
                    title = skin.name,
                    titleIcon = { skinHeading(skin, onStatus, renameOpen, deleteOpen) },
                    action = wearAction(entry.worn),
                    onAction = { wearSkin(skin, onStatus) },
                    active = entry.worn,
                    selected = selection == WardrobeSelection.Skin(skin.id),
                    enabled = !SkinLibrary.busy,
                    onSelect = { onSelectSkin(skin) },
                    badge = favoriteBadge(skin.favorite),
                    menuActions = listOf(
                        MenuAction("Wear", { wearSkin(skin, onStatus) }, enabled = !entry.worn),
                        MenuAction("Rename", { renameOpen.value = true }),
                        MenuAction(favoriteMenuLabel(skin.favorite), { toggleSkinFavorite(skin, onStatus) }),
                        MenuAction("Switch to ${if (skin.model == SkinModel.Slim) "classic" else "slim"} arms",
                            { switchSkinModel(skin, onStatus) }),
                        MenuAction("Delete", { deleteOpen.value = true }),
                    ),
                    cover = { skinCover(skin, it) },
                )
            }
        }
    }
}

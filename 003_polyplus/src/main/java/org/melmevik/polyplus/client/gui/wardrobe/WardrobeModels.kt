package org.melmevik.polyplus.client.gui.wardrobe

import org.apache.logging.log4j.LogManager
import org.melmevik.polyplus.client.cosmetics.BillingService
import org.melmevik.polyplus.client.cosmetics.outfits.OutfitInfo
import org.melmevik.polyplus.client.cosmetics.outfits.PlayerSkinInfo
import org.melmevik.polyplus.client.network.http.responses.CosmeticStoreInfo
import org.melmevik.polyplus.client.network.http.responses.CosmeticType
import org.melmevik.polyplus.client.privacy.OnlineServicesDisabledException

private val LOGGER = LogManager.getLogger()

/**
 * Removes everything from a "?" up to the next whitespace, so "GET /cart?id=7 failed" is logged as
 * "GET /cart failed".
 */
private val URL_QUERY = Regex("\\?\\S*")

/** The collection name real (non-PolyPlus) Mojang capes are grouped under. */
const val MOJANG_CAPE_COLLECTION = "Minecraft cape"

/** Every cosmetic kind the wardrobe lists; [Unknown][CosmeticType.Unknown] and [Emote][CosmeticType.Emote] are excluded. */
val WARDROBE_COSMETIC_TYPES: List<CosmeticType> = CosmeticType.entries.filter { it != CosmeticType.Unknown && it != CosmeticType.Emote }

/** Cosmetic kinds worn on the back. */
val BACK_VIEW_TYPES: Set<CosmeticType> = setOf(CosmeticType.Cape, CosmeticType.Wings, CosmeticType.Backpack)

internal fun CosmeticStoreInfo.toCartEntry(variant: CosmeticVariantUi, storeProductId: String?) = CartEntry(
    key = cosmeticCartKey(variant.id),
    name = cartName(variant),
    description = description,
    price = basePrice,
    discountedPrice = finalPrice,
    discountRate = discountRate,
    storeProductId = storeProductId,
    coverAssetId = coverAssetId,
)

internal fun cosmeticCartKey(variantId: Int) = "cosmetic-$variantId"

/**
 * The variant label is appended only when the item has several UI variants and the label differs
 * from the item name ignoring case, giving e.g. "Halo - Red".
 */
internal fun CosmeticStoreInfo.cartName(variant: CosmeticVariantUi): String =
    if (uiVariants().size > 1 && !variant.name.equals(name, ignoreCase = true)) {
        "$name - ${variant.name}"
    } else {
        name
    }

/** The unique UI color/variant options for this store item, ordered by variant order; the first variant of each label wins. */
internal fun CosmeticStoreInfo.uiVariants(): List<CosmeticVariantUi> =
    variantList
        .sortedBy { it.variantOrder }
        .groupBy { it.variantName ?: name }
        .map { (label, concreteVariants) ->
            CosmeticVariantUi(concreteVariants.first().id, label)
        }

/**
 * Only the first concrete variant of each label is checked, so other variants sharing a label
 * don't count.
 */
internal fun CosmeticStoreInfo.fullyOwned(ownedIds: Set<Int>): Boolean =
    uiVariants().all { it.id in ownedIds }

/**
 * Prefers the stored pick for this item, then the first unowned variant, then the first variant;
 * throws if the item has no variants.
 */
internal fun selectedStoreVariant(
    info: CosmeticStoreInfo,
    picks: Map<Int, Int>,
    ownedIds: Set<Int>,
): CosmeticVariantUi {
    val variants = info.uiVariants()
    return variants.firstOrNull { it.id == picks[info.id] }
        ?: variants.firstOrNull { it.id !in ownedIds }
        ?: variants.first()
}

/**
 * An already-owned failure shows its own message and is not logged.
 */
internal fun checkoutFailureMessage(error: Throwable): String = when (error) {
    is BillingService.AlreadyOwnedException -> error.message ?: "You already own this item."
    else -> wardrobeFailure(error, "start checkout")
}

/**
 * Player-facing text for a failed wardrobe request. The reason is logged with URL query strings
 * stripped from the message.
 */
internal fun wardrobeFailure(error: Throwable, action: String): String {
    // Only the message is stripped of query strings; the stack trace is not logged.
    LOGGER.warn(
        "Couldn't {}: {}: {}",
        action,
        error::class.java.simpleName,
        error.message?.replace(URL_QUERY, ""),
    )
    return when (error) {
        is OnlineServicesDisabledException ->
            "Accept the Terms of Service and Privacy Policy under Privacy in the PolyPlus settings."
        else -> "Couldn't $action. Try again later."
    }
}

/** The variant a card should slot: the pick if still valid, else the equipped variant, else the first one. */
internal fun selectedVariantId(item: CosmeticUiItem, picks: Map<Int, Int>): Int? =
    picks[item.groupId]?.takeIf { pick -> item.variants.any { it.id == pick } }
        ?: item.equippedVariantId
        ?: item.variants.firstOrNull()?.id

/** Favorites first, keeping the existing order otherwise. */
internal fun List<OutfitInfo>.favoritesFirst(): List<OutfitInfo> = sortedByDescending { it.favorite }

/**
 * The sort is stable, so favorites keep their relative order, as do the rest.
 */
internal fun List<PlayerSkinInfo>.favoriteSkinsFirst(): List<PlayerSkinInfo> = sortedByDescending { it.favorite }

/** Any variant of this item owned, as opposed to [fullyOwned]. */
internal fun CosmeticStoreInfo.anyOwned(ownedIds: Set<Int>): Boolean = variantList.any { it.id in ownedIds }

/** [Popular][WardrobeSort.Popular] keeps the server's order, so it is the identity. */
internal fun List<CosmeticStoreInfo>.sortedFor(sort: WardrobeSort): List<CosmeticStoreInfo> = when (sort) {
    WardrobeSort.Popular -> this
    WardrobeSort.Newest -> sortedByDescending { it.createdAt }
    // A missing price sorts as 0, alongside free items.
    WardrobeSort.PriceLow -> sortedBy { it.finalPrice ?: 0f }
    WardrobeSort.PriceHigh -> sortedByDescending { it.finalPrice ?: 0f }
    WardrobeSort.Name -> sortedBy { it.name.lowercase() }
}

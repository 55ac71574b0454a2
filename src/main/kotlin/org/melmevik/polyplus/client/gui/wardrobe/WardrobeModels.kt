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
 * Removes everything from a "?" to the next whitespace, so URL query parameters in error messages
 * never reach the log.
 */
private val URL_QUERY = Regex("\\?\\S*")
internal const val MOJANG_CAPE_COLLECTION = "Minecraft cape"

/** Cosmetic types shown in the wardrobe: every type except Unknown and Emote. */
internal val WARDROBE_COSMETIC_TYPES: List<CosmeticType> =
    CosmeticType.entries.filter { it != CosmeticType.Unknown && it != CosmeticType.Emote }

/** Types whose preview shows the model from behind. */
internal val BACK_VIEW_TYPES = setOf(CosmeticType.Cape, CosmeticType.Wings, CosmeticType.Backpack)

internal fun CosmeticStoreInfo.toCartEntry(variant: CosmeticVariantUi, storeProductId: String?) =
    CartEntry(
        productId = cosmeticCartKey(variant.id),
        name = cartName(variant), description = description,
        basePrice = basePrice, finalPrice = finalPrice,
        discountRate = discountRate, stripeProductId = storeProductId, coverAssetId = coverAssetId,
    )

/** Distinct cart key per variant. */
internal fun cosmeticCartKey(variantId: Int): String = "cosmetic-$variantId"

/** Appends the variant name when several variants exist and it differs from the cosmetic's name. */
internal fun CosmeticStoreInfo.cartName(variant: CosmeticVariantUi): String =
    if (uiVariants().size > 1 && !variant.name.equals(name, ignoreCase = true))
        "$name - ${variant.name}" else name

/**
 * Distinct variants in variant order, grouped by variant name (falling back to the cosmetic's name).
 */
internal fun CosmeticStoreInfo.uiVariants(): List<CosmeticVariantUi> {
    // The map keeps insertion order, so the lowest variantOrder wins for each name and later
    // variants with the same name are dropped.
    val seen = mutableMapOf<String, CosmeticVariantUi>()
    variantList.sortedBy { it.variantOrder }.forEach { variant ->
        val name = variant.variantName ?: this.name
        seen.getOrPut(name) { CosmeticVariantUi(id = variant.id, name = name) }
    }
    return seen.values.toList()
}

internal fun CosmeticStoreInfo.fullyOwned(ownedIds: Set<Int>): Boolean =
    uiVariants().all { it.id in ownedIds }

/** Variant shown by the detailed view unless the user picks another: the first unowned one. */
internal fun selectedStoreVariant(
    info: CosmeticStoreInfo,
    picks: Map<Int, Int>,
    ownedIds: Set<Int>,
): CosmeticVariantUi {
    val variants = info.uiVariants()
    // A pick that is no longer among the variants is ignored. first() throws when the cosmetic has
    // no variants.
    return variants.find { it.id == picks[info.id] }
        ?: variants.find { it.id !in ownedIds }
        ?: variants.first()
}

internal fun checkoutSuccessMessage(outcome: BillingService.CheckoutOutcome): String =
    when (outcome) {
        BillingService.CheckoutOutcome.Opened -> "Checkout opened in your browser."
        BillingService.CheckoutOutcome.Completed -> "Added to your cosmetics."
    }

internal fun checkoutFailureMessage(error: Throwable): String =
    if (error is BillingService.AlreadyOwnedException) error.message ?: "You already own this item."
    else wardrobeFailure(error, "start checkout")

internal fun wardrobeFailure(error: Throwable, action: String): String {
    val type = error::class.java.simpleName
    val detail = error.message?.replace(URL_QUERY, "")
    LOGGER.warn("Couldn't {}: {}: {}", action, type, detail)
    if (error is OnlineServicesDisabledException) return "Accept the Terms of Service and Privacy Policy under Privacy in the PolyPlus settings."
    return "Couldn't $action. Try again later."
}

/** Keeps the user's pick while the item still offers it; otherwise the equipped or first variant. */
internal fun CosmeticUiItem.selectedVariantId(picks: Map<Int, Int>): Int? {
    val picked = picks[groupId]
    if (picked != null && variants.any { it.id == picked }) return picked
    // Returns null only when nothing is equipped and the item has no variants.
    return equippedVariantId ?: variants.firstOrNull()?.id
}

/** [selectedVariantId] called with the item first, as the menu wardrobe calls it. */
@JvmName("selectedVariantIdOf")
internal fun selectedVariantId(item: CosmeticUiItem, picks: Map<Int, Int>): Int? = item.selectedVariantId(picks)

/**
 * True sorts above false, and the stable sort keeps the existing order within each group.
 */
internal fun List<OutfitInfo>.favoritesFirst(): List<OutfitInfo> =
    sortedByDescending { it.favorite }

internal fun List<PlayerSkinInfo>.favoriteSkinsFirst(): List<PlayerSkinInfo> =
    sortedByDescending { it.favorite }

/**
 * Unlike fullyOwned, this checks every variant, including those dropped from uiVariants by a
 * duplicate name.
 */
internal fun CosmeticStoreInfo.anyOwned(ownedIds: Set<Int>): Boolean =
    variantList.any { it.id in ownedIds }

internal fun List<CosmeticStoreInfo>.sortedFor(sort: WardrobeSort): List<CosmeticStoreInfo> =
    when (sort) {
        // Keeps the order the list arrived in.
        WardrobeSort.Popular -> this
        WardrobeSort.Newest -> sortedByDescending { it.createdAt }
        // An item without a price sorts as 0, alongside free items.
        WardrobeSort.PriceLow -> sortedBy { it.finalPrice ?: 0f }
        WardrobeSort.PriceHigh -> sortedByDescending { it.finalPrice ?: 0f }
        WardrobeSort.Name -> sortedBy { it.name.lowercase() }
    }

/*
 * Builds the cosmetics wardrobe screen in Compose and connects its callbacks to the catalog,
 * store, NexGems and billing services. Rendering passes two gates: the online-consent prompt, then
 * a loading screen that polls CosmeticLoadProgress until it reports ready. After both, a shared
 * refreshKey counter drives re-reading of items, owned ids and aura colour; a timer bumps it every
 * 1.5 s, and most actions bump it too. Callbacks write status text, the cart list and variant
 * picks, which WardrobeShell renders. Network work runs on PolyPlusClient.SCOPE and returns to
 * ClientPlatform.runOnMain before it touches any state, and a cart that NexGems can't cover goes
 * to the private checkout function.
 */
package org.melmevik.polyplus.client.gui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.cosmetics.BillingService
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalog
import org.melmevik.polyplus.client.cosmetics.CosmeticLoadProgress
import org.melmevik.polyplus.client.cosmetics.CosmeticStore
import org.melmevik.polyplus.client.cosmetics.NexGemsService
import org.melmevik.polyplus.client.refreshAll
import org.melmevik.polyplus.client.gui.lobbyshell.rememberOnlineConsent
import org.melmevik.polyplus.client.gui.wardrobe.CartEntry
import org.melmevik.polyplus.client.gui.wardrobe.CosmeticUiItem
import org.melmevik.polyplus.client.gui.wardrobe.CosmeticVariantUi
import org.melmevik.polyplus.client.gui.wardrobe.CosmeticsLoadingScreen
import org.melmevik.polyplus.client.gui.wardrobe.MinecraftCapesOnlyScreen
import org.melmevik.polyplus.client.gui.wardrobe.NexGemsModal
import org.melmevik.polyplus.client.gui.wardrobe.WardrobeShell
import org.melmevik.polyplus.client.gui.wardrobe.cartName
import org.melmevik.polyplus.client.gui.wardrobe.checkoutFailureMessage
import org.melmevik.polyplus.client.gui.wardrobe.checkoutSuccessMessage
import org.melmevik.polyplus.client.gui.wardrobe.cosmeticCartKey
import org.melmevik.polyplus.client.gui.wardrobe.equip
import org.melmevik.polyplus.client.gui.wardrobe.rememberCosmeticItems
import org.melmevik.polyplus.client.gui.wardrobe.selectAuraColor
import org.melmevik.polyplus.client.gui.wardrobe.selectedVariantId
import org.melmevik.polyplus.client.gui.wardrobe.toCartEntry
import org.melmevik.polyplus.client.gui.wardrobe.unequip
import org.melmevik.polyplus.client.network.http.responses.BundleInfo
import org.melmevik.polyplus.client.network.http.responses.CosmeticStoreInfo
import org.melmevik.polyplus.client.utils.ClientPlatform

@Composable
fun PolyPlusCosmeticsScreen() {
    val consent = rememberOnlineConsent()
    // Until consent is given, only the capes screen is composed and none of the state below
    // exists; its callback flips consent, and the recomposition that follows falls through to the
    // full screen.
    if (!consent.value) {
        MinecraftCapesOnlyScreen { consent.value = true }
        return
    }

    val loadState = remember { mutableStateOf(CosmeticLoadProgress.snapshot()) }
    // Keyed on Unit, so it runs once per composition. It polls every 100 ms and stops at the first
    // ready snapshot, which makes the gate below let the wardrobe through.
    LaunchedEffect(Unit) {
        PolyPlusClient.refreshCosmeticsIfNeeded()
        while (true) {
            loadState.value = CosmeticLoadProgress.snapshot()
            if (loadState.value.ready) break
            delay(100L)
        }
    }
    if (!loadState.value.ready) {
        // The retry callback restarts the refresh and takes a fresh snapshot at once, so the
        // loading screen doesn't wait for the next 100 ms poll.
        CosmeticsLoadingScreen(loadState.value) {
            PolyPlusClient.refreshCosmetics()
            loadState.value = CosmeticLoadProgress.snapshot()
        }
        return
    }

    val refreshKey = remember { mutableIntStateOf(0) }
    // Bumped only by a manual refresh and passed as historyReloadKey, so the 1.5 s tick on
    // refreshKey doesn't reload purchase history.
    val manualRefreshKey = remember { mutableIntStateOf(0) }
    val status = remember { mutableStateOf<String?>(null) }
    val cart = remember { mutableStateListOf<CartEntry>() }
    val allItems = rememberCosmeticItems(refreshKey.intValue)
    // Keyed on refreshKey, so the owned set is read again on every tick and after every equip or
    // purchase; onBuy and onGemBuy are rebuilt from it.
    val ownedIds = remember(refreshKey.intValue) { CosmeticCatalog.ownedIds() }
    val variantPicks = remember { mutableStateMapOf<Int, Int>() }
    val auraColor = remember { mutableStateOf(CosmeticCatalog.getParticleColor(ClientPlatform.localPlayerUuid())) }
    // Re-reads the stored colour on each refresh, so a local value set only by onAuraSelected is
    // replaced by the catalog's value at the next tick.
    LaunchedEffect(refreshKey.intValue) {
        auraColor.value = CosmeticCatalog.getParticleColor(ClientPlatform.localPlayerUuid())
    }

    // Bumps refreshKey every 1.5 s for as long as this screen stays composed; the loop ends only
    // when the effect is cancelled as the screen leaves composition.
    LaunchedEffect(Unit) {
        PolyPlusClient.refreshCosmeticsIfNeeded()
        while (true) {
            delay(1_500L)
            refreshKey.intValue++
        }
    }

    val checkoutPending = remember { mutableStateOf(false) }

    // Wrapped in remember so WardrobeShell gets the same lambda instance on each recomposition.
    val onStatus = remember { { message: String -> status.value = message } }

    val onRefresh = remember {
        {
            PolyPlusClient.refreshCosmetics()
            // refreshAll is launched and not awaited, so the status below appears before that
            // refresh finishes.
            PolyPlusClient.SCOPE.launch { refreshAll() }
            refreshKey.intValue++
            manualRefreshKey.intValue++
            status.value = "Refreshing cosmetic data..."
        }
    }

    val onAura = remember {
        { color: Int ->
            auraColor.value = color
            CosmeticCatalog.setParticleColor(ClientPlatform.localPlayerUuid(), color)
        }
    }

    val onAuraSelected = remember {
        { color: Int? ->
            auraColor.value = color
            selectAuraColor(color) { status.value = it }
        }
    }

    // Keyed on allItems so the lookup searches the current list. A pick is always recorded, but it
    // re-equips at once only when the group is equipped with a different variant; otherwise it
    // just changes the selection.
    val onVariantPick = remember(allItems) {
        { groupId: Int, variantId: Int ->
            variantPicks[groupId] = variantId
            val item = allItems.firstOrNull { group ->
                group.groupId == groupId && group.variants.any { it.id == variantId }
            }
            if (item != null && item.equipped && item.equippedVariantId != variantId) {
                status.value = "Equipping ${item.name}..."
                equip(item, variantId) { message ->
                    refreshKey.intValue++
                    status.value = message
                }
            }
        }
    }

    val onItemClick = remember {
        { item: CosmeticUiItem ->
            val variantId = item.selectedVariantId(variantPicks)
            when {
                // Clicking the equipped variant toggles it off. This branch is tested first, so an
                // equipped item whose selected and equipped ids are both null is unequipped, not
                // sent to the "no variant" message.
                item.equipped && variantId == item.equippedVariantId -> {
                    status.value = "Unequipping ${item.name}..."
                    unequip(item, variantId) { message ->
                        refreshKey.intValue++
                        status.value = message
                    }
                }

                variantId == null -> status.value = "${item.name} has no variant to equip."
                else -> {
                    status.value = "Equipping ${item.name}..."
                    equip(item, variantId) { message ->
                        refreshKey.intValue++
                        status.value = message
                    }
                }
            }
        }
    }

    val onBuy = remember(ownedIds) {
        { info: CosmeticStoreInfo, variant: CosmeticVariantUi ->
            val key = cosmeticCartKey(variant.id)
            val label = info.cartName(variant)
            when {
                // Ownership and duplicate checks run against local state before any network call.
                variant.id in ownedIds -> status.value = "You already own $label."
                cart.any { it.key == key } -> status.value = "$label is already in your cart."
                else -> {
                    status.value = "Adding $label to cart..."
                    PolyPlusClient.SCOPE.launch {
                        // Asks the store for a view of the variant so the cart entry can carry a
                        // storeProductId; without one, the variant id as a string is used.
                        CosmeticStore.view(variant.id)
                            .onSuccess { view ->
                                ClientPlatform.runOnMain {
                                    // Removing an entry with the same key before adding keeps one
                                    // entry per key, even if two adds for the same variant both
                                    // succeed.
                                    cart.removeAll { it.key == key }
                                    cart.add(info.toCartEntry(variant, view.storeProductId ?: variant.id.toString()))
                                    status.value = "$label added to cart. Checkout from the Cart tab."
                                }
                            }
                            .onFailure { throwable ->
                                if (throwable.message == "already_owned") {
                                    CosmeticCatalog.ownedIds()
                                    PolyPlusClient.refreshCosmetics()
                                    ClientPlatform.runOnMain {
                                        status.value = "You already own $label."
                                    }
                                }
                            }
                    }
                }
            }
        }
    }

    val onGemBuy = remember(ownedIds) {
        { info: CosmeticStoreInfo, variant: CosmeticVariantUi ->
            val label = info.cartName(variant)
            // Combines server-owned ids with ids unlocked through NexGems, so either source blocks
            // a repeat purchase.
            val currentOwned = ownedIds + NexGemsService.unlockedIds()
            when {
                variant.id in currentOwned -> status.value = "You already own $label."
                else -> {
                    val price = info.finalPrice ?: 5.0f
                    // Price in gems is the price times 100, at least 100. For example, a null
                    // price defaults to 5.0 and costs 500, and a price of 0.5 gives 50, raised to
                    // 100.
                    val costGems = (price * 100).toInt().coerceAtLeast(100)
                    if (NexGemsService.hasEnough(costGems)) {
                        NexGemsService.deduct(costGems)
                        NexGemsService.unlock(variant.id)
                        refreshKey.intValue++
                        status.value = "Purchased $label for $costGems NexGems! Equipped in Wardrobe."
                    } else {
                        // When the balance is short, nothing is deducted; the modal opens with the
                        // needed amount and label.
                        NexGemsService.openModal(costGems, label)
                    }
                }
            }
        }
    }

    // Every bundle costs a flat 1000 gems, whatever the bundle, and no ids are unlocked here.
    val onBundle = remember {
        { bundle: BundleInfo ->
            val costGems = 1000
            if (NexGemsService.hasEnough(costGems)) {
                NexGemsService.deduct(costGems)
                refreshKey.intValue++
                status.value = "Purchased ${bundle.name} for $costGems NexGems!"
            } else {
                NexGemsService.openModal(costGems, bundle.name)
            }
        }
    }

    val onRemove = remember { { key: String -> cart.removeAll { it.key == key } } }

    val onCheckout = remember {
        {
            // Pays for the whole cart with NexGems
            val totalGems = cart.sumOf { (it.finalPrice ?: 5.0f).let { p -> (p * 100).toInt() } }.coerceAtLeast(100)
            if (NexGemsService.hasEnough(totalGems)) {
                NexGemsService.deduct(totalGems)
                cart.forEach { entry ->
                    val id = entry.key.substringAfter("cosmetic:").toIntOrNull()
                    if (id != null) NexGemsService.unlock(id)
                }
                val count = cart.size
                cart.clear()
                refreshKey.intValue++
                status.value = "Purchased $count item${if (count == 1) "" else "s"} for $totalGems NexGems!"
            } else {
                // What NexGems don't cover goes to the store's checkout.
                checkout(checkoutPending, status, cart, cart.mapNotNull { it.storeProductId })
            }
        }
    }

    WardrobeShell(
        items = allItems,
        ownedIds = ownedIds,
        cart = cart,
        status = status.value,
        variantPicks = variantPicks,
        auraColor = auraColor.value,
        historyReloadKey = manualRefreshKey.intValue,
        onStatus = onStatus,
        onRefresh = onRefresh,
        onPreviewAuraColor = onAura,
        onSelectAuraColor = { onAuraSelected(it) },
        onSelectVariant = onVariantPick,
        onEquip = onItemClick,
        onAddToCart = { info, variant -> onBuy(info, variant) },
        onBuyNow = onGemBuy,
        onBuyBundle = onBundle,
        onRemoveFromCart = { onRemove(it) },
        onCheckout = onCheckout,
    )

    // Composed after WardrobeShell, so the NexGems modal is drawn above it; a credit refreshes
    // data and reports the amount.
    val onCredited = remember { { credited: Int ->
        refreshKey.intValue++
        status.value = "Credited $credited NexGems to your account!"
    } }

    NexGemsModal(onCredited = onCredited)
}

/** Starts a checkout for [productIds] and removes the completed items from the cart. */
private fun checkout(
    checkoutPending: MutableState<Boolean>,
    status: MutableState<String?>,
    cart: SnapshotStateList<CartEntry>,
    productIds: List<String>,
    claimed: Boolean = false
) {
    // While a checkout is pending, further calls return at once unless claimed is true, so
    // repeated clicks don't open several checkouts.
    if (checkoutPending.value && !claimed) return
    if (productIds.isEmpty()) {
        checkoutPending.value = false
        status.value = "Nothing purchasable in your cart yet."
        return
    }
    // The pending flag is set before the coroutine starts, so the guard above already blocks a
    // second call made during this one.
    checkoutPending.value = true
    status.value = "Opening checkout..."
    PolyPlusClient.SCOPE.launch {
        val result = BillingService.checkoutAndOpen(productIds)
        // The outcome is applied on the main thread, where the pending flag, status and cart are
        // written.
        ClientPlatform.runOnMain {
            checkoutPending.value = false
            val failure = result.exceptionOrNull()
            status.value = if (failure == null) {
                checkoutSuccessMessage(result.getOrThrow())
            } else {
                checkoutFailureMessage(failure)
            }
            // The cart is trimmed only on a Completed outcome, and only of entries whose product
            // id was sent; any other outcome leaves the cart as it was.
            if (result.getOrNull() == BillingService.CheckoutOutcome.Completed) {
                cart.removeAll { it.storeProductId in productIds }
            }
        }
    }
}

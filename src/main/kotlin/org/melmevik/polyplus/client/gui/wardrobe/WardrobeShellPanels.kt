/*
 * Builds the wardrobe's side panes for the cart, a single store item and a bundle. Each pane is
 * wrapped in the private ShellPane card, which draws the heading, then the caller's content, then
 * an optional status line. The panes keep no state of their own except the preview source
 * requested in the store panel. Everything else comes in as parameters, and every user action goes
 * out through a callback. Whether a button is enabled depends on four things: whether the cart is
 * empty, ownership, whether the item is already in the cart, and whether the bundle can be bought.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.SurfaceKind
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.oneconfig.api.ui.v1.components.themedSurface
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.preview.PlayerPreview
import org.melmevik.polyplus.client.gui.preview.PreviewRotation
import org.melmevik.polyplus.client.network.http.responses.BundleInfo
import org.melmevik.polyplus.client.network.http.responses.CosmeticStoreInfo

/** The wardrobe's right-hand column panes: a card with a title, the [status] line and its [content]. */
@Composable
private fun ShellPane(title: String, status: String?, modifier: Modifier, content: @Composable ColumnScope.() -> Unit) {
    val theme = OneConfigTheme.current
    Column(
        modifier.themedSurface(SurfaceKind.Card, OneConfigTheme.shape(12.dp), interactive = false).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(title, color = theme.textColor, style = theme.typography.heading)
        content()
        // The status comes after the content, so it always sits at the bottom of the card. A null
        // status draws nothing.
        if (status != null) Text(status, color = theme.textColorSecondary, style = theme.typography.small)
    }
}

/** The cart: one row per entry with its price and a remove button, the total, and checkout. */
@Composable
fun WardrobeCartPane(
    cart: List<CartEntry>,
    status: String?,
    onClose: () -> Unit,
    onRemove: (String) -> Unit,
    onCheckout: () -> Unit,
) = ShellPane("Cart", status, Modifier.fillMaxWidth()) {
    // The empty message still leaves the Close and Checkout row below it, and Checkout stays
    // disabled in that case.
    if (cart.isEmpty()) Text("Your cart is empty.", color = OneConfigTheme.current.textColorSecondary)
    cart.forEach { entry ->
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(entry.name, modifier = Modifier.weight(1f), maxLines = 1)
            // The discount flag comes from discountRate being positive, not from comparing the two
            // prices.
            PriceLabel(entry.basePrice, entry.finalPrice, entry.discountRate > 0)
            // The entry is passed back to the caller by its key, not by its position in the list.
            TextButton("Remove", { onRemove(entry.key) })
        }
    }
    // Each entry adds its final price, else its base price, else 0, and the sum is taken in
    // Double. Example: a final price of 4.99 and an entry with only a base price of 2.50 give
    // 7.49.
    val total = cart.sumOf { (it.finalPrice ?: it.basePrice ?: 0f).toDouble() }.toFloat()
    // The total is shown as a final price with no base price and no discount, and only when the
    // cart has entries.
    if (cart.isNotEmpty()) PriceLabel(null, total, false)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        TextButton("Close", onClose)
        TextButton("Checkout", onCheckout, style = ControlStyle.Primary, enabled = cart.isNotEmpty())
    }
}

/** A store entry: its preview on [selectedVariant], price, variant chips and the buy actions. */
@Composable
fun StoreDetailPanel(
    item: CosmeticStoreInfo,
    selectedVariant: CosmeticVariantUi,
    status: String?,
    ownedIds: Set<Int>,
    inCart: Boolean,
    onSelectVariant: (Int) -> Unit,
    onAddToCart: (CosmeticStoreInfo, CosmeticVariantUi) -> Unit,
    onBuyNow: (CosmeticStoreInfo, CosmeticVariantUi) -> Unit,
    modifier: Modifier,
    previewRotation: PreviewRotation,
    onResetRotation: () -> Unit,
) = ShellPane(item.cartName(selectedVariant), status, modifier) {
    // Only the source is used. The preview follows the selected variant's artId, so it changes
    // when another variant is chosen.
    val (source, _) = rememberCosmeticPreviewSource(selectedVariant.artId, item.type)
    // weight(1f) gives the preview the column's spare height, and the reset button is drawn over
    // it.
    Box(Modifier.fillMaxWidth().weight(1f)) {
        PlayerPreview(Modifier.fillMaxWidth(), source, previewRotation, interactive = true)
        ResetRotationButton(previewRotation, onResetRotation)
    }
    item.description?.let { Text(it, color = OneConfigTheme.current.textColorSecondary, style = OneConfigTheme.current.typography.small) }
    val variants = item.uiVariants()
    // With a single variant no chips are shown, and the selection stays on that variant.
    if (variants.size > 1) VariantChips(variants, selectedVariant.id, onSelectVariant, ownedVariantIds = null)
    PriceLabel(item)
    // Ownership is checked for the selected variant's id, so choosing a different variant can
    // enable the buttons again.
    val owned = selectedVariant.id in ownedIds
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Buy now is disabled only when the variant is owned, so an item already in the cart can
        // still be bought directly.
        TextButton(if (inCart) "In cart" else "Add to cart", { onAddToCart(item, selectedVariant) }, enabled = !owned && !inCart)
        TextButton(if (owned) "Owned" else "Buy now", { onBuyNow(item, selectedVariant) }, style = ControlStyle.Primary, enabled = !owned)
    }
}

/** A store bundle: its description, price and the buy action (only a bundle with a store product sells). */
@Composable
fun BundleDetailPanel(bundle: BundleInfo, status: String?, onBuy: () -> Unit, modifier: Modifier) =
    ShellPane(bundle.name, status, modifier) {
        bundle.description?.let { Text(it, color = OneConfigTheme.current.textColorSecondary) }
        PriceLabel(bundle.basePrice, bundle.finalPrice, bundle.discounted)
        // The callback is always attached, but a bundle that is not purchasable shows a disabled
        // button.
        TextButton("Buy bundle", onBuy, style = ControlStyle.Primary, enabled = bundle.purchasable)
    }

package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.time.Duration
import java.time.Instant
import org.melmevik.oneconfig.api.ui.v1.components.Icon
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.cosmetics.outfits.SkinModel
import org.melmevik.polyplus.client.network.http.responses.CosmeticStoreInfo

// Small parts of the wardrobe grid's cards (WardrobeGridItemContent): the store's NEW badge rule,
// a store variant's animated preview, the kind icon a Mojang cape card shows by its title and the
// model line of a skin card; the marketplace preview's ownership tag.

/** How long after it is added to the store a cosmetic counts as new. */
private val NEW_ITEM_WINDOW: Duration = Duration.ofDays(14)

/** True for a store cosmetic added within the last [NEW_ITEM_WINDOW]; an unknown date is not new. */
internal fun Instant?.isNewItem(): Boolean = this != null && this.isAfter(Instant.now().minus(NEW_ITEM_WINDOW))

/** The animated preview the store lists for [variantId], if any. */
internal fun CosmeticStoreInfo.previewUrlFor(variantId: Int): String? = previewUrls[variantId]

/** Colours of the game's own interface, for cards that stand for game items. */
internal object MinecraftColors {
    val GRAY_77 = Color(0xFF777777)
}

/** Kinds of cosmetic a card can mark with an icon. */
internal enum class CosmeticKind(val icon: String) {
    CAPE("cape"),
}

/** The icon of [kind], in [tint]. */
@Composable
internal fun CosmeticKindIcon(kind: CosmeticKind, tint: Color) = Icon(kind.icon, null, Modifier.size(14.dp), tint)

/** A skin model's name as a skin card shows it ("Classic", "Slim"). */
internal fun getLabel(model: SkinModel): String = model.name

/**
 * The picked store item's tag on the try-on preview: "Owned" once the player has it, "NEW" while it
 * is new to the store, else nothing.
 */
@Composable
fun OwnershipBadge(owned: Boolean, createdAt: Instant?, modifier: Modifier) {
    val label = when {
        owned -> "Owned"
        createdAt.isNewItem() -> "NEW"
        else -> return
    }
    val theme = OneConfigTheme.current
    Text(
        label,
        modifier.background(if (owned) theme.chipBackground else theme.primary, RoundedCornerShape(6.dp)).padding(horizontal = 8.dp, vertical = 3.dp),
        color = theme.textColor,
        style = theme.typography.small,
        maxLines = 1,
    )
}

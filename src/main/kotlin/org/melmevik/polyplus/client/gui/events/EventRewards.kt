/*
 * Turns event rewards and grants into Compose UI: a title, art, and a short blurb before claiming,
 * then details after claiming. Each public function branches on the reward or grant type, so
 * Cosmetic, Coupon, External and Unknown each get their own wording and art, with generic text
 * wherever a field is null. Cosmetic store views come from RewardViews, read from its cache first
 * and fetched only on a miss, with CosmeticCatalog definitions as a further fallback for names and
 * types. Coupon grants show their code through CouponCode, whose button runs the copy and then
 * posts a notice.
 */
package org.melmevik.polyplus.client.gui.events

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import net.minecraft.class_310

import org.melmevik.design.ui.components.ControlSize
import org.melmevik.design.ui.components.ControlStyle
import org.melmevik.design.ui.components.Icon
import org.melmevik.design.ui.components.IconButton
import org.melmevik.design.ui.components.Text
import org.melmevik.design.ui.components.TextButton
import org.melmevik.design.ui.theme.PolyTheme
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalog
import org.melmevik.polyplus.client.gui.SocialNotices
import org.melmevik.polyplus.client.gui.rememberRemoteImage
import org.melmevik.polyplus.client.gui.wardrobe.CosmeticThumbnail
import org.melmevik.polyplus.client.gui.wardrobe.rememberCosmeticPreviewSource
import org.melmevik.polyplus.client.network.http.responses.CosmeticStoreView
import org.melmevik.polyplus.client.network.http.responses.CosmeticType
import org.melmevik.polyplus.client.network.http.responses.EventGrant
import org.melmevik.polyplus.client.network.http.responses.EventReward
import org.melmevik.polyplus.client.network.http.responses.RewardType
import org.melmevik.polyplus.client.utils.ClientPlatform

/** Line-art glyphs used as locked tile art and task markers. */
const val LOCK_ICON = "lock"
const val TICK_ICON = "tick"
const val TASK_ICON = "clipboard"
/**
 * Private, unlike the glyph names above, so only this file's external art and copy button can
 * reach them.
 */
private const val STAR_ICON = "star"
private const val COPY_ICON = "copy"

/**
 * A cosmetic's store view: the cached one if we have it, otherwise fetched once.
 */
@Composable
private fun rememberCosmeticView(id: Int): CosmeticStoreView? {
    // The state starts from the cached view and restarts whenever id changes, so a new id never
    // shows the old cosmetic's view.
    val view by produceState<CosmeticStoreView?>(RewardViews.cached(id), id) {
        // Fetches only on a cache miss; callers see null until the fetch finishes and then
        // recompose with the result.
        if (value == null) value = RewardViews.get(id)
    }
    return view
}

/** The name this reward should be called, with a generic fallback for each type. */
@Composable
fun rewardTitle(reward: EventReward): String = when (reward.type) {
    // Tries the store view's name, then the catalog's group name, then "Cosmetic", which is also
    // used when the reward has no cosmeticId.
    RewardType.Cosmetic -> reward.cosmeticId?.let { (rememberCosmeticView(it)?.name ?: CosmeticCatalog.getCosmeticDefinition(it)?.groupName) } ?: "Cosmetic"
    // An explicit name wins; otherwise the discount text gets its first letter capitalised, so a
    // discount text of "half off" becomes "Half off coupon".
    RewardType.Coupon -> reward.name ?: reward.discountText()?.let {
        "${it.replaceFirstChar { c -> c.uppercaseChar() }} coupon"
    } ?: "Coupon"
    RewardType.External -> reward.name ?: "Special reward"
    RewardType.Unknown -> "Reward"
}

/**
 * The reward's image: a real cosmetic render, a drawn voucher for coupons, or a
 * glyph where an external reward has no art.
 */
@Composable
fun RewardArt(reward: EventReward?, modifier: Modifier) {
    Box(modifier, contentAlignment = Alignment.Center) {
        when (reward?.type) {
            // A cosmetic reward with a null cosmeticId leaves the box empty rather than showing
            // the lock.
            RewardType.Cosmetic -> reward.cosmeticId?.let { CosmeticArt(it, Modifier.fillMaxSize()) }
            RewardType.Coupon -> CouponArt(reward)
            RewardType.External -> ExternalArt(reward.previewUrl, Modifier.fillMaxSize())
            // Nothing to show until the reward loads, and nothing to show if we don't
            // recognise it. Either way, a lock rather than something we'd have to invent.
            null, RewardType.Unknown -> Icon(LOCK_ICON, null, Modifier.size(20.dp), PolyTheme.current.mutedText)
        }
    }
}

/**
 * A render of the cosmetic, shared with the wardrobe's thumbnails.
 */
@Composable
private fun CosmeticArt(id: Int, modifier: Modifier) {
    val view = rememberCosmeticView(id)
    // Type resolution mirrors the title's: the store view first, then the catalog definition, then
    // Unknown while neither is known.
    val type = view?.type ?: CosmeticCatalog.getCosmeticDefinition(id)?.type ?: CosmeticType.Unknown
    // The tick is folded into the key below, so cosmetic 42 at tick 3 gets "event-42-3" and a new
    // tick yields a distinct key.
    val (source, tick) = rememberCosmeticPreviewSource(id, type)
    CosmeticThumbnail(
        source,
        type,
        "event-$id-$tick",
        modifier,
        false,
        view?.coverAssetId,
        id,
    )
}

/** A drawn voucher: the discount leads, with the marketplace label below it. */
@Composable
private fun CouponArt(reward: EventReward) {
    Column(
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Falls back to "Discount" when no discount text can be built, and capitalises the first
        // letter either way.
        Text(
            (reward.discountText() ?: "Discount").replaceFirstChar { it.uppercaseChar() },
            style = PolyTheme.current.typography.title.copy(fontSize = 20.sp, fontWeight = FontWeight.SemiBold),
            maxLines = 1,
            textAlign = TextAlign.Center,
        )
        Text("Marketplace coupon", color = PolyTheme.current.mutedText, style = PolyTheme.current.typography.small, maxLines = 1)
    }
}

/**
 * Shows the remote preview image, or a star glyph filling the same space while no image is
 * available.
 */
@Composable
private fun ExternalArt(url: String?, modifier: Modifier) {
    val image = rememberRemoteImage(url)
    if (image == null) {
        Box(modifier, contentAlignment = Alignment.Center) {
            Icon(STAR_ICON, null, Modifier.size(20.dp), PolyTheme.current.mutedText)
        }
    } else {
        // Padding comes before clip, so the rounded corners apply to the inset image and not the
        // full tile; FilterQuality.None keeps small pixel art sharp when it is scaled.
        Image(
            image,
            null,
            modifier
                .padding(12.dp)
                .clip(PolyTheme.shape(6.dp)),
            contentScale = ContentScale.Fit,
            filterQuality = FilterQuality.None,
        )
    }
}

/** A short word on what the reward is, for the modal before you've claimed anything. */
@Composable
fun RewardBlurb(reward: EventReward, modifier: Modifier = Modifier) = Text(
    when (reward.type) {
        RewardType.Cosmetic -> "Yours to keep. It goes straight to your wardrobe."
        // listOfNotNull drops the validity sentence when validDays is null, and the remaining
        // sentences are joined with a single space.
        RewardType.Coupon -> listOfNotNull(
            "A one-time code for the Marketplace.",
            reward.validDays?.let { "It works for ${plural(it.toLong(), "day")} after you claim it." },
        ).joinToString(" ")
        // An External reward's own message replaces the generic line when the server sends one.
        RewardType.External -> reward.message ?: "We'll get this one to you outside the game."
        RewardType.Unknown -> "Update PolyPlus to see this reward."
    },
    modifier,
    color = PolyTheme.current.mutedText,
    style = PolyTheme.current.typography.small,
)

/** What you actually received, once a reward has been claimed. */
@Composable
fun GrantDetails(grant: EventGrant, onWardrobe: () -> Unit, onMarketplace: () -> Unit, modifier: Modifier = Modifier) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        when (grant.type) {
            RewardType.Cosmetic -> {
                Text("It's in your wardrobe now.", color = PolyTheme.current.mutedText, style = PolyTheme.current.typography.small)
                TextButton("Open wardrobe", onWardrobe, Modifier.fillMaxWidth(), ControlStyle.Secondary, ControlSize.Large, fillWidth = true)
            }
            RewardType.Coupon -> {
                // A coupon grant without a code shows no code row, only the text and the
                // Marketplace button.
                grant.code?.let { CouponCode(it) }
                // expiresAt is parsed as an ISO-8601 date-time with offset; a missing value and an
                // unparseable one both become null and so get the no-expiry wording.
                val expiry = grant.expiresAt?.let { runCatching { java.time.OffsetDateTime.parse(it).toInstant() }.getOrNull() }
                Text(
                    if (expiry != null) "Use it at checkout before ${shortDate(expiry)}." else "Use it at checkout. It doesn't expire.",
                    color = PolyTheme.current.mutedText,
                    style = PolyTheme.current.typography.small,
                )
                TextButton("Open Marketplace", onMarketplace, Modifier.fillMaxWidth(), ControlStyle.Secondary, ControlSize.Large, fillWidth = true)
            }
            RewardType.External -> Text(
                grant.message ?: "We'll get this one to you outside the game.",
                color = PolyTheme.current.mutedText,
                style = PolyTheme.current.typography.small,
            )
            RewardType.Unknown -> Text("Claimed. Update PolyPlus to see what you got.", color = PolyTheme.current.mutedText, style = PolyTheme.current.typography.small)
        }
    }
}

/** A coupon code with a button that copies it. */
@Composable
fun CouponCode(code: String) {
    val shape = PolyTheme.shape(8.dp)
    // Clipping before the background rounds its corners, and the border uses the same shape; the
    // end padding is small because the copy button fills that side.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(PolyTheme.current.componentBackground)
            .border(1.dp, PolyTheme.current.borderColor, shape)
            .padding(start = 12.dp, top = 4.dp, end = 4.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the code all width left after the 30dp button, and long codes stay on
        // one line, ending in an ellipsis.
        Text(code, Modifier.weight(1f), style = PolyTheme.current.typography.body.copy(fontWeight = FontWeight.Medium), maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false)
        IconButton(COPY_ICON, "Copy code", { copy(code) }, Modifier.size(30.dp))
    }
}

private fun copy(text: String) {
    // runCatching discards any exception from this call, so the notice below is posted either way.
    runCatching { class_310.method_1551().field_1774.method_1455(text) }
    // The notice is handed to ClientPlatform.runOnMain instead of being emitted directly from the
    // click handler.
    ClientPlatform.runOnMain { SocialNotices.emit("Code copied") }
}

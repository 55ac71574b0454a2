/*
 * Renders a gift-code redemption form that checks input locally, sends the code to the gift-code
 * API on the client's coroutine scope, and then shows either an error line or the list of granted
 * rewards. RedeemCodePanel holds all state in four remembered values: the typed code, an in-flight
 * flag, an error message and the grant list. A non-null grant list switches the body from the form
 * to the results view. RedeemedReward draws one block per grant, looksLikeCode gates submission,
 * and redeemFailure turns failures into user text.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.OffsetDateTime
import kotlinx.coroutines.launch
import org.melmevik.design.ui.a11y.A11y
import org.melmevik.design.ui.components.ControlSize
import org.melmevik.design.ui.components.ControlStyle
import org.melmevik.design.ui.components.IconButton
import org.melmevik.design.ui.components.IconButtonStyle
import org.melmevik.design.ui.components.ScrollContainer
import org.melmevik.design.ui.components.SurfaceKind
import org.melmevik.design.ui.components.TextButton
import org.melmevik.design.ui.components.TextField
import org.melmevik.design.ui.components.Text
import org.melmevik.design.ui.components.themedSurface
import org.melmevik.design.ui.theme.PolyTheme
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.gui.socialSuccessText
import org.melmevik.polyplus.client.gui.events.CouponCode
import org.melmevik.polyplus.client.gui.events.rewardTitle
import org.melmevik.polyplus.client.gui.events.shortDate
import org.melmevik.polyplus.client.network.http.GiftCodesApi
import org.melmevik.polyplus.client.network.http.responses.EventGrant
import org.melmevik.polyplus.client.network.http.responses.EventReward
import org.melmevik.polyplus.client.network.http.responses.RewardType
import org.melmevik.polyplus.client.utils.ClientPlatform
import io.ktor.client.plugins.ResponseException

// Redeem-a-gift-code panel inside the Wardrobe. After a successful redeem the panel swaps
// to the granted-rewards view, with a "redeem another" reset, and the cosmetics are
// refreshed when a cosmetic or emote was granted.
//
// `framed` (default true) wraps the panel in a card surface with padding.

private const val MIN_CODE_LENGTH = 4
/**
 * The field accepts up to MAX_FIELD_LENGTH characters, more than a valid code, so an over-long
 * entry still reaches looksLikeCode and gets an explanatory message instead of being silently cut
 * off.
 */
private const val MAX_CODE_LENGTH = 32
private const val MAX_FIELD_LENGTH = 64

@Composable
fun RedeemCodePanel(
    onClose: () -> Unit,
    modifier: Modifier,
    framed: Boolean = true,
) {
    val theme = PolyTheme.current
    var code by remember { mutableStateOf("") }
    var working by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    // Null means the form is showing. Any list, even an empty one, switches to the results view,
    // and an empty list shows only the success heading with nothing under it.
    var granted by remember { mutableStateOf<List<EventGrant>?>(null) }

    // Both the Enter key and the button call this, and the working guard stops a second request
    // while one is in flight. Input is trimmed first, so "  ab-12 " is validated and sent as
    // "ab-12".
    fun submit() {
        if (working) return
        val entered = code.trim()
        val problem = when {
            entered.isEmpty() -> "Enter a code first."
            !looksLikeCode(entered) -> "Codes are 4 to 32 letters, numbers or dashes."
            else -> null
        }
        if (problem != null) {
            message = problem
            return
        }

        // Setting working before the launch disables the field and the button at once, and
        // clearing the message drops the error styling left from an earlier attempt.
        working = true
        message = null
        PolyPlusClient.SCOPE.launch {
            // Redeem the code, then refresh cosmetics if a cosmetic or emote was granted.
            val result = GiftCodesApi.redeem(entered)
            // Rewards are null on failure, so hasCosmetics is false and no refresh is triggered.
            // The refresh is started on the background scope before control is posted back to the
            // main thread.
            val rewards = result.getOrNull()
            val hasCosmetics = rewards?.any { it.cosmeticIds.isNotEmpty() || it.emoteIds.isNotEmpty() } == true
            if (hasCosmetics) PolyPlusClient.refreshCosmetics()
            // Compose state is written only on the main thread, and working is reset on both
            // outcomes so the form is usable again after an error.
            ClientPlatform.runOnMain {
                working = false
                result
                    .onSuccess {
                        granted = it
                        // The code is cleared on success so that "Redeem another code" returns to
                        // an empty field.
                        code = ""
                        A11y.announce("Code redeemed")
                    }
                    .onFailure { message = redeemFailure(it) }
            }
        }
    }

    val content: @Composable ColumnScope.() -> Unit = {
        val rewards = granted
        if (rewards != null) {
            Text(
                text = "Code redeemed",
                color = socialSuccessText,
                style = theme.typography.body.copy(fontWeight = FontWeight.Medium),
            )
            // The weight gives the reward list the column's leftover height and makes it scroll,
            // which keeps the reset button below it in view.
            ScrollContainer(modifier = Modifier.weight(1f)) {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    rewards.forEach { grant -> RedeemedReward(grant) }
                }
            }
            // Only granted needs resetting here, because the code was already cleared and the
            // message is null after a success.
            TextButton(
                label = "Redeem another code",
                onClick = {
                    granted = null
                },
                style = ControlStyle.Secondary,
                fillWidth = true,
            )
        } else {
            Text(
                text = "Enter a gift code to add its rewards to your account.",
                color = theme.textColorSecondary,
                style = theme.typography.small,
            )

            // Any edit clears the message, which also clears the error styling because isError is
            // derived from message.
            TextField(
                value = code,
                onValueChange = {
                    code = it
                    message = null
                },
                modifier = Modifier.fillMaxWidth(),
                label = "Gift code",
                enabled = !working,
                isError = message != null,
                size = ControlSize.Compact,
                placeholder = "Gift code",
                maxLength = MAX_FIELD_LENGTH,
                onSubmit = { submit() },
            )
            message?.let {
                Text(text = it, color = theme.textColorSecondary, style = theme.typography.small)
            }

            TextButton(
                label = if (working) "Redeeming..." else "Redeem",
                onClick = { submit() },
                style = ControlStyle.Primary,
                enabled = !working,
                fillWidth = true,
            )
        }
    }

    // The caller's modifier is applied first, and the card surface and padding are appended only
    // when framed is true.
    Column(
        modifier = modifier.then(
            if (framed) {
                Modifier
                    .themedSurface(SurfaceKind.Card, theme.shape(16.dp))
                    .padding(16.dp)
            } else {
                Modifier
            },
        ),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "Redeem a code",
                modifier = Modifier.weight(1f),
                color = theme.textColor,
                style = theme.typography.heading,
            )
            IconButton(
                icon = "close",
                description = "Close",
                onClick = onClose,
                style = IconButtonStyle.Framed,
                size = ControlSize.Compact,
            )
        }
        content()
    }
}

@Composable
private fun RedeemedReward(grant: EventGrant) {
    val theme = PolyTheme.current
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        when (grant.type) {
            RewardType.Cosmetic -> {
                // Only the first id is titled, with cosmetic ids taking priority over emote ids.
                // An emote id is still wrapped as a Cosmetic EventReward so it can go through
                // rewardTitle, and "Cosmetic" is used when both lists are empty.
                val id = grant.cosmeticIds.firstOrNull() ?: grant.emoteIds.firstOrNull()
                val title = id?.let { rewardTitle(EventReward(type = RewardType.Cosmetic, cosmeticId = it)) } ?: "Cosmetic"
                Text(text = title, color = theme.textColor, style = theme.typography.body.copy(fontWeight = FontWeight.Medium))
                Text(
                    text = "It's in your wardrobe now.",
                    color = theme.textColorSecondary,
                    style = theme.typography.small,
                )
            }
            RewardType.Coupon -> {
                Text(text = "Coupon", color = theme.textColor, style = theme.typography.body.copy(fontWeight = FontWeight.Medium))
                grant.code?.let { CouponCode(it) }
                // expiresAt is parsed as an ISO date-time with offset. A missing or unparseable
                // value yields null, and the text then says the coupon doesn't expire.
                val expiry = grant.expiresAt?.let {
                    runCatching { OffsetDateTime.parse(it).toInstant() }.getOrNull()
                }
                Text(
                    text = if (expiry != null) {
                        "Use it at checkout before ${shortDate(expiry)}."
                    } else {
                        "Use it at checkout. It doesn't expire."
                    },
                    color = theme.textColorSecondary,
                    style = theme.typography.small,
                )
            }
            RewardType.External -> {
                Text(
                    text = grant.name ?: "Special reward",
                    color = theme.textColor,
                    style = theme.typography.body.copy(fontWeight = FontWeight.Medium),
                )
                Text(
                    text = grant.message ?: "We'll get this one to you outside the game.",
                    color = theme.textColorSecondary,
                    style = theme.typography.small,
                )
            }
            // This covers a grant type the client does not recognise, so the user is only told to
            // update.
            RewardType.Unknown -> Text(
                text = "Update PolyPlus to see what you got.",
                color = theme.textColorSecondary,
                style = theme.typography.small,
            )
        }
    }
}

/**
 * Only ASCII letters, digits and dashes are accepted, and the length is checked inclusively. For
 * example, "AB1" fails at length 3, "AB_C1" fails on the underscore, and "GIFT-2024" passes.
 */
private fun looksLikeCode(code: String): Boolean =
    code.length in MIN_CODE_LENGTH..MAX_CODE_LENGTH && code.all { it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' || it == '-' }

// Map a failed redeem's HTTP status to a message, leaving anything else to the shared
// wardrobeFailure copy.
private fun redeemFailure(error: Throwable): String {
    // A failure that is not a ResponseException gives a null status, which falls through to the
    // shared wardrobeFailure text, as do any status codes not listed.
    val status = (error as? ResponseException)?.response?.status?.value
    return when (status) {
        404 -> "That code doesn't exist. Check it for typos."
        410 -> "This code has expired or run out."
        409 -> "You've already redeemed this code."
        400 -> "This code isn't active yet. Try again later."
        429 -> "Too many tries. Wait a few minutes and try again."
        else -> wardrobeFailure(error, "redeem that code")
    }
}

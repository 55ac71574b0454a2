/*
 * Builds the heading shown above one cape provider's section in the wardrobe. It reads shared cape
 * state (the global cape order, whether the provider is enabled, the locally shown winner and each
 * service's sign-in state) and turns it into a status label and an optional hint. It then lays
 * these out as a row with the provider name, an info tip, status badges and an optional editor
 * button, with the hint as a second line below. The order list is remembered against the order's
 * revision, so it is fetched again only when that revision changes.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.design.ui.components.Badge
import org.melmevik.design.ui.components.BadgeTone
import org.melmevik.design.ui.components.ControlSize
import org.melmevik.design.ui.components.Text
import org.melmevik.design.ui.components.TextButton
import org.melmevik.design.ui.theme.PolyTheme
import org.melmevik.polyplus.client.cosmetics.MojangCapeService
import org.melmevik.polyplus.client.cosmetics.capes.CapeOrder
import org.melmevik.polyplus.client.cosmetics.capes.CapeProvider
import org.melmevik.polyplus.compat.capes.CosmeticaCapeSource

// Heading row for one cape provider: name, info tip, status badges, editor button and an optional hint.
@Composable
fun CapeProviderHeading(
    provider: CapeProvider,
    hasCape: Boolean,
    online: Boolean,
    onStatus: (String) -> Unit,
) {
    val theme = PolyTheme.current
    val revision = CapeOrder.revision
    val winner = rememberLocalCapeWinner()
    val enabled = CapeOrder.isEnabled(provider)
    val order = remember(revision) { CapeOrder.order() }
    // May be null, and then no editor button is drawn.
    val editor = capeEditor(provider)

    // Branches are checked top to bottom, so a disabled provider always reads "Off in cape order",
    // whatever its sign-in state. For Mojang, any service state other than Ready or Unavailable
    // reads as "Loading".
    val status = when {
        !enabled -> "Off in cape order"
        provider == CapeProvider.POLYPLUS -> if (online) "Signed in" else "Online services off"
        provider == CapeProvider.MOJANG -> when (MojangCapeService.state) {
            is MojangCapeService.State.Ready -> "Signed in"
            is MojangCapeService.State.Unavailable -> "Unavailable"
            else -> "Loading"
        }
        provider == CapeProvider.COSMETICA ->
            if (CosmeticaCapeSource.signedIn()) "Signed in" else "Sign in to Cosmetica"
        else -> "Installed"
    }

    // Explains why this provider's cape isn't the one being shown, if that's the case.
    val hint = when {
        // This must stay above the generic disabled case, or Mojang would get the generic message.
        !enabled && provider == CapeProvider.MOJANG ->
            "Off in your cape order. Players without PolyPlus still see it."
        !enabled -> "Off in your cape order, so you won't see these capes."
        provider == CapeProvider.COSMETICA && !CosmeticaCapeSource.signedIn() ->
            "Cosmetica isn't signed in, so you can only show or hide its cape here."
        // Shown only when another provider wins and sits earlier in the order. For example, with
        // order [MOJANG, POLYPLUS], a POLYPLUS heading with a cape and winner MOJANG gives 0 < 1,
        // so the hint names Mojang. If the winner sat later in the order, no hint would be shown.
        hasCape && winner != null && winner != provider && order.indexOf(winner) < order.indexOf(provider) ->
            "Your cape from ${sourceName(winner)} shows instead because it's higher in your cape order."
        else -> null
    }

    Column(
        Modifier.fillMaxWidth().padding(top = 4.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        Row(
            Modifier.fillMaxWidth().height(28.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(provider.displayName, Modifier, theme.textColor, theme.typography.label)
            // Only the Mojang tip adds the rejoin note.
            InfoTip(
                if (provider == CapeProvider.MOJANG) whoSees(provider) + " Others see changes after you rejoin."
                else whoSees(provider)
            )
            // A disabled provider gets the Warning tone, so the "Off" status stands out.
            Badge(
                status,
                Modifier.height(18.dp),
                if (enabled) BadgeTone.Neutral else BadgeTone.Warning,
                style = TextStyle(fontSize = 10.sp),
                contentPadding = PaddingValues(horizontal = 6.dp)
            )
            // Needs both conditions, so a disabled provider never shows "Showing", even if it
            // equals winner.
            if (enabled && winner == provider) {
                Badge(
                    "Showing",
                    Modifier.height(18.dp),
                    BadgeTone.Accent,
                    style = TextStyle(fontSize = 10.sp),
                    contentPadding = PaddingValues(horizontal = 6.dp)
                )
            }
            // Weighted spacer takes the leftover width, pushing the editor button to the row's
            // right end.
            Spacer(Modifier.weight(1f))
            if (editor != null) {
                TextButton(
                    editor.label,
                    editor.icon,
                    remember(provider, onStatus) { { openCapeEditor(provider, onStatus) } },
                    size = ControlSize.Compact,
                    tooltip = null
                )
            }
        }
        // The second line appears only when one of the hint cases above matched.
        if (hint != null) {
            Text(
                hint,
                color = theme.textColorSecondary,
                style = theme.typography.small
            )
        }
    }
}

/*
 * Builds a settings card that names the cape currently shown on the local player and says who can
 * see it. It asks for the winning provider and the name of the mod cape under OTHER. It then turns
 * the winner into a display name and a detail line. The "Cape order" button sets local state that
 * opens the ordering sheet until that sheet is dismissed.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.melmevik.design.ui.components.SurfaceKind
import org.melmevik.design.ui.components.Text
import org.melmevik.design.ui.components.TextButton
import org.melmevik.design.ui.components.themedSurface
import org.melmevik.design.ui.theme.PolyTheme
import org.melmevik.polyplus.client.cosmetics.MojangCapeService
import org.melmevik.polyplus.client.cosmetics.MojangCapeState
import org.melmevik.polyplus.client.cosmetics.capes.CapeOrder
import org.melmevik.polyplus.client.cosmetics.capes.CapeProvider

/** Card showing which cape is currently visible on the local player, with a button to edit the cape order. */
@Composable
fun CapeSummary(polyPlusCape: String?) {
    val theme = PolyTheme.current
    // Null means no provider is currently showing a cape, and every branch below treats that case
    // separately.
    val winner = rememberLocalCapeWinner()
    val otherName = rememberModCapeName(CapeProvider.OTHER)
    // Remembered so the open or closed sheet survives recomposition, and reset to false when this
    // card leaves composition.
    var ordering by remember { mutableStateOf(false) }

    // POLYPLUS and MOJANG fall back to generic labels when no specific name is available, and any
    // provider not listed goes through modCapeName.
    val name = when (winner) {
        null -> "No cape is showing"
        CapeProvider.POLYPLUS -> polyPlusCape ?: "PolyPlus cape"
        // Name of the active Mojang cape, if the profile capes are loaded.
        CapeProvider.MOJANG -> (MojangCapeService.state as? MojangCapeState.Loaded)
            ?.capes?.firstOrNull { it.active }?.name ?: "Minecraft cape"
        // Uses the name remembered above instead of calling modCapeName.
        CapeProvider.OTHER -> otherName
        else -> modCapeName(winner)
    }

    // With winner MOJANG, polyPlusCape "Foo" and POLYPLUS disabled in the order, the extra
    // sentence is appended; if POLYPLUS is enabled but still loses, only whoSees(winner) is shown.
    val detail = when {
        winner == null -> "Equip a cape below, or check your cape order."
        // The PolyPlus cape is still rendered for PolyPlus users even when another provider wins locally.
        winner != CapeProvider.POLYPLUS && polyPlusCape != null && !CapeOrder.isEnabled(CapeProvider.POLYPLUS) ->
            whoSees(winner) + " Players with PolyPlus still see your PolyPlus cape."
        else -> whoSees(winner)
    }

    Row(
        Modifier
            .fillMaxWidth()
            .themedSurface(
                kind = SurfaceKind.Card,
                shape = PolyTheme.shape(16.dp),
            )
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight makes the text column take the leftover width, so the button keeps its natural
        // size at the right.
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                "Showing on you",
                color = theme.textColorSecondary,
                style = theme.typography.caption,
                maxLines = 1,
            )
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Weighted inside the inner row so a long name is cut with an ellipsis instead of
                // pushing the badge out.
                Text(
                    name,
                    Modifier.weight(1f),
                    color = theme.textColor,
                    style = theme.typography.label,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (winner != null) ProviderBadge(winner)
            }
            Text(
                detail,
                color = theme.textColorSecondary,
                style = theme.typography.small,
            )
        }
        TextButton(
            "Cape order",
            icon = "sort",
            onClick = { ordering = true },
        )
    }
    // Drawn outside the card only while ordering is true, and dismissing it clears the flag.
    if (ordering) CapeOrderSheet(onDismiss = { ordering = false })
}

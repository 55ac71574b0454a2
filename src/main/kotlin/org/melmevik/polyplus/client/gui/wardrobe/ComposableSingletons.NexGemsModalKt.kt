/*
 * Builds the body of the NexGems top-up dialog as a composable lambda on ColumnScope, taking its
 * dynamic values (waiting flag, status text, balance, required gems, item name, tiers) from
 * NexGemsService each time it composes. Content runs top to bottom: a header with a close icon, a
 * banner shown only while a payment is pending, a balance card that switches between a shortfall
 * warning and a plain balance, an instruction line, one pack row per tier, and a bottom Close
 * button. The lambda keeps no state of its own beyond remembered callbacks, and every action is
 * handed back to NexGemsService through closeModal, refreshBalanceNow or startCheckout.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.DialogTitle
import org.melmevik.oneconfig.api.ui.v1.components.IconButton
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.cosmetics.NexGemsService
import org.melmevik.polyplus.client.gui.RasterImage
import org.melmevik.polyplus.client.gui.socialTextSecondary

/**
 * Content of the NexGems top-up modal dialog: header, payment status,
 * balance summary, the PayNow tiers and a Close button.
 */
internal val nexGemsModalContent: @Composable ColumnScope.() -> Unit = {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Header with title + close.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon and title are grouped in their own row so that the outer SpaceBetween
            // arrangement treats them as one item and pushes the close icon to the right edge.
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                RasterImage(
                    "assets/polyplus/mainmenu/nexgems.png",
                    Modifier.size(24.dp)
                )
                DialogTitle(text = "NexGems Store")
            }
            // Remembering the function reference hands IconButton the same onClick instance on
            // every recomposition; the bottom Close button remembers its own reference to the same
            // closeModal.
            val closeModal = remember { NexGemsService::closeModal }
            IconButton(
                iconResource = "close",
                description = "Close",
                onClick = closeModal
            )
        }

        // Pay Now pending / status banner.
        if (NexGemsService.isWaitingPayment) {
            // Shown only while isWaitingPayment is true; when it is false the balance card
            // directly follows the header.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0x3310B981))
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                RasterImage(
                    "assets/polyplus/mainmenu/nexgems.png",
                    Modifier.size(20.dp)
                )
                // weight(1f) gives the message all width left over after the icon and the Refresh
                // button, so long statuses wrap instead of pushing the button out; an empty or
                // whitespace-only status falls back to the default sentence.
                Text(
                    text = NexGemsService.statusMessage.ifBlank { "PayNow checkout opened in your browser." },
                    modifier = Modifier.weight(1f),
                    color = Color(0xFF34D399),
                    style = OneConfigTheme.current.typography.body.copy(
                        fontWeight = FontWeight.SemiBold,
                        fontSize = 13.sp
                    )
                )
                // Created once with no keys, so Refresh keeps one handler for the life of this
                // composition and only asks the service to reload the balance.
                val refresh = remember { { NexGemsService.refreshBalanceNow() } }
                TextButton(
                    text = "Refresh",
                    onClick = refresh,
                    controlStyle = ControlStyle.Secondary,
                    controlSize = ControlSize.Regular
                )
            }
        }

        // Balance / required-gems summary card.
        val balance = NexGemsService.balance
        // The warning card needs both a positive requirement and a shortfall: required 500 with
        // balance 320 shows the warning with 180 more needed, while required 500 with balance 500,
        // or required 0, shows the plain balance row.
        val required = NexGemsService.modalRequiredGems
        // A blank item name falls back to the generic label so the warning sentence still reads
        // correctly.
        val item = NexGemsService.modalItemName.ifBlank { "Cart items" }
        if (required > 0 && required > balance) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0x33F59E0B))
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(3.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = "You need $required NexGems to purchase $item.",
                    color = Color(0xFFF59E0B),
                    style = OneConfigTheme.current.typography.body.copy(
                        fontWeight = FontWeight.Bold,
                        fontSize = 14.sp
                    )
                )
                // The difference is always at least 1 here because the guard above only admits
                // required greater than balance.
                Text(
                    text = "Current Balance: $balance NexGems (${required - balance} more needed)",
                    color = Color(0xFFE2E8F0),
                    style = OneConfigTheme.current.typography.small.copy(fontSize = 12.sp)
                )
            }
        } else {
            // This branch covers both an affordable purchase and no requirement at all (required
            // of zero or less).
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0x22F59E0B))
                    .padding(10.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "Current Balance: $balance NexGems",
                    color = Color(0xFFFBBF24),
                    style = OneConfigTheme.current.typography.body.copy(fontWeight = FontWeight.SemiBold)
                )
            }
        }

        Text(
            text = "Select a NexGems pack to top up securely via PayNow.",
            color = socialTextSecondary,
            style = OneConfigTheme.current.typography.body.copy(fontSize = 13.sp),
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(vertical = 2.dp)
        )

        // Tier rows: vertical stack of pack rows.
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Rows appear in the order of TIERS; an empty list leaves this column with no
            // children.
            for (tier in NexGemsService.TIERS) {
                // Stable lambda per tier so Compose can skip
                // re-composing NexGemsPackRow when the parent state
                // changes but `tier` hasn't.
                val onCheckout: () -> Unit = remember(tier) { { NexGemsService.startCheckout(tier) } }
                NexGemsPackRow(tier, onCheckout)
            }
        }

        // Arrangement.End right-aligns the only child, the Close button, under the pack list.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 4.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top
        ) {
            // This remember belongs to the bottom row's scope, separate from the header's, but
            // both resolve to the same closeModal call.
            val closeModal = remember { NexGemsService::closeModal }
            TextButton(
                text = "Close",
                onClick = closeModal,
                controlStyle = ControlStyle.Secondary,
                controlSize = ControlSize.Large
            )
        }
    }
}

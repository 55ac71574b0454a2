package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.ModalDialog
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.cosmetics.NexGemsService
import org.melmevik.polyplus.client.cosmetics.NexGemsTier

/**
 * The NexGems top-up dialog, shown while [NexGemsService] has it open; [onCredited] hears of each
 * rise of the balance (a paid pack) with the gems it added.
 */
@Composable
fun NexGemsModal(onCredited: (Int) -> Unit) {
    val balance = NexGemsService.balance
    var seen by remember { mutableIntStateOf(balance) }
    LaunchedEffect(balance) {
        if (balance > seen) onCredited(balance - seen)
        seen = balance
    }
    if (NexGemsService.modalOpen) ModalDialog(onDismiss = NexGemsService::closeModal, width = 420.dp, content = nexGemsModalContent)
}

/** One pack of the top-up dialog: its name, gems and bonus, and a button with its price that opens its checkout. */
@Composable
internal fun NexGemsPackRow(tier: NexGemsTier, onCheckout: () -> Unit) {
    val theme = OneConfigTheme.current
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(tier.name, color = theme.textColor, style = theme.typography.body)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("${tier.gems} NexGems", color = theme.textColor, style = theme.typography.small)
                tier.bonus?.let { Text(it, color = Color(0xFF34D399), style = theme.typography.small) }
            }
        }
        TextButton(tier.priceLabel, onClick = onCheckout, style = ControlStyle.Primary)
    }
}

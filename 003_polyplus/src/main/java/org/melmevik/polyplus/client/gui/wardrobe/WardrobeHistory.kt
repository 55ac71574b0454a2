/*
 * Shows the purchase history in the wardrobe. HistoryScreen loads transactions from BillingService
 * whenever ownedIds or reloadKey change, and keeps the list, a loading flag and an error message
 * in remembered state. It then shows either a centered note or a scrolling list of TransactionRow
 * entries, and each row gets its status color from statusColor. When framed is false the content
 * is laid out without the rounded card, border and padding.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.cosmetics.BillingService
import org.melmevik.polyplus.client.gui.SocialText
import org.melmevik.polyplus.client.gui.mutedText
import org.melmevik.polyplus.client.gui.ppShape
import org.melmevik.polyplus.client.gui.socialDangerText
import org.melmevik.polyplus.client.gui.socialSuccessText
import org.melmevik.polyplus.client.gui.socialWarnText
import org.melmevik.polyplus.client.network.http.responses.TransactionInfo
import org.melmevik.polyplus.client.network.http.responses.TransactionStatus

@Composable
fun HistoryScreen(ownedIds: Set<Int>, reloadKey: Int, framed: Boolean = true) {
    // Remembered state survives recomposition, so the last successful list stays in place while a
    // reload runs.
    val transactions = remember { mutableStateOf<List<TransactionInfo>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val loadError = remember { mutableStateOf<String?>(null) }
    // A change to either key cancels the running load and starts a new one; a failure sets only
    // the error text and leaves the earlier list as it was.
    LaunchedEffect(ownedIds, reloadKey) {
        loading.value = true
        loadError.value = null
        BillingService.fetchTransactions()
            .onSuccess { transactions.value = it }
            .onFailure { loadError.value = it.wardrobeFailure("load your purchase history") }
        // This runs after both success and failure, so the loading note cannot stay up once the
        // fetch returns.
        loading.value = false
    }
    Box(
        modifier = Modifier.fillMaxSize().then(if (framed) Modifier
            .clip(ppShape(12.dp))
            .background(cardBrush())
            .border(1.dp, OneConfigTheme.current.borderColor, ppShape(12.dp))
            .padding(18.dp) else Modifier),
    ) {
        // The branches are checked in order and each note needs an empty list. For example, a
        // reload that fails while three transactions are cached shows those three rows with the
        // error above them, not the bare error note.
        when {
            loading.value && transactions.value.isEmpty() -> CenteredNote("Loading transactions...")
            loadError.value != null && transactions.value.isEmpty() -> CenteredNote(loadError.value!!)
            transactions.value.isEmpty() -> CenteredNote("No transactions yet.")
            else -> Column(verticalArrangement = Arrangement.spacedBy(9.dp)) {
                // This is the error from a failed reload, shown above the older results.
                loadError.value?.let { SocialText(it, 12.sp, color = OneConfigTheme.current.textColorSecondary) }
                LazyColumn(verticalArrangement = Arrangement.spacedBy(9.dp)) {
                    // Keys let rows keep their identity as the list changes; LazyColumn needs
                    // every id to be unique.
                    items(transactions.value, key = { it.id }) { tx ->
                        TransactionRow(tx)
                    }
                }
            }
        }
    }
}

@Composable
private fun TransactionRow(tx: TransactionInfo) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(ppShape(8.dp))
            .border(1.dp, OneConfigTheme.current.borderColor, ppShape(8.dp))
            .padding(horizontal = 13.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) takes the spare width, which pushes the amount and status to the row's right
        // end.
        Column(modifier = Modifier.weight(1f)) {
            SocialText("Order #${tx.id}", 14.sp, color = OneConfigTheme.current.textColor, fontWeight = FontWeight.Medium)
            SocialText(tx.provider.displayName, 12.sp, color = OneConfigTheme.current.textColorSecondary)
        }
        // The amount is optional, and the price text is left out when it is null.
        tx.amount?.let {
            SocialText(money(it.toFloat(), tx.currency), 14.sp, color = OneConfigTheme.current.textColor, fontWeight = FontWeight.Medium)
        }
        SocialText(tx.status.displayName, 12.sp, color = statusColor(tx.status), fontWeight = FontWeight.Medium)
    }
}

@Composable
private fun statusColor(status: TransactionStatus): Color = when (status) {
    TransactionStatus.Completed -> socialSuccessText
    TransactionStatus.Pending -> socialWarnText
    TransactionStatus.Failed -> socialDangerText
    // Refunds, chargebacks and Unknown share the muted color with no separate tint.
    TransactionStatus.Refunded, TransactionStatus.PartiallyRefunded, TransactionStatus.Chargeback -> mutedText
    TransactionStatus.Unknown -> mutedText
}

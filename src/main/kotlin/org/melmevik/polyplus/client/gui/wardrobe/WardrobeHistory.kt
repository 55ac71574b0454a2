/*
 * Renders a player's purchase history as a scrollable list of transaction rows, optionally inside
 * a card frame. HistoryScreen keeps three pieces of Compose state (the list, a loading flag and an
 * error message) and passes all three to loadTransactions whenever ownedIds or reloadKey changes.
 * It then picks one of four views from that state. Each transaction becomes a TransactionRow
 * showing its id, provider, optional amount and a status badge. The badge's tone and text colour
 * come from statusTone and statusInk, which both give refunds, chargebacks and unknown states the
 * same neutral look.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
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
import org.melmevik.oneconfig.api.ui.v1.components.Badge
import org.melmevik.oneconfig.api.ui.v1.components.BadgeColors
import org.melmevik.oneconfig.api.ui.v1.components.BadgeTone
import org.melmevik.oneconfig.api.ui.v1.components.EmptyState
import org.melmevik.oneconfig.api.ui.v1.components.LoadState
import org.melmevik.oneconfig.api.ui.v1.components.ScrollContainer
import org.melmevik.oneconfig.api.ui.v1.components.SurfaceKind
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.themedSurface
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.socialDangerText
import org.melmevik.polyplus.client.gui.socialSuccessText
import org.melmevik.polyplus.client.gui.socialWarnText
import org.melmevik.polyplus.client.network.http.responses.TransactionInfo
import org.melmevik.polyplus.client.network.http.responses.TransactionStatus

@Composable
internal fun HistoryScreen(
    ownedIds: Set<Int>,
    reloadKey: Int,
    framed: Boolean = true
) {
    // The state is remembered across recompositions. The loading flag starts true, so the first
    // frame shows the loading message rather than "No transactions yet." before any load has run.
    val transactions = remember { mutableStateOf<List<TransactionInfo>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val loadError = remember { mutableStateOf<String?>(null) }

    // Both values are effect keys, so a change to either cancels the running coroutine and starts
    // a fresh load. Bumping reloadKey forces a reload even when the owned set is unchanged.
    LaunchedEffect(ownedIds, reloadKey) {
        loadTransactions(loading, loadError, transactions)
    }

    // When framed is false, the extra modifier is empty, so the box fills its parent with no card
    // surface and no 18.dp padding.
    Box(
        Modifier
            .fillMaxSize()
            .then(
                if (framed) Modifier
                    .themedSurface(
                        kind = SurfaceKind.Card,
                        shape = OneConfigTheme.shape(12.dp)
                    )
                    .padding(18.dp)
                else Modifier
            )
    ) {
        // Branch order matters: the loading and error views replace the list only while it is
        // empty. For example, with 3 rows loaded and an error set, the else branch runs and shows
        // the error line above the 3 rows.
        when {
            loading.value && transactions.value.isEmpty() -> {
                EmptyState(
                    title = "Loading transactions...",
                    modifier = Modifier.fillMaxSize()
                )
            }
            // The null check in this condition is what the !! below relies on, because both reads
            // happen in the same composition.
            loadError.value != null && transactions.value.isEmpty() -> {
                EmptyState(
                    title = "Couldn't load your purchase history",
                    loadState = LoadState.Error(loadError.value!!),
                    modifier = Modifier.fillMaxSize()
                )
            }
            // This branch is reached only when loading is false and there is no error, so it means
            // a finished load that returned no transactions.
            transactions.value.isEmpty() -> {
                EmptyState(
                    title = "No transactions yet.",
                    modifier = Modifier.fillMaxSize()
                )
            }
            else -> Column(verticalArrangement = Arrangement.spacedBy(9.dp)) {
                loadError.value?.let {
                    Text(
                        it,
                        color = OneConfigTheme.current.textColorSecondary,
                        style = OneConfigTheme.current.typography.small
                    )
                }
                // The same list state goes to ScrollContainer and LazyColumn so the container
                // follows the list's scroll position.
                val listState = rememberLazyListState()
                ScrollContainer(listState) {
                    LazyColumn(
                        state = listState,
                        modifier = Modifier,
                        verticalArrangement = Arrangement.spacedBy(9.dp)
                    ) {
                        // Keying rows by id keeps each row's identity when a reload reorders the
                        // list. LazyColumn requires the keys to be unique, so two transactions
                        // with the same id would fail at runtime.
                        items(transactions.value, key = TransactionInfo::id) { TransactionRow(it) }
                    }
                }
            }
        }
    }
}

@Composable
private fun TransactionRow(tx: TransactionInfo) {
    val shape = OneConfigTheme.shape(8.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .border(1.dp, OneConfigTheme.current.borderColor, shape)
            .padding(horizontal = 13.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(13.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A weight of 1f lets the text column take all width left over, which pushes the amount
        // and badge to the row's right end.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                "Order #${tx.id}",
                color = OneConfigTheme.current.textColor,
                style = OneConfigTheme.current.typography.body.copy(fontWeight = FontWeight.Medium)
            )
            Text(
                tx.provider.displayName,
                color = OneConfigTheme.current.textColorSecondary,
                style = OneConfigTheme.current.typography.small
            )
        }
        // When amount is null, the price is left out of the row entirely; otherwise money formats
        // it together with the transaction's currency.
        tx.amount?.let { amount ->
            Text(
                money(amount, tx.currency),
                color = OneConfigTheme.current.textColor,
                style = OneConfigTheme.current.typography.body.copy(fontWeight = FontWeight.Medium)
            )
        }
        // With a transparent border and zero padding, the badge shows as bare coloured text,
        // coloured by statusInk.
        Badge(
            text = tx.status.displayName,
            tone = statusTone(tx.status),
            colors = BadgeColors(border = Color.Transparent, text = statusInk(tx.status)),
            textStyle = androidx.compose.ui.text.TextStyle(fontSize = 12.sp),
            contentPadding = PaddingValues(0.dp)
        )
    }
}

/**
 * Status colour for the transaction-history badge. Success/warning/danger use the
 * social-status text colours; the remaining states use the muted text colour.
 */
@Composable
private fun statusInk(status: TransactionStatus): Color = when (status) {
    TransactionStatus.Completed -> socialSuccessText
    TransactionStatus.Pending -> socialWarnText
    TransactionStatus.Failed -> socialDangerText
    TransactionStatus.Refunded,
    TransactionStatus.PartiallyRefunded,
    TransactionStatus.Chargeback,
    TransactionStatus.Unknown -> OneConfigTheme.current.mutedText
}

/**
 * This follows the same grouping as statusInk, case for case. The when has no else branch, so
 * adding a new status means both functions must be updated before the code compiles.
 */
private fun statusTone(status: TransactionStatus): BadgeTone = when (status) {
    TransactionStatus.Completed -> BadgeTone.Success
    TransactionStatus.Pending -> BadgeTone.Warning
    TransactionStatus.Failed -> BadgeTone.Danger
    TransactionStatus.Refunded,
    TransactionStatus.PartiallyRefunded,
    TransactionStatus.Chargeback,
    TransactionStatus.Unknown -> BadgeTone.Neutral
}

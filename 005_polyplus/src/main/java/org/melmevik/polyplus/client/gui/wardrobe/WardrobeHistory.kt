/*
 * Shows a user's purchase history as a scrollable list of order rows, or as a single message while
 * loading, on error, or when there are no orders. HistoryScreen keeps the list, a loading flag and
 * an error text in Compose state, and loadHistory fills them through three setter callbacks.
 * TransactionRow draws each order. statusInk and statusTone map the same TransactionStatus groups
 * to a text color and a badge tone, so they must be kept in step.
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.design.ui.components.Badge
import org.melmevik.design.ui.components.BadgeColors
import org.melmevik.design.ui.components.BadgeTone
import org.melmevik.design.ui.components.EmptyState
import org.melmevik.design.ui.components.LoadState
import org.melmevik.design.ui.components.ScrollContainer
import org.melmevik.design.ui.components.SurfaceKind
import org.melmevik.design.ui.components.Text
import org.melmevik.design.ui.components.themedSurface
import org.melmevik.design.ui.theme.PolyTheme
import org.melmevik.polyplus.client.gui.socialDangerText
import org.melmevik.polyplus.client.gui.socialSuccessText
import org.melmevik.polyplus.client.gui.socialWarnText
import org.melmevik.polyplus.client.network.http.responses.TransactionInfo
import org.melmevik.polyplus.client.network.http.responses.TransactionStatus

/**
 * Any change to ownedIds or reloadKey restarts the load; optional framing draws the content inside
 * a padded card.
 */
@Composable
fun HistoryScreen(
    ownedIds: Set<Int>,
    reloadKey: Int,
    framed: Boolean = true,
) {
    // These three values survive recomposition through remember and are written only by the
    // callbacks passed to loadHistory.
    var transactions by remember { mutableStateOf<List<TransactionInfo>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var loadError by remember { mutableStateOf<String?>(null) }

    // LaunchedEffect cancels the running load and starts a new one whenever either key changes, so
    // reloading can be triggered by bumping reloadKey.
    LaunchedEffect(ownedIds, reloadKey) { loadHistory({ loading = it }, { loadError = it }, { transactions = it }) }

    // Optionally wraps the content in a padded card.
    val frame = if (framed) {
        Modifier
            .themedSurface(SurfaceKind.Card, PolyTheme.shape(12.dp))
            .padding(18.dp)
    } else Modifier
    Box(
        modifier = Modifier
            .fillMaxSize()
            .then(frame),
        contentAlignment = Alignment.TopStart,
    ) {
        // Branch order matters: the loading and error screens appear only while the list is empty,
        // so a reload that already has data keeps showing the old rows.
        when {
            loading && transactions.isEmpty() -> EmptyState("Loading transactions...", Modifier.fillMaxSize())
            // The !! is needed because a delegated var cannot be smart-cast, and the condition has
            // just checked that it is not null.
            loadError != null && transactions.isEmpty() -> EmptyState(
                "Couldn't load your purchase history",
                Modifier.fillMaxSize(),
                state = LoadState.Error(loadError!!),
            )
            // Reached when loading is false, or when there is an error but no rows, and the list
            // is empty.
            transactions.isEmpty() -> EmptyState("No transactions yet.", Modifier.fillMaxSize())
            else -> Column(verticalArrangement = Arrangement.spacedBy(9.dp)) {
                // An error with rows already present appears as a small line above the list
                // instead of replacing it.
                loadError?.let {
                    Text(it, color = PolyTheme.current.textColorSecondary, style = PolyTheme.current.typography.small)
                }
                // The same state object goes to ScrollContainer and to LazyColumn, so the
                // container follows the list's scroll position.
                val listState = rememberLazyListState()
                ScrollContainer(listState) {
                    LazyColumn(
                        state = listState,
                        verticalArrangement = Arrangement.spacedBy(9.dp),
                    ) {
                        // Keying by id keeps each row's identity across reloads, and LazyColumn
                        // requires these keys to be unique.
                        items(transactions, key = { it.id }) { tx ->
                            TransactionRow(tx)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Lays out one order: its id and provider on the left, the optional amount, then a status badge.
 */
@Composable
private fun TransactionRow(tx: TransactionInfo) {
    // The same shape is used for clipping and for the border, so the outline matches the clipped
    // corners.
    val rowShape = PolyTheme.shape(8.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(rowShape)
            .border(1.dp, PolyTheme.current.borderColor, rowShape)
            .padding(horizontal = 13.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f makes this column take all leftover width, which pushes the amount and the
        // badge to the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text("Order #${tx.id}", color = PolyTheme.current.textColor, style = PolyTheme.current.typography.body.copy(fontWeight = FontWeight.Medium))
            Text(tx.provider.displayName, color = PolyTheme.current.textColorSecondary, style = PolyTheme.current.typography.small)
        }
        // A transaction with a null amount shows no price text.
        tx.amount?.let {
            Text(money(it, tx.currency), color = PolyTheme.current.textColor, style = PolyTheme.current.typography.body.copy(fontWeight = FontWeight.Medium))
        }
        // The transparent background and zero padding make the badge look like colored text, with
        // the color taken from statusInk.
        Badge(
            text = tx.status.displayName,
            tone = statusTone(tx.status),
            colors = BadgeColors(background = Color.Transparent, content = statusInk(tx.status)),
            textStyle = TextStyle(fontSize = 12.sp),
            contentPadding = PaddingValues(0.dp),
        )
    }
}

// Text color used for each transaction status.
@Composable
private fun statusInk(status: TransactionStatus): Color = when (status) {
    // The when has no else branch, so a new TransactionStatus value will not compile until it has
    // a branch here and in statusTone.
    TransactionStatus.Completed -> socialSuccessText
    TransactionStatus.Pending -> socialWarnText
    TransactionStatus.Failed -> socialDangerText
    TransactionStatus.Refunded,
    TransactionStatus.PartiallyRefunded,
    TransactionStatus.Chargeback,
    TransactionStatus.Unknown -> PolyTheme.current.mutedText
}

/**
 * Uses the same status groups as statusInk: success, warning, danger, and neutral for every other
 * status.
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

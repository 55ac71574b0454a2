package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.runtime.MutableState
import java.util.Currency
import java.util.Locale
import org.melmevik.polyplus.client.cosmetics.BillingService
import org.melmevik.polyplus.client.network.http.responses.TransactionInfo

/**
 * Loads the account's orders into the purchase history's state: [loading] is on while it runs, a
 * failure leaves the last list and sets [loadError], a success replaces [transactions] and clears it.
 */
internal suspend fun loadTransactions(
    loading: MutableState<Boolean>,
    loadError: MutableState<String?>,
    transactions: MutableState<List<TransactionInfo>>,
) {
    loading.value = true
    BillingService.fetchTransactions()
        .onSuccess { transactions.value = it; loadError.value = null }
        .onFailure { loadError.value = wardrobeFailure(it, "load your purchase history") }
    loading.value = false
}

/** [amount] in [currency] as the history shows it: the currency's symbol and two decimals ("$4.99"). */
internal fun money(amount: Double, currency: String): String {
    val symbol = runCatching { Currency.getInstance(currency.uppercase(Locale.ROOT)).getSymbol(Locale.US) }.getOrDefault("$currency ")
    return symbol + String.format(Locale.ROOT, "%.2f", amount)
}

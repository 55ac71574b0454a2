package org.melmevik.polyplus.client.cosmetics

import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.PolyPlusConfig
import org.melmevik.polyplus.client.network.http.getBodyAuthorized
import org.melmevik.polyplus.client.network.http.responses.TransactionInfo

/** The store's checkout: how a checkout ended, the refusal of an item already owned, and the account's orders. */
object BillingService {
    /** The account's store orders, newest first as the backend lists them; a failure or non-2xx answer is a failed result. */
    suspend fun fetchTransactions(): Result<List<TransactionInfo>> =
        PolyPlusClient.HTTP.getBodyAuthorized("${PolyPlusConfig.apiUrl}/account/transactions")

    enum class CheckoutOutcome {
        /** The checkout page was opened in the browser; the purchase completes there. */
        Opened,
        /** The purchase went through and the items were added. */
        Completed,
    }

    /** The account already owns what the checkout was asked for. */
    class AlreadyOwnedException(message: String? = null) : Exception(message)
}

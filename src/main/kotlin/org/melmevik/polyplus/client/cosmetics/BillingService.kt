package org.melmevik.polyplus.client.cosmetics

import io.ktor.client.call.body
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.PolyPlusConfig
import org.melmevik.polyplus.client.network.http.SocialApi
import org.melmevik.polyplus.client.network.http.getBodyAuthorized
import org.melmevik.polyplus.client.network.http.responses.CreateCheckoutRequest
import org.melmevik.polyplus.client.network.http.responses.CreateCheckoutResponse
import org.melmevik.polyplus.client.network.http.responses.TransactionInfo
import org.melmevik.polyplus.client.network.http.runSuspendCatching
import org.melmevik.polyplus.client.utils.ClientPlatform

/** The store's checkout: how a checkout ended, the refusal of an item already owned, and the account's orders. */
object BillingService {
    /** The account's store orders, newest first as the backend lists them; a failure or non-2xx answer is a failed result. */
    suspend fun fetchTransactions(): Result<List<TransactionInfo>> =
        PolyPlusClient.HTTP.getBodyAuthorized("${PolyPlusConfig.apiUrl}/account/transactions")

    /**
     * Asks the store for a checkout of [productIds] for the local player and opens its page in the browser; the
     * purchase completes there (Opened), unless the store answers it as done already (Completed). A failure or
     * non-2xx answer is a failed result.
     */
    suspend fun checkoutAndOpen(productIds: List<String>): Result<CheckoutOutcome> = runSuspendCatching {
        val checkout = SocialApi.authorized {
            url("${PolyPlusConfig.apiUrl}/store/checkout")
            method = HttpMethod.Post
            contentType(ContentType.Application.Json)
            setBody(CreateCheckoutRequest(ClientPlatform.localPlayerUuid().toString(), productIds))
        }.body<CreateCheckoutResponse>()
        if (checkout.completed) CheckoutOutcome.Completed
        else CheckoutOutcome.Opened.also { ClientPlatform.openUri(checkout.url) }
    }

    enum class CheckoutOutcome {
        /** The checkout page was opened in the browser; the purchase completes there. */
        Opened,
        /** The purchase went through and the items were added. */
        Completed,
    }

    /** The account already owns what the checkout was asked for. */
    class AlreadyOwnedException(message: String? = null) : Exception(message)
}

package org.melmevik.polyplus.client.cosmetics

/** The store's checkout: how a checkout ended, and the refusal of an item already owned. */
object BillingService {
    enum class CheckoutOutcome {
        /** The checkout page was opened in the browser; the purchase completes there. */
        Opened,
        /** The purchase went through and the items were added. */
        Completed,
    }

    /** The account already owns what the checkout was asked for. */
    class AlreadyOwnedException(message: String? = null) : Exception(message)
}

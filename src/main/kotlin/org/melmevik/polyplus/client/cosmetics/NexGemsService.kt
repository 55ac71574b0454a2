package org.melmevik.polyplus.client.cosmetics

import org.melmevik.polyplus.client.social.GalaAccountService

/** The NexGems of the signed-in Gala account: its balance, kept on the account. */
object NexGemsService {
    val balance: Int get() = GalaAccountService.account?.balance ?: 0

    /** Adds [amount] to the balance and stores the account; nothing while signed out. */
    fun credit(amount: Int) = GalaAccountService.updateBalance(balance + amount)
}

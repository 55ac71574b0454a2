package org.melmevik.polyplus.client.cosmetics

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.launch
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.social.GalaAccountService

/**
 * The NexGems of the signed-in Gala account: its balance, kept on the account, what it paid for
 * this session, and the top-up dialog shown when a purchase costs more than the balance.
 */
object NexGemsService {
    val balance: Int get() = GalaAccountService.account?.balance ?: 0

    /** Adds [amount] to the balance and stores the account; nothing while signed out. */
    fun credit(amount: Int) = GalaAccountService.updateBalance(balance + amount)

    /** Whether the balance covers [gems]. */
    fun hasEnough(gems: Int): Boolean = balance >= gems

    /** Takes [gems] off the balance and stores the account; nothing while signed out. */
    fun deduct(gems: Int) = GalaAccountService.updateBalance(balance - gems)

    private val unlocked = ConcurrentHashMap.newKeySet<Int>()

    /** Counts cosmetic [id] as bought with NexGems. */
    fun unlock(id: Int) {
        unlocked += id
    }

    /** The cosmetics bought with NexGems. */
    fun unlockedIds(): Set<Int> = unlocked.toSet()

    /** Whether the top-up dialog is open, and the purchase it was opened for. */
    var modalOpen by mutableStateOf(false)
        private set
    var modalRequiredGems by mutableIntStateOf(0)
        private set
    var modalItemName by mutableStateOf("")
        private set

    /** Opens the top-up dialog for [itemName], which costs [requiredGems]. */
    fun openModal(requiredGems: Int, itemName: String) {
        modalRequiredGems = requiredGems
        modalItemName = itemName
        modalOpen = true
    }

    fun closeModal() {
        modalOpen = false
    }

    /** The packs on sale through PayNow checkout, each the store product of its id (100 NexGems a dollar, bonus on top). */
    val TIERS: List<NexGemsTier> = listOf(
        NexGemsTier("nexgems-500", "Starter Pack", 500, 4.99, "$4.99"),
        NexGemsTier("nexgems-1100", "Value Pack", 1100, 9.99, "$9.99", "+100 bonus"),
        NexGemsTier("nexgems-2400", "Mega Pack", 2400, 19.99, "$19.99", "+400 bonus"),
    )

    /** Whether a pack's checkout was opened and its payment not seen yet, and what the dialog says of it. */
    var isWaitingPayment by mutableStateOf(false)
        private set
    var statusMessage by mutableStateOf("")
        private set

    /** Opens [tier]'s checkout in the browser (the billing stand-in answers unpaid). */
    fun startCheckout(tier: NexGemsTier) {
        PolyPlusClient.SCOPE.launch {
            BillingService.checkoutAndOpen(listOf(tier.id))
                .onSuccess { isWaitingPayment = true; statusMessage = "" }
                .onFailure { statusMessage = it.message ?: "Couldn't open the checkout." }
        }
    }

    /** Reads the account again, so a paid pack shows in the balance. */
    fun refreshBalanceNow() {
        GalaAccountService.load()
    }
}

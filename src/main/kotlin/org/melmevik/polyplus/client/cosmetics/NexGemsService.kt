package org.melmevik.polyplus.client.cosmetics

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.ConcurrentHashMap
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
}

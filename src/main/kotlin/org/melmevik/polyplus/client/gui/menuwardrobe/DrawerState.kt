package org.melmevik.polyplus.client.gui.menuwardrobe

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.melmevik.polyplus.client.network.http.responses.CosmeticType

/**
 * The drawer's page stack and the direction of its last move.
 *
 * Home always stays at the bottom; opening another page replaces everything above home with it.
 * `forward` is true when the last move went away from home.
 */
class DrawerState {
    private val stack = mutableStateListOf<DrawerPage>(DrawerPage.Home)

    var forward: Boolean by mutableStateOf(true)
        private set

    val page: DrawerPage get() = stack.last()

    /** The slot currently open; null on any other page. */
    val slotType: CosmeticType? get() = (page as? DrawerPage.Slot)?.type

    /** The library currently open; null on any other page. */
    val view: WardrobeView? get() = (page as? DrawerPage.Library)?.view

    fun open(next: DrawerPage) {
        // Equal pages are a no-op and keep the previous direction.
        if (next == page) return
        // Returning to Home counts as a backward move.
        forward = next != DrawerPage.Home
        // The stack never holds more than two entries, so back() always lands on Home.
        stack.removeRange(1, stack.size)
        if (next != DrawerPage.Home) stack.add(next)
    }

    /** Step toward home. Does nothing on home. */
    fun back() {
        // Home is never removed, so stack.last() always has a page.
        if (stack.size <= 1) return
        forward = false
        stack.removeAt(stack.lastIndex)
    }
}

package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Navigation for the customize shell: the console opens on the Home page and every other section is a
 * page in one stack, so each stacks above the last and Back peels it off. The Home page's scroll
 * [homeScroll] is kept here so coming back from a sub-page finds Home exactly where it was; opening the
 * console resets it.
 */
class CustomizeState {
    var shown by mutableStateOf(false)
        private set

    /**
     * Never empty: back() closes instead of removing Home, and open(Home) keeps index 0, so last()
     * cannot throw.
     */
    private val stack = mutableStateListOf(CustomizePage.Home)
    val page: CustomizePage get() = stack.last()

    val depth: Int get() = stack.size

    /** True when the most recent page transition deepened the stack; false for Back or a jump to Home. */
    var forward by mutableStateOf(true)
        private set

    /** Home's scroll, kept across sub-page trips so Back lands exactly where the user left it. */
    var homeScroll by mutableStateOf(ScrollState(0))
        private set

    /**
     * Asks the Home page to scroll to the ambience picker. A rising counter, compared against
     * [ambienceHandled], so each request is served once.
     */
    var ambienceRequest by mutableIntStateOf(0)
        private set

    /** The last [ambienceRequest] the Home page has seen. */
    internal var ambienceHandled = 0

    /** Fired as the console opens. */
    var onOpen: () -> Unit = {}

    /**
     * From closed, the stack resets to Home before the requested page is pushed, so open(X) gives
     * [Home, X] with depth 2.
     */
    fun open(page: CustomizePage = CustomizePage.Home) {
        if (!shown) {
            onOpen()
            stack.clear()
            stack.add(CustomizePage.Home)
            homeScroll = ScrollState(0)
            forward = true
            shown = true
        }
        when (page) {
            CustomizePage.Home -> if (stack.size > 1) {
                forward = false
                stack.removeRange(1, stack.size)
            }
            // Asking for the page already on top changes nothing, so repeated opens never stack
            // duplicates or flip forward.
            this.page -> Unit
            else -> {
                forward = true
                stack.add(page)
            }
        }
    }

    /** Peel one page off the stack; with only Home left, closes the console. */
    fun back() {
        if (stack.size > 1) {
            forward = false
            stack.removeAt(stack.lastIndex)
        } else {
            close()
        }
    }

    fun close() {
        // The stack is left as it is; the next open() rebuilds it because shown is false.
        shown = false
    }

    fun toggle() {
        if (shown) close() else open()
    }

    /** Jumps to the Home page and asks it to scroll the ambience picker into view. */
    fun focusAmbience() {
        open(CustomizePage.Home)
        // Bumped after open(), so Home is already on top when the request is seen.
        ambienceRequest++
    }
}

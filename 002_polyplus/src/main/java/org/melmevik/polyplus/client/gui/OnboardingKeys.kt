/*
 * keeps the key actions of the current onboarding page and decides whether escape or enter is
 * claimed. update stores the page index, the next and back actions and a blocked message, handle
 * reads them, and clear drops them.
 */
package org.melmevik.polyplus.client.gui

import org.lwjgl.glfw.GLFW
import org.melmevik.compose.host.BackStack
import org.melmevik.oneconfig.api.ui.v1.a11y.A11y

object OnboardingKeys {
    private var page = -1
    private var pageAt = 0L
    private var next: (() -> Unit)? = null
    private var back: (() -> Unit)? = null
    private var blocked: String? = null

    // enter is ignored for a short while after the page changes

    private const val PAGE_SETTLE_MS = 350L

    fun update(
        page: Int,
        next: (() -> Unit)?,
        back: (() -> Unit)?,
        blocked: String?,
    ) {
        // the settle time restarts only when the index changes, so repeated updates for one page
        // keep their first timestamp.
        if (page != this.page) {
            this.page = page
            this.pageAt = System.currentTimeMillis()
        }
        this.next = next
        this.back = back
        this.blocked = blocked
    }

    fun clear() {
        this.page = -1
        this.next = null
        this.back = null
        this.blocked = null
    }

    /** true iff claimed */
    fun handle(key: Int): Boolean {
        if (OnboardingKeyCapture.pending != null) return false // a key capture is in progress
        return when (key) {
            // escape goes to the back stack first; if that takes nothing, back runs, and with no
            // back the key is left unclaimed.
            GLFW.GLFW_KEY_ESCAPE -> if (BackStack.dispatch()) true else { back?.invoke() ?: return false; true }
            GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> when {
                // a keyboard-focused element keeps Enter for itself
                LobbyA11y.keyboardFocused() -> false
                // enter 200 ms after a page change gives 200 < 350, so it is claimed and dropped.
                System.currentTimeMillis() - pageAt < PAGE_SETTLE_MS -> true
                next != null -> { next?.invoke(); true }
                // with no next action, the blocked message is spoken instead and the key still
                // counts as claimed.
                blocked != null -> { A11y.say(blocked.orEmpty(), true); true }
                else -> false
            }
            else -> false
        }
    }
}

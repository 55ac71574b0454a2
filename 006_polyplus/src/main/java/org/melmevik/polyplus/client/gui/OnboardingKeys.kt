package org.melmevik.polyplus.client.gui

import org.melmevik.oneconfig.api.ui.v1.a11y.A11y
import org.melmevik.oneconfig.api.ui.v1.components.EscapeStack

/**
 * Keyboard controller for the onboarding hub: advances to the next page, goes back, or
 * announces why the current page cannot advance yet.
 */
object OnboardingKeys {

    /** Input left over from the previous screen is not intent on this one. */
    private const val PAGE_SETTLE_MS = 350L

    private var page = -1
    private var pageAt = 0L
    private var next: (() -> Unit)? = null
    private var back: (() -> Unit)? = null
    private var blocked: String? = null

    fun update(page: Int, next: (() -> Unit)?, back: (() -> Unit)?, blocked: String?) {
        // The settle timer restarts only when the page changes, so repeated updates for the same
        // page do not extend it.
        if (page != this.page) {
            this.page = page
            pageAt = System.currentTimeMillis()
        }
        this.next = next
        this.back = back
        this.blocked = blocked
    }

    fun clear() {
        // Resetting page to -1 makes the next update count as a new page and restart the settle
        // timer.
        page = -1
        next = null
        back = null
        blocked = null
    }

    fun handle(key: Int): Boolean {
        // A capture modal has keys of its own.
        if (OnboardingKeyCapture.pending != null) return false
        return when (key) {
            // Advance keys.
            40, 88 -> {
                // Typing owns these keys while a text field has keyboard focus.
                if (LobbyA11y.keyboardFocused()) return false
                // Advance keys pressed during the settle window are consumed but do nothing.
                if (System.currentTimeMillis() - pageAt < PAGE_SETTLE_MS) return true
                val advance = next
                if (advance != null) advance() else {
                    // With no next action and no cue, the key is left unconsumed.
                    val cue = blocked ?: return false
                    A11y.say(cue, true)
                }
                true
            }
            // Escape.
            41 -> {
                // A nested escape handler goes first; back runs only if none took the key, and the
                // key is unconsumed when neither acts.
                if (!EscapeStack.dispatch()) back?.invoke() ?: return false
                true
            }
            else -> false
        }
    }
}

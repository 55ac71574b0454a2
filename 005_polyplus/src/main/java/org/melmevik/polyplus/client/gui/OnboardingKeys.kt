/*
 * Pages call update with their current actions, and the key handler calls handle with GLFW codes;
 * true means the key was consumed. The page index and its entry time gate Enter, and clear resets
 * the page to -1, so the next update with a real page restarts the timer.
 */
package org.melmevik.polyplus.client.gui

import org.lwjgl.glfw.GLFW
import org.melmevik.compose.host.BackStack
import org.melmevik.compose.host.controller.Controllers
import org.melmevik.design.ui.a11y.A11y

/**
 * Keyboard shortcuts for the first-run setup: Escape goes back, Enter advances.
 */
object OnboardingKeys {
    /** Enter presses this soon after a page change are swallowed instead of advancing. */
    private const val PAGE_SETTLE_MS = 350L

    private var page = -1
    private var pageAt = 0L

    private var next: (() -> Unit)? = null
    private var back: (() -> Unit)? = null
    private var blocked: String? = null

    /** Sets the current page's actions; a page change restarts the settle timer. */
    fun update(page: Int, next: (() -> Unit)?, back: (() -> Unit)?, blocked: String?) {
        if (page != this.page) {
            this.page = page
            pageAt = System.currentTimeMillis()
        }
        this.next = next
        this.back = back
        this.blocked = blocked
    }

    fun clear() {
        page = -1
        next = null
        back = null
        blocked = null
    }

    /** Whether a shortcut took it. */
    fun handle(key: Int): Boolean {
        // Don't compete for the key being recorded.
        if (OnboardingKeyCapture.pending != null) return false
        when (key) {
            // The app's back stack goes first; the page's back action only fills the gap.
            GLFW.GLFW_KEY_ESCAPE -> {
                // With nothing on the back stack and no page back action, Escape is reported
                // unhandled so it can go elsewhere.
                if (!BackStack.dispatch()) back?.invoke() ?: return false
            }

            GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
                // Leave Enter to a keyboard-focused lobby control or a controller press.
                if (LobbyA11y.keyboardFocused() || Controllers.isDispatching()) return false
                // The timer gates advancing, not whether Enter was handled.
                if (System.currentTimeMillis() - pageAt < PAGE_SETTLE_MS) return true
                val advance = next
                // Example: Enter 400 ms after a page change runs next; with next null and a
                // blocked message, that message is announced instead and Enter still counts as
                // handled.
                when {
                    advance != null -> advance()
                    blocked != null -> A11y.say(blocked ?: "", true)
                    else -> return false
                }
            }

            else -> return false
        }
        return true
    }
}

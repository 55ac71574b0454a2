/*
 * keeps the current onboarding page's advance and back actions and blocked message, replaced on
 * each update and dropped by clear; handle runs them for matching keys and returns whether the key
 * was consumed.
 */
package org.melmevik.polyplus.client.gui

import org.melmevik.compose.host.BackStack
import org.melmevik.oneconfig.api.ui.v1.a11y.A11y

object OnboardingKeys {

    private const val PAGE_SETTLE_MS = 350L

    private var page = -1
    private var pageAt = 0L
    private var next: (() -> Unit)? = null
    private var back: (() -> Unit)? = null
    private var blocked: String? = null

    fun update(page: Int, next: (() -> Unit)?, back: (() -> Unit)?, blocked: String?) {
        // only a page change restarts the settle timer, so a page set at 1000 ms swallows advance
        // presses until 1350 ms.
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

    fun handle(key: Int): Boolean {
        if (OnboardingKeyCapture.pending != null) return false
        when (key) {
            40, 88 -> {
                if (LobbyA11y.keyboardFocused()) return false
                // swallow advance presses until the new page has settled
                if (System.currentTimeMillis() - pageAt < PAGE_SETTLE_MS) return true
                val nextStep = next
                // with no next action, the blocked message is spoken instead and the key still
                // counts as consumed.
                if (nextStep != null) nextStep()
                else if (blocked != null) A11y.say(blocked.orEmpty(), true)
                else return false
            }

            41 -> {
                // the back stack gets the key first; the page's back action runs only when the
                // back stack did not handle it.
                if (!BackStack.dispatch()) back?.invoke() ?: return false
            }

            else -> return false
        }
        return true
    }
}

package org.melmevik.polyplus.client.gui

import org.lwjgl.glfw.GLFW
import org.melmevik.oneconfig.api.ui.v1.a11y.A11y

object OnboardingKeys {
    // Enter within this long after a page change is eaten without acting
    private const val PAGE_SETTLE_MS = 350L

    private var page = -1
    private var pageAt = 0L
    private var next: (() -> Unit)? = null
    private var back: (() -> Unit)? = null
    private var blocked: String? = null
    var dismiss: (() -> Unit)? = null

    // reset the settle clock on page change
    fun update(
        page: Int,
        next: (() -> Unit)?,
        back: (() -> Unit)?,
        blocked: String?,
    ) {
        if (page != this.page) {
            this.page = page
            pageAt = System.currentTimeMillis()
        }
        this.next = next
        this.back = back
        this.blocked = blocked
    }

    fun clear() {
        // Resetting page to -1 makes the next update restart the settle clock, even for page 0.
        page = -1
        next = null
        back = null
        blocked = null
        dismiss = null
    }

    fun handle(key: Int): Boolean {
        if (OnboardingKeyCapture.pending != null) return false // step is capturing a bind
        when (key) {
            // Escape prefers dismiss over back; with neither set, the key is passed on.
            GLFW.GLFW_KEY_ESCAPE -> (dismiss ?: back ?: return false).invoke()
            GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
                // leave Enter alone while a widget has keyboard focus
                if (LobbyA11y.keyboardFocused()) return false
                // swallow Enter right after a page change
                if (System.currentTimeMillis() - pageAt < PAGE_SETTLE_MS) return true
                // Without next, Enter announces the blocked reason and is still consumed; with
                // neither set, it is passed on.
                next?.invoke() ?: blocked?.let { A11y.say(it, true) } ?: return false
            }
            else -> return false
        }
        return true
    }
}

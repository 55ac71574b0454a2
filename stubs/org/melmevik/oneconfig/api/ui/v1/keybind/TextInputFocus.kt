// Stand-in for OneConfig's text-input focus tracker (the maker's library, not served): whether a
// text field has keyboard focus now, so that key bindings stay quiet while the player types.
package org.melmevik.oneconfig.api.ui.v1.keybind

object TextInputFocus {
    @Volatile
    private var typing: Any? = null

    val isTyping: Boolean
        @JvmName("typingNow") get() = typing != null

    fun isTyping(): Boolean = typing != null

    /** Called by a text field when it gains ([focused]) or loses keyboard focus. */
    fun focus(owner: Any, focused: Boolean) {
        if (focused) typing = owner else if (typing === owner) typing = null
    }
}

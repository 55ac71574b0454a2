package org.melmevik.polyplus.client.gui.gamesocial

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import net.minecraft.unmapped.C_85740840
import org.melmevik.oneconfig.api.ui.v1.keybind.TextInputFocus
import org.melmevik.polyplus.client.gui.HostFlowState
import org.melmevik.polyplus.client.gui.lobbysocial.SocialChatLink
import org.melmevik.polyplus.client.gui.lobbysocial.SocialEscape
import org.melmevik.polyplus.client.gui.lobbysocial.SocialHosting
import org.melmevik.polyplus.client.gui.lobbysocial.SocialPageState

/** State of the game-social window: which pane is open, the hosting flow and the chat focus. */
internal class SocialWindowState(
    val screen: C_85740840,
    openWorld: Boolean,
) {
    /** Focus for the chat input; [enter] re-focuses it. */
    val composer: FocusRequester = FocusRequester()

    /** Hosting flow state kept with the window. */
    val hostFlow: HostFlowState = HostFlowState(true, false, true)

    /** Whether the blocked panel is open; kept separate from [view]. */
    var blockedOpen: Boolean by mutableStateOf(false)

    /** The open pane; starts on the world pane when opened with `openWorld`, otherwise none. */
    var view: WindowView? by mutableStateOf(if (openWorld) WindowView.World else null)

    /** When set, [back] steps back through the open panes. */
    var singlePane: Boolean by mutableStateOf(false)

    /** Whether LAN hosting is open, seeded from SocialHosting.lanOpen. */
    var lanOpen: Boolean by mutableStateOf(SocialHosting.lanOpen)

    /** The view under the voice pane, restored by [closeVoice]. */
    private var behindVoice: WindowView? = null

    /** The social page, once set. */
    var page: SocialPageState? = null

    fun showBlocked() {
        page?.selected = null
        SocialChatLink.close()
        // The blocked panel and a pane never show together, so opening one clears the other.
        view = null
        blockedOpen = true
    }

    fun showParty() {
        page?.selected = null
        blockedOpen = false
        view = WindowView.Party
    }

    fun closeParty() {
        SocialChatLink.close()
        view = null
    }

    fun showWorld(invitees: Collection<String> = emptyList()) {
        page?.selected = null
        blockedOpen = false
        SocialChatLink.close()
        if (invitees.isNotEmpty()) {
            // New invitees are added to those already in the flow. An empty call leaves the
            // invitees and forFriends as they were.
            hostFlow.invitees += invitees
            hostFlow.forFriends = true
        }
        view = WindowView.World
    }

    fun closeWorld() {
        view = null
    }

    fun showVoice() {
        // Without this guard, a second open would record Voice as the view behind it, and closing
        // would land on Voice again.
        if (view == WindowView.Voice) return
        behindVoice = view
        view = WindowView.Voice
    }

    fun closeVoice() {
        // Returns to the pane that was open before Voice, or to none. Clearing it makes a repeat
        // close end with no pane.
        view = behindVoice
        behindVoice = null
    }

    /** In single-pane mode, closes the innermost open pane; returns whether anything closed. */
    private fun back(): Boolean {
        // Outside single-pane mode, nothing is closed, so the Esc chain goes on past this window.
        if (!singlePane) return false
        val p: SocialPageState? = page
        // Innermost first: Voice sits over another pane, then the panes, then the blocked panel,
        // and the selection last.
        return when {
            view == WindowView.Voice -> {
                closeVoice()
                true
            }

            view == WindowView.Party -> {
                closeParty()
                true
            }

            view == WindowView.World -> {
                closeWorld()
                true
            }

            blockedOpen -> {
                blockedOpen = false
                true
            }

            p?.selected != null -> {
                p.selected = null
                true
            }

            else -> false
        }
    }

    /** Handles Esc through SocialEscape's window chain, with [back] for this window's panes. */
    fun escape(): Boolean = SocialEscape.window {
        back()
    }

    /** Focuses the chat input when a chat is active and nothing above the window owns the keyboard. */
    fun enter(): Boolean {
        val covered =
            SocialEscape.popupOpen || SocialPageState.dialogOpen || TextInputFocus.isTyping()
        if (!covered && SocialChatLink.active != null) {
            // requestFocus can throw when the input isn't attached yet. That case reports false
            // instead of failing.
            return runCatching { composer.requestFocus() }.isSuccess
        }
        return false
    }
}

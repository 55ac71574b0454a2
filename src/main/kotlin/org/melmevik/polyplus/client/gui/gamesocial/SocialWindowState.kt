package org.melmevik.polyplus.client.gui.gamesocial

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import net.minecraft.client.gui.screens.Screen
import org.melmevik.oneconfig.api.ui.v1.keybind.TextInputFocus
import org.melmevik.polyplus.client.gui.HostFlowState
import org.melmevik.polyplus.client.gui.lobbysocial.SocialChatLink
import org.melmevik.polyplus.client.gui.lobbysocial.SocialEscape
import org.melmevik.polyplus.client.gui.lobbysocial.SocialHosting
import org.melmevik.polyplus.client.gui.lobbysocial.SocialPageState
import org.melmevik.polyplus.compat.E4mcCompat

/**
 * State of the social window around the platform [Screen].
 *
 * [view] drives which view the right pane renders. [singlePane] tells [back] whether the window
 * is collapsed to one pane. [page] is the social page's own state, bound so its selection can be cleared.
 */
class SocialWindowState(val screen: Screen, openWorld: Boolean) {

    /** Focus requester of the chat composer. */
    val composer: FocusRequester = FocusRequester()

    /** The host flow's state. */
    val hostFlow: HostFlowState = HostFlowState(true, false, true)

    /** True while the blocked-servers view is open. */
    var blockedOpen: Boolean by mutableStateOf(false)

    /** Which view fills the right pane; null when none is open. */
    var view: WindowView? by mutableStateOf(if (openWorld) WindowView.World else null)

    /** The voice view's tab: its settings or the soundboard (VoicePane). */
    internal var voiceTab by mutableStateOf(VoiceTab.Settings)

    /** True while the page is collapsed to one pane. */
    var singlePane: Boolean by mutableStateOf(false)

    /** The LAN opt-in toggle, seeded from [SocialHosting]. */
    var lanOpen: Boolean by mutableStateOf(SocialHosting.lanOpen)

    /** The world's e4mc address once it is online, seeded from [E4mcCompat]. */
    var publicLink by mutableStateOf(E4mcCompat.link)

    /** The social page's own state. */
    var page: SocialPageState? = null

    fun showBlocked() { page?.selected = null; SocialChatLink.close(); view = null; blockedOpen = true }

    fun showParty() { page?.selected = null; blockedOpen = false; view = WindowView.Party }
    fun closeParty() { SocialChatLink.close(); view = null }

    fun showWorld(invitees: Collection<String> = emptyList()) {
        page?.selected = null
        blockedOpen = false
        SocialChatLink.close()
        // An empty list leaves the host flow's invitees and friends flag untouched.
        if (invitees.isNotEmpty()) {
            // New invitees are added to those already chosen rather than replacing them.
            hostFlow.invitees = hostFlow.invitees + invitees
            hostFlow.forFriends = true
        }
        view = WindowView.World
    }
    fun closeWorld() { view = null }

    /**
     * Opens voice over whatever is showing rather than replacing it, so backing out returns to it.
     */
    fun showVoice() {
        // Without this guard, a second call would store Voice as the view behind it, and closing
        // voice could never leave voice.
        if (view == WindowView.Voice) return
        behindVoice = view
        view = WindowView.Voice
    }
    /**
     * Closing voice restores whatever view it covered, including null, and forgets it so a later
     * close cannot restore it twice.
     */
    fun closeVoice() { view = behindVoice; behindVoice = null }
    private var behindVoice: WindowView? = null

    /** In single-pane mode, closes the topmost view. True when something was closed. */
    internal fun back(): Boolean {
        // With both panes visible nothing is stacked, so back reports nothing closed.
        if (!singlePane) return false
        val state = page
        // Order matters: voice overlays other views and closes first, then party or world, then
        // the blocked list, and the page selection or open chat last.
        return when {
            view == WindowView.Voice -> { closeVoice(); true }
            view == WindowView.Party -> { closeParty(); true }
            view == WindowView.World -> { closeWorld(); true }
            blockedOpen -> { blockedOpen = false; true }
            state?.selected != null -> { state.selected = null; true }
            SocialChatLink.active != null -> { SocialChatLink.close(); true }
            else -> false
        }
    }

    /** Handles Escape through [SocialEscape]. */
    fun escape(): Boolean = SocialEscape.window { back() }

    /**
     * Focuses the chat composer when a chat link is active and nothing covers the window.
     * True when focusing succeeded.
     */
    fun enter(): Boolean {
        val covered = SocialEscape.popupOpen ||
                SocialPageState.dialogOpen ||
                TextInputFocus.isTyping()
        return if (!covered && SocialChatLink.active != null) {
            // requestFocus can throw when the composer is not laid out, so a failure returns false
            // instead.
            runCatching { composer.requestFocus() }.isSuccess
        } else false
    }

}

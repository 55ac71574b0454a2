package org.melmevik.polyplus.client.gui.gamesocial

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import net.minecraft.class_437
import org.melmevik.oneconfig.api.ui.v1.keybind.TextInputFocus
import org.melmevik.polyplus.client.gui.HostFlowState
import org.melmevik.polyplus.client.gui.lobbysocial.SocialChatLink
import org.melmevik.polyplus.client.gui.lobbysocial.SocialEscape
import org.melmevik.polyplus.client.gui.lobbysocial.SocialHosting
import org.melmevik.polyplus.client.gui.lobbysocial.SocialPageState

/**
 * Holds the social window's state.
 */
class SocialWindowState(val screen: class_437, openWorld: Boolean) {
    /** The chat composer focus target. */
    val composer = FocusRequester()

    /** Shared world hosting controls. */
    val hostFlow = HostFlowState(true, false, true)

    /** Whether the blocked users page is open. */
    var blockedOpen by mutableStateOf(false)

    /** The registered right view, or `null` when the right pane is empty. */
    var view: WindowView? by mutableStateOf(if (openWorld) WindowView.World else null)

    /** Whether the window is currently smaller than the two pane breakpoint. */
    var singlePane by mutableStateOf(false)

    /** Whether LAN hosting is open. */
    var lanOpen by mutableStateOf(SocialHosting.lanOpen)

    /** The live page state, used to back out of an open thread. */
    var page: SocialPageState? = null

    /** The view that was on the right when voice covered it, or `null` when voice covered an empty right pane. */
    private var behindVoice: WindowView? = null

    /** Shows the blocked users page. */
    fun showBlocked() {
        // Clears the selected thread, chat link and right view so only the blocked page remains.
        page?.selected = null
        SocialChatLink.close()
        view = null
        blockedOpen = true
    }

    /** Shows the party card. */
    fun showParty() {
        // Unlike showBlocked and showWorld, the chat link stays open here.
        page?.selected = null
        blockedOpen = false
        view = WindowView.Party
    }

    /** Closes the party card. */
    fun closeParty() {
        SocialChatLink.close()
        view = null
    }

    /** Shows the world hosting page, optionally pre-checking the given friends and opening for them. */
    fun showWorld(invitees: Collection<String> = emptyList()) {
        page?.selected = null
        blockedOpen = false
        SocialChatLink.close()
        // An empty call keeps the current invitees and forFriends setting.
        if (invitees.isNotEmpty()) {
            // Adds to the friends already checked rather than replacing them.
            hostFlow.invitees = hostFlow.invitees + invitees
            hostFlow.forFriends = true
        }
        view = WindowView.World
    }

    /** Closes the world hosting page. */
    fun closeWorld() {
        view = null
    }

    /** Shows the voice lobby, remembering whatever was on the right pane to return to. */
    fun showVoice() {
        // Returning early keeps behindVoice from becoming Voice, which would leave closeVoice
        // unable to leave voice.
        if (view == WindowView.Voice) return
        behindVoice = view
        view = WindowView.Voice
    }

    /** Closes the voice lobby, returning to the view it covered. */
    fun closeVoice() {
        // The covered view may be null, which leaves the right pane empty.
        view = behindVoice
        behindVoice = null
    }

    /** Goes back one level in single pane. Returns whether anything was open to close. */
    internal fun back(): Boolean {
        // With two panes there is no stacked level to back out of.
        if (!singlePane) return false
        // Order sets the back stack: right views close before the blocked page, which closes
        // before the selected thread. Voice comes first because closing it can reveal Party or
        // World.
        return when {
            view == WindowView.Voice -> { closeVoice(); true }
            view == WindowView.Party -> { closeParty(); true }
            view == WindowView.World -> { closeWorld(); true }
            blockedOpen -> { blockedOpen = false; true }
            page?.selected != null -> { page?.selected = null; true }
            else -> false
        }
    }

    /**
     * Handles the escape key, going back one level where possible.
     * @return whether the event was handled.
     */
    fun escape(): Boolean = SocialEscape.window(this::back)

    /**
     * Focuses the chat composer on enter while a chat is active, unless a popup, a dialog or a
     * text field is in use.
     * @return whether focus was requested.
     */
    fun enter(): Boolean {
        // Enter is left alone while a popup, dialog or text field could want it.
        val covered = SocialEscape.popupOpen ||
                SocialPageState.dialogOpen ||
                TextInputFocus.isTyping
        if (covered || SocialChatLink.active == null) return false
        // A focus request that throws counts as unhandled instead of propagating.
        return runCatching { composer.requestFocus() }.isSuccess
    }
}

/*
 * Holds the Compose-observable navigation state of one social window: which side view (party,
 * world or voice) is shown, whether the blocked list is open, and the page's selected
 * conversation. Each show method clears competing selections before switching view, and voice
 * remembers the view beneath it so closing returns there. saveOpenChat and restoreOpenChat carry
 * the open conversation between window instances through lastChat. Escape and enter route keys
 * into back navigation and the message composer.
 */
package org.melmevik.polyplus.client.gui.gamesocial

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import net.minecraft.class_437
import org.melmevik.compose.host.controller.Controllers
import org.melmevik.oneconfig.api.ui.v1.keybind.TextInputFocus
import org.melmevik.polyplus.client.gui.HostFlowState
import org.melmevik.polyplus.client.gui.lobbysocial.SocialChatLink
import org.melmevik.polyplus.client.gui.lobbysocial.SocialEscape
import org.melmevik.polyplus.client.gui.lobbysocial.SocialHosting
import org.melmevik.polyplus.client.gui.lobbysocial.SocialPageState
import org.melmevik.polyplus.client.party.PartyRepository
import org.melmevik.polyplus.client.social.ChatIdentity
import org.melmevik.polyplus.client.social.GroupsRepository
import org.melmevik.polyplus.client.social.HiddenConversations
import org.melmevik.polyplus.compat.E4mcCompat

/**
 * State for the social window; the open chat is saved to and restored from lastChat.
 */
internal class SocialWindowState(
    val screen: class_437, openWorld: Boolean
) {
    val composer = FocusRequester()
    val hostFlow = HostFlowState(
        lanChannel = true, onlineChannel = false, initialInvite = true
    )

    var blockedOpen by mutableStateOf(false)
    /**
     * Opening with openWorld starts on the world view; otherwise no side view is shown.
     */
    var view by mutableStateOf<WindowView?>(if (openWorld) WindowView.World else null)
    var voiceTab by mutableStateOf(VoiceTab.Settings)
    var singlePane by mutableStateOf(false)
    var lanOpen by mutableStateOf(SocialHosting.lanOpen)
    var publicLink by mutableStateOf(E4mcCompat.link)
    var page: SocialPageState? = null
    /**
     * Holds the view that was showing when voice opened, for closeVoice to return to and for
     * saveOpenChat to inspect.
     */
    private var behindVoice: WindowView? = null

    fun showBlocked() {
        page?.selected = null
        SocialChatLink.close()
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

    fun showWorld(invitees: Collection<String> = emptyList<String>()) {
        page?.selected = null
        blockedOpen = false
        SocialChatLink.close()
        if (invitees.isNotEmpty()) {
            // Invitees add to any already on hostFlow; forFriends is set only when at least one is
            // passed, so a bare call keeps earlier host settings.
            hostFlow.invitees += invitees
            hostFlow.forFriends = true
        }
        view = WindowView.World
    }

    fun closeWorld() {
        view = null
    }

    fun showVoice() {
        voiceTab = VoiceTab.Settings
        openVoiceView()
    }

    fun showSoundboard() {
        voiceTab = VoiceTab.Soundboard
        openVoiceView()
    }

    private fun openVoiceView() {
        // Re-opening while already on voice only switches the tab; without this guard behindVoice
        // would become Voice and closeVoice could never leave it.
        if (view == WindowView.Voice) return
        behindVoice = view
        view = WindowView.Voice
    }

    fun closeVoice() {
        view = behindVoice
        behindVoice = null
    }

    fun saveOpenChat() {
        val active = SocialChatLink.active
        val groupId = PartyRepository.party.value?.chatGroupId
        // Example: voice opened over party gives view Voice and behindVoice Party, so Party is
        // saved.
        val underlying = if (view == WindowView.Voice) behindVoice else view
        lastChat = when {
            underlying == WindowView.Party -> OpenChat.Party
            // An active chat that is the party's own chat group is saved as Party, so it reopens
            // through showParty.
            active != null && groupId != null && active.id == groupId -> OpenChat.Party
            // The own identity is stored so a different signed-in account does not get this chat
            // restored.
            active != null -> OpenChat.Chat(active, ChatIdentity.selfId())
            else -> null
        }
    }

    fun restoreOpenChat() {
        // Restores only into an empty window; an open view or the blocked list takes precedence.
        if (view != null || blockedOpen) return
        when (val chat = lastChat) {
            OpenChat.Party -> if (PartyRepository.party.value != null) showParty()
            is OpenChat.Chat -> {
                val group = GroupsRepository.groups.value
                    .firstOrNull { it.id == chat.conversation.id }
                // The group must still exist, belong to the same identity and not be hidden;
                // otherwise nothing opens.
                if (group != null && chat.identity == ChatIdentity.selfId() && !HiddenConversations.isHidden(
                        group
                    )
                ) {
                    GroupsRepository.loadMessages(group.id)
                    SocialChatLink.open(chat.conversation)
                }
            }

            null -> {}
        }
    }

    /** Applies one level of back navigation. Returns false when [singlePane] is off. */
    private fun back(): Boolean {
        // Back is handled only in single-pane layout.
        if (!singlePane) return false
        val page = page
        // Closes the innermost layer first: voice, party, world, blocked list, then the selected
        // conversation.
        return if (view == WindowView.Voice) {
            closeVoice(); true
        } else if (view == WindowView.Party) {
            closeParty(); true
        } else if (view == WindowView.World) {
            closeWorld(); true
        } else if (blockedOpen) {
            blockedOpen = false; true
        } else if (page?.selected != null) {
            page.selected = null; true
        } else false
    }

    fun escape(): Boolean = SocialEscape.window(::back)

    fun enter(): Boolean {
        val typing =
            SocialEscape.popupOpen || SocialPageState.dialogOpen || TextInputFocus.isTyping()
        // Enter is left unhandled while text is being typed, a popup or dialog is open, a
        // controller is dispatching, or no chat is active.
        if (typing || Controllers.isDispatching() || SocialChatLink.active == null) return false
        // Any exception from requestFocus is reported as false.
        return runCatching { composer.requestFocus() }.isSuccess
    }
}

package org.melmevik.polyplus.client.gui.lobbysocial

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import net.minecraft.class_310
import org.melmevik.polyplus.client.gui.SocialNotices
import org.melmevik.polyplus.client.network.http.responses.GroupSummary
import org.melmevik.polyplus.client.network.p2p.P2PSessionManager
import org.melmevik.polyplus.client.social.SessionsRepository
import org.melmevik.polyplus.client.social.SocialErrors
import org.melmevik.polyplus.client.utils.ClientPlatform

/** Singleplayer hosting state and the invites sent to the hosted session. */
object SocialHosting {
    /** The name given when hosting started; cleared by [stop]. */
    var hostedName by mutableStateOf<String?>(null)
        private set

    /** Whether an integrated server is running. */
    val singleplayer: Boolean get() = class_310.method_1551().method_1576() != null

    /** Whether the integrated server is open to LAN. */
    val lanOpen: Boolean get() = class_310.method_1551().method_1576()?.method_3860() ?: false

    /** The integrated server's world name, falling back to [hostedName]. */
    val worldName: String? get() = class_310.method_1551().method_1576()?.method_27728()?.method_150() ?: hostedName

    /**
     * Kept so worldName has a name even while no integrated server is running.
     */
    fun starting(name: String?) {
        hostedName = name
    }

    fun stop() {
        hostedName = null
        // The name is cleared first, so worldName falls back to null once the server is gone.
        P2PSessionManager.stopHosting()
    }

    /** The last session invited to and who was invited to it; [invited] reads it back for that session only. */
    private var invitedSession by mutableStateOf<String?>(null)
    private var invitedPlayers by mutableStateOf<Set<String>>(emptySet())
    /**
     * Any other session reads as empty, so invites from an earlier session never show for a new
     * one.
     */
    fun invited(session: String?): Set<String> = if (session == invitedSession) invitedPlayers else emptySet()

    /** Invites [players] to [session]; each is dropped from the invited set again when the repository calls back. */
    fun invite(session: String, players: Collection<String>) {
        // Each callback runs on the main thread and trims the set only if the same session is
        // still current, so a late reply cannot alter a newer session's set.
        players.forEach { player ->
            SessionsRepository.invite(session, player) { ClientPlatform.runOnMain { if (invitedSession == session) invitedPlayers -= player } }
        }
        // Reading through invited() makes a session switch start from an empty set. Inviting a to
        // s1 and then b to s2 gives {b}, not {a, b}.
        invitedPlayers = invited(session) + players
        // This is set after the players, because the line above must still compare against the
        // previous session.
        invitedSession = session
    }

    /** Invites [player] to the current session; false when no session is hosted. */
    fun invite(player: String): Boolean {
        val session = P2PSessionManager.currentSessionId ?: return false
        invite(session, listOf(player))
        return true
    }

    /** Invites every member of [group] except [self] to the current session, or reports an error when none is hosted. */
    fun inviteGroup(group: GroupSummary, self: String) {
        val session = P2PSessionManager.currentSessionId
        if (session == null) {
            SocialErrors.emit("Host a world first to invite people to your session")
            return
        }
        // Only the caller's own name is left out. An empty member list sends no invites but still
        // shows the notice.
        invite(session, group.members.filterNot { it == self })
        SocialNotices.emit("Invited the group to your session")
    }
}

package org.melmevik.polyplus.client.gui.lobbysocial

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import net.minecraft.client.Minecraft
import org.melmevik.polyplus.client.gui.SocialNotices
import org.melmevik.polyplus.client.network.http.responses.GroupSummary
import org.melmevik.polyplus.client.network.p2p.P2PSessionManager
import org.melmevik.polyplus.client.social.SessionsRepository
import org.melmevik.polyplus.client.social.SocialErrors
import org.melmevik.polyplus.client.utils.ClientPlatform

/**
 * State of the hosted world: whether it is up, its name, and which players have been invited
 * to the current session.
 */
object SocialHosting {
    /** The world's name while the single-player server itself can't be asked. */
    var hostedName: String? by mutableStateOf(null)
        private set
    private var invitedSession: String? by mutableStateOf(null)
    private var invitedPlayers: Set<String> by mutableStateOf(emptySet())

    val singleplayer: Boolean
        get() = Minecraft.getInstance().singleplayerServer != null

    val lanOpen: Boolean
        get() = Minecraft.getInstance().singleplayerServer?.isPublished ?: false

    val worldName: String?
        get() = Minecraft.getInstance().singleplayerServer?.worldData?.levelName ?: hostedName

    /** Remembers [name] as the hosted world's name. */
    fun starting(name: String?) {
        hostedName = name
    }

    fun stop() {
        hostedName = null
        P2PSessionManager.stopHosting()
    }

    /** Players already invited to [session], or none if it isn't the tracked session. */
    fun invited(session: String?): Set<String> =
        if (session == invitedSession) invitedPlayers else emptySet()

    /** Invites each of [players] into [session] and tracks them as invited. */
    fun invite(session: String, players: Collection<String>) {
        for (player in players) SessionsRepository.invite(session, player) {
            // Drop the player from the invited set again if this session is still the tracked one.
            ClientPlatform.runOnMain {
                // The session check stops a callback from an older session from editing the set
                // that now belongs to a newer one.
                if (invitedSession == session) invitedPlayers = invitedPlayers - player
            }
        }
        // This must run before invitedSession is reassigned. Inviting into a new session starts a
        // fresh set: tracked "a" with {x}, invite y into "b", and the set becomes {y}. Inviting z
        // into "a" again gives {x, z}.
        invitedPlayers = invited(session) + players
        invitedSession = session
    }

    /** Invites [player] into the current session; false if no session is hosted. */
    fun invite(player: String): Boolean {
        // With no hosted session nothing is invited, and the caller gets false.
        val session = P2PSessionManager.currentSessionId ?: return false
        invite(session, listOf(player))
        return true
    }

    /** Invites every member of [group] except [self] into the current session. */
    fun inviteGroup(group: GroupSummary, self: String) {
        val session = P2PSessionManager.currentSessionId
        if (session == null) {
            SocialErrors.emit("Host a world first to invite people to your session")
            return
        }
        // The caller is left out, so they are never invited into their own session.
        invite(session, group.members.filterNot { it == self })
        SocialNotices.emit("Invited the group to your session")
    }
}

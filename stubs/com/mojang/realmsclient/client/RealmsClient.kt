// Stand-in for the Realms client (host library, not rebuilt). Mojang's Realms service isn't on this
// machine, so the client keeps the account's realms, invitations and notifications in memory: the
// calls read and change that state as the service would, and what nobody put there isn't there.
package com.mojang.realmsclient.client

import com.mojang.realmsclient.dto.PendingInvite
import com.mojang.realmsclient.dto.PendingInvitesList
import com.mojang.realmsclient.dto.PingResult
import com.mojang.realmsclient.dto.RealmsNews
import com.mojang.realmsclient.dto.RealmsNotification
import com.mojang.realmsclient.dto.RealmsServer
import com.mojang.realmsclient.dto.RealmsServerList
import com.mojang.realmsclient.dto.RealmsServerPlayerLists
import com.mojang.realmsclient.exception.RealmsServiceException
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Realms, invitations and notifications live in in-memory lists that callers fill, unlike
 * Minecraft's RealmsClient, which sends each call as an HTTP request to the Realms service.
 * Accepting an invitation removes it and adds an open realm whose id is the largest listed id plus
 * one (ids 3 and 7 give 8). An unknown invitation or realm throws a 404 error, news has no link,
 * and a trial counts as available while the player owns none of the listed realms.
 */
class RealmsClient {
    @JvmField
    val servers: MutableList<RealmsServer> = CopyOnWriteArrayList()
    @JvmField
    val invites: MutableList<PendingInvite> = CopyOnWriteArrayList()
    @JvmField
    val notifications: MutableList<RealmsNotification> = CopyOnWriteArrayList()
    private val seenNotifications = HashSet<UUID>()
    @Volatile
    var lastPingResult: PingResult? = null
        private set

    fun listRealms(): RealmsServerList = RealmsServerList(servers.toList())

    fun pendingInvitesCount(): Int = invites.size

    fun pendingInvites(): PendingInvitesList = PendingInvitesList(invites.toList())

    /** Takes the invitation: the realm it was for joins the list. */
    fun acceptInvitation(invitationId: String) {
        val invite = takeInvite(invitationId)
        servers += RealmsServer().apply {
            id = (servers.maxOfOrNull { it.id } ?: 0L) + 1
            name = invite.realmName
            owner = invite.realmOwnerName
            ownerUUID = invite.realmOwnerUuid
            state = RealmsServer.State.OPEN
        }
    }

    fun rejectInvitation(invitationId: String) {
        takeInvite(invitationId)
    }

    /** Leaves a realm someone else owns. */
    fun uninviteMyselfFrom(worldId: Long) {
        if (!servers.removeIf { it.id == worldId }) throw RealmsServiceException(RealmsError(404, "No realm $worldId"))
    }

    fun getNotifications(): List<RealmsNotification> = notifications.toList()

    fun notificationsSeen(ids: List<UUID>) {
        synchronized(seenNotifications) { seenNotifications += ids }
    }

    fun notificationsDismiss(ids: List<UUID>) {
        notifications.removeIf { it.uuid() in ids && it.dismissable() }
    }

    fun hasSeen(id: UUID): Boolean = synchronized(seenNotifications) { id in seenNotifications }

    fun sendPingResults(result: PingResult) {
        lastPingResult = result
    }

    fun trialAvailable(): Boolean = servers.none { it.ownerUUID == net.minecraft.client.Minecraft.getInstance().user.getProfileId() }

    fun getLiveStats(): RealmsServerPlayerLists = RealmsServerPlayerLists()

    fun getNews(): RealmsNews = RealmsNews(null)

    private fun takeInvite(invitationId: String): PendingInvite {
        val invite = invites.firstOrNull { it.invitationId == invitationId }
            ?: throw RealmsServiceException(RealmsError(404, "No invitation $invitationId"))
        invites.remove(invite)
        return invite
    }

    /** Intermediary names of the calls above. */
    fun method_21015(): RealmsServerList = listRealms()
    fun method_21029(): Int = pendingInvitesCount()
    fun method_21030(): PendingInvitesList = pendingInvites()
    fun method_20999(invitationId: String) = acceptInvitation(invitationId)
    fun method_21006(invitationId: String) = rejectInvitation(invitationId)
    fun method_21013(worldId: Long) = uninviteMyselfFrom(worldId)
    fun method_49572(): List<RealmsNotification> = getNotifications()
    fun method_49569(ids: List<UUID>) = notificationsSeen(ids)
    fun method_49570(ids: List<UUID>) = notificationsDismiss(ids)
    fun method_20997(result: PingResult) = sendPingResults(result)

    companion object {
        @JvmStatic
        private var realmsClientInstance: RealmsClient? = null

        @JvmStatic
        fun getOrCreate(): RealmsClient = realmsClientInstance ?: RealmsClient().also { realmsClientInstance = it }

        /** Intermediary name of [getOrCreate]. */
        @JvmStatic
        fun method_44616(): RealmsClient = getOrCreate()
    }
}

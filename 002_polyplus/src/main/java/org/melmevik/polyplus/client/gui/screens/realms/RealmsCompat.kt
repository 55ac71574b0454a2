package org.melmevik.polyplus.client.gui.screens.realms

import java.net.URI
import java.util.concurrent.Executor
import com.mojang.blaze3d.Blaze3D
import com.mojang.realmsclient.RealmsMainScreen
import com.mojang.realmsclient.client.RealmsClient
import com.mojang.realmsclient.dto.PendingInvite
import com.mojang.realmsclient.dto.PingResult
import com.mojang.realmsclient.dto.RealmsNotification
import com.mojang.realmsclient.dto.RealmsServer
import com.mojang.realmsclient.dto.RegionPingResult
import com.mojang.realmsclient.gui.screens.RealmsCreateRealmScreen
import com.mojang.realmsclient.gui.screens.RealmsJoinRealmWithCodeScreen
import com.mojang.realmsclient.gui.screens.RealmsPdpScreen
import com.mojang.realmsclient.gui.screens.configuration.RealmsConfigureWorldScreen
import com.mojang.realmsclient.gui.screens.configuration.RealmsInviteScreen
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.ConfirmLinkScreen
import net.minecraft.client.gui.screens.Screen
import net.minecraft.util.CommonLinks
import net.minecraft.util.Util
import org.melmevik.polyplus.client.utils.ClientPlatform
import org.melmevik.polyplus.mixin.client.access.RealmsVisitUrlAccessor
import com.mojang.realmsclient.dto.RealmsServerPlayerLists
import com.mojang.realmsclient.util.RealmsUtil
import net.minecraft.world.level.GameType
import java.util.UUID

/**
 * Stable surface over the Realms client API. The assumptions about Mojang's Realms signatures
 * are kept in this file, so the rest of the mod does not depend on them directly.
 */
internal object RealmsCompat {
    /** Whether the join-with-code flow is available. */
    const val JOIN_WITH_CODE: Boolean = true

    /** Pool for blocking work such as fetches and probes: vanilla's non-critical IO pool. */
    val ioPool: Executor get() = Util.nonCriticalIoPool()

    /** The Mojang Realms client. */
    fun client(): RealmsClient = RealmsClient.getOrCreate()

    // VISIT_URL notices & upsell links

    /** The URL of a "visit url" system notice. */
    fun noticeLink(notice: RealmsNotification.VisitUrl): URI =
        (notice as RealmsVisitUrlAccessor).`polyplus$url`()

    /**
     * Opens [link] only after the user confirms via the standard Mojang confirm-link screen,
     * returning to [parent].
     */
    fun confirmLink(parent: Screen, link: URI) {
        // The link is not opened directly; the confirm screen decides, and it returns to parent.
        ConfirmLinkScreen.confirmLinkNow(parent, link)
    }

    /**
     * Offers the Mojang extension page for [server] behind a confirm-link screen, then returns
     * the player to [back].
     */
    fun renew(server: RealmsServer, back: Screen) {
        // The current session's profile id is embedded in the extension URL.
        val profileId = Minecraft.getInstance().getUser().profileId
        // An expired trial and an expired paid realm get different extension references. Every
        // other server state, including an active one, falls to EXPIRED_REALM.
        val ref = if (server.expiredTrial) CommonLinks.ExtensionReference.EXPIRED_TRIAL
        else CommonLinks.ExtensionReference.EXPIRED_REALM
        // The URL is built from the server's remote subscription id, the profile id and the
        // reference chosen above.
        val url = CommonLinks.extendRealms(server.remoteSubscriptionId, profileId, ref)
        // The URI opens only if the player confirms, and only after the choice is made.
        ClientPlatform.setScreen(ConfirmLinkScreen({ confirmed ->
            if (confirmed) openUri(url)
            // This runs on both confirm and cancel, so the player always returns to back
            // afterwards.
            ClientPlatform.setScreen(back)
        }, url, true))
    }

    /**
     * Used only after confirmation in renew, so links opened here have already passed the confirm
     * screen.
     */
    private fun openUri(link: URI) {
        Blaze3D.openUri(link)
    }

    // Vanilla Realms action screens.

    fun configureScreen(vanilla: RealmsMainScreen, server: RealmsServer): Screen =
        RealmsConfigureWorldScreen(vanilla, server.id)

    /** @see RealmsInviteScreen */
    fun inviteScreen(vanilla: RealmsMainScreen, server: RealmsServer): Screen =
        RealmsInviteScreen(RealmsConfigureWorldScreen(vanilla, server.id), server)

    /** @see RealmsCreateRealmScreen */
    fun createRealmScreen(vanilla: RealmsMainScreen, server: RealmsServer): Screen =
        RealmsCreateRealmScreen(vanilla, server, server.isSnapshotRealm)

    /** The vanilla purchase screen; [joinWithCode] is invoked from its join-with-code action. */
    fun buyScreen(parent: Screen, trial: Boolean, joinWithCode: () -> Unit): Screen =
        RealmsPdpScreen(parent, trial) { joinWithCode() }

    /**
     * The vanilla join-with-code screen; [done] is invoked when it finishes.
     *
     * @see RealmsJoinRealmWithCodeScreen
     */
    fun joinWithCodeScreen(parent: Screen, done: () -> Unit): Screen? =
        RealmsJoinRealmWithCodeScreen(parent) { done() }

    /** Constructs a [PingResult]. */
    fun pingResult(regions: List<RegionPingResult>, realms: List<Long>): PingResult =
        PingResult(regions, realms)

    /** Runs a vanilla screen's layout pass (`Screen.init`) for this content area. */
    fun initVanilla(screen: Screen, width: Int, height: Int) = screen.init(width, height)

    /**
     * This is a request to the Realms service and can block or throw, so call it from ioPool
     * rather than the render thread. It returns the list unwrapped from the response.
     */
    fun invites(client: RealmsClient): List<PendingInvite> = client.pendingInvites().pendingInvites()
}

// Accessors over the vanilla realms types used by the realms views.
internal val PendingInvite.inviteId: String
    get() = invitationId()

/**
 * Display fields of the invite, exposed under shorter names for the realms views.
 */
internal val PendingInvite.inviteRealm: String
    get() = realmName()

internal val PendingInvite.inviteOwner: String
    get() = realmOwnerName()

internal val PendingInvite.inviteOwnerId: UUID
    get() = realmOwnerUuid()

/**
 * Age text comes from the invite date as rendered by RealmsUtil, so it is relative to the current
 * time and not fixed.
 */
internal val PendingInvite.inviteAge: String
    get() = RealmsUtil.convertToAgePresentationFromInstant(date()).getString()

// Player ids of the given realm, or an empty list when there is no entry for it.
internal fun RealmsServerPlayerLists.playersIn(id: Long): List<UUID> =
    getProfileResultsFor(id)?.map { it.partialProfile().id() } ?: emptyList()

// Template image of the active slot; null when the slot or its options are missing.
internal val RealmsServer.slotImage: String?
    get() = slots[activeSlot]?.options?.templateImage

// Vanilla game mode label, or null while a minigame runs or the id is not a valid game mode.
internal val RealmsServer.gameModeLabel: String?
    get() = gameMode.takeIf { !isMinigameActive && GameType.isValidId(it) }

        ?.let { RealmsMainScreen.getGameModeComponent(it, isHardcore).string }

/**
 * Follows the vanilla rule for whether the play button is active on this server.
 */
internal val RealmsServer.playable: Boolean
    get() = shouldPlayButtonBeActive()

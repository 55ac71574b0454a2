package org.melmevik.polyplus.client.gui.screens.realms

import com.mojang.realmsclient.RealmsMainScreen
import com.mojang.realmsclient.dto.PendingInvite
import com.mojang.realmsclient.dto.RealmsServer
import com.mojang.realmsclient.dto.RealmsServerPlayerLists
import com.mojang.realmsclient.util.RealmsUtil
import net.minecraft.world.level.GameType
import java.util.UUID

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

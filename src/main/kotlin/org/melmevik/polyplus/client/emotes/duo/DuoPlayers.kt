/*
 * Gathers the duo code's access to players behind readable names, so positions, yaws, names and
 * identities are read in one place. local reads the world player from class_310.method_1551(), and
 * loaded lists that world's players. localOrLobby falls back to the lobby scene's local avatar
 * when there is no world. Account checks go through ClientPlatform.localPlayerUuid, and any
 * exception becomes null, so a failed lookup reads as not local. The remaining members are
 * single-field getters; turnBody is the only one that writes.
 */
package org.melmevik.polyplus.client.emotes.duo

import java.util.UUID

import org.melmevik.polyplus.client.lobby.LobbyScene
import org.melmevik.polyplus.client.utils.ClientPlatform

import net.minecraft.class_310
import net.minecraft.class_742

// reading the local player and the loaded players, and the body
// values the duo code works with
object DuoPlayers {
    // standing eye height
    private const val EYE_HEIGHT = 1.62

    // the player in the world, or nothing while there is no world
    fun local(): class_742? = class_310.method_1551().field_1724

    // the avatar that stands for you anywhere yours can stand: the one
    // in the world when there is a world, otherwise your avatar in the
    // background lobby scene
    fun localOrLobby(): class_742? = local() ?: lobbyLocal()

    // your avatar in the lobby scene, if the lobby has one that is local
    private fun lobbyLocal(): class_742? {
        // If the account lookup throws, the result is simply no avatar, and no exception reaches
        // the caller.
        val me = runCatching { ClientPlatform.localPlayerUuid() }.getOrNull() ?: return null
        // takeIf keeps the lobby avatar only when it is flagged local, so a non-local avatar with
        // the same id is ignored.
        return LobbyScene.emoteAvatar(me)?.takeIf { it.isLocal }
    }

    // every player loaded in the current world
    fun loaded(): List<class_742> =
        class_310.method_1551().field_1687?.method_18456() ?: emptyList()

    // the loaded player with this id; your own account always finds
    // the local player
    fun find(uuid: UUID): class_742? {
        val local = local()
        // This matches the entity's own id or the account id. The local player is therefore found
        // even when the two differ, and it is checked before the loaded list is scanned.
        if (local != null && (local.method_5667() == uuid || isLocalAccount(uuid))) return local
        return loaded().firstOrNull { it.method_5667() == uuid }
    }

    // is this entity the one that is you
    fun isLocal(player: class_742): Boolean = player === local()

    // is this id your account, whichever entity you are carried in
    fun isLocalAccount(uuid: UUID): Boolean =
        runCatching { ClientPlatform.localPlayerUuid() }.getOrNull() == uuid

    fun x(player: class_742): Double = player.method_23317()

    fun y(player: class_742): Double = player.method_23318()

    fun z(player: class_742): Double = player.method_23321()

    fun headYaw(player: class_742): Float = player.field_6241

    fun bodyYaw(player: class_742): Float = player.field_6283

    /**
     * This writes only field_6283, the value bodyYaw reads; the values headYaw and lookYaw read
     * are left unchanged.
     */
    fun turnBody(player: class_742, yaw: Float) {
        player.field_6283 = yaw
    }

    fun lookYaw(player: class_742): Float = player.method_36454()

    fun pitch(player: class_742): Float = player.method_36455()

    fun name(player: class_742): String = player.method_5477().string

    /**
     * This is always the fixed standing value, whatever pose the player is in.
     */
    fun eyeHeight(): Double = EYE_HEIGHT
}

package org.melmevik.polyplus.client.emotes.conditions

import net.minecraft.class_742

/**
 * Player state checks shared by the emote runtimes.
 */
object EmoteConditions {
    /** The player is blocking. */
    @JvmStatic
    fun blocking(player: class_742): Boolean =
        player.method_6039()

    /** An attack swing is in progress. */
    @JvmStatic
    fun swinging(player: class_742): Boolean =
        player.field_6252 || player.method_6055(1f) > 0f

    /** A combat state that should interrupt an emote. */
    @JvmStatic
    fun interrupts(player: class_742): Boolean =
        blocking(player) || swinging(player)
}

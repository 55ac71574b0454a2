/*
 * Builds an extra client-side player entity with a fixed profile id, name and entity id. Once
 * source is set, method_52814 and method_7348 answer from source; before that they fall back to
 * defaults. place writes one position and one facing into every related field at once. The entity
 * can therefore be moved each time without any field keeping an older value.
 */
package org.melmevik.polyplus.client.emotes.duo

import com.mojang.authlib.GameProfile

import java.util.UUID

import net.minecraft.class_1664
import net.minecraft.class_638
import net.minecraft.class_742
import net.minecraft.class_745
import net.minecraft.class_8685

// a stand-in player drawn where the marker asked, borrowing the skin
// and model parts of its source avatar
class GhostPlayer(level: class_638) : class_745(
    level,
    GameProfile(GHOST_ID, GHOST_NAME),
) {
    // the avatar whose body this borrows, set once it has one to borrow
    var source: class_742? = null

    /**
     * Because the id is a constant, every GhostPlayer created gets the same entity id.
     */
    init {
        // a fixed entity id of its own
        method_5838(GHOST_ENTITY_ID)
    }

    /**
     * Until source is set, this falls back to the superclass result for this profile.
     */
    override fun method_52814(): class_8685 =
        source?.method_52814() ?: super.method_52814()

    /**
     * With no source, every part is reported as shown.
     */
    override fun method_7348(part: class_1664): Boolean =
        source?.method_7348(part) ?: true

    fun place(x: Double, y: Double, z: Double, facing: Float) {
        // The same x, y and z also go into six more fields, so all of the entity's position fields
        // agree.
        method_5814(x, y, z)
        field_6014 = x
        field_6036 = y
        field_5969 = z
        field_6038 = x
        field_5971 = y
        field_5989 = z
        method_36456(facing)
        field_5982 = facing
        // Pitch is reset to zero in both pitch fields; only the yaw values follow facing.
        method_36457(0f)
        field_6004 = 0f
        field_6283 = facing
        field_6220 = facing
        field_6241 = facing
        field_6259 = facing
    }

    private companion object {
        const val GHOST_NAME = "PolyPlusGhost"

        // a fixed id of its own, derived from a name, so it is not the
        // local player's
        val GHOST_ID: UUID = UUID.nameUUIDFromBytes("polyplus:marker_ghost".toByteArray())

        /**
         * This value is passed to method_5838 in init.
         */
        const val GHOST_ENTITY_ID = 1195922260
    }
}

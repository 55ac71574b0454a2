// Stand-in for Minecraft's entity position sync packet (host record, not rebuilt): an absolute position.
package net.minecraft.network.protocol.game

import net.minecraft.world.entity.PositionMoveRotation

class ClientboundEntityPositionSyncPacket(private val id: Int, private val values: PositionMoveRotation, private val onGround: Boolean) {
    fun id(): Int = id
    fun values(): PositionMoveRotation = values
    fun onGround(): Boolean = onGround

    /** Intermediary names of [id] and [values]. */
    fun comp_3223(): Int = id()
    fun comp_3224(): PositionMoveRotation = values()
}

// Stand-in for Minecraft's entity teleport packet (host record, not rebuilt): which entity, where to, and
// which of the values are relative.
package net.minecraft.network.protocol.game

import net.minecraft.network.protocol.Packet
import net.minecraft.world.entity.PositionMoveRotation
import net.minecraft.world.entity.Relative

class ClientboundTeleportEntityPacket(
    private val id: Int,
    private val change: PositionMoveRotation,
    private val relatives: Set<Relative>,
    private val onGround: Boolean,
) : Packet<Any> {
    fun id(): Int = id
    fun change(): PositionMoveRotation = change
    fun relatives(): Set<Relative> = relatives
    fun onGround(): Boolean = onGround

    /** Intermediary names of [id], [change] and [relatives]. */
    fun comp_3237(): Int = id()
    fun comp_3238(): PositionMoveRotation = change()
    fun comp_3239(): Set<Relative> = relatives()
}

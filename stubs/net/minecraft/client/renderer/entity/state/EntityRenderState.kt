// Stand-in for Minecraft's entity render state (host class, not rebuilt): what an entity's renderer reads
// for one frame (its light coordinates and shadow too).
package net.minecraft.client.renderer.entity.state

import net.minecraft.network.chat.Component

open class EntityRenderState {
    @JvmField var id = 0
    @JvmField var x = 0.0
    @JvmField var y = 0.0
    @JvmField var z = 0.0
    @JvmField var ageInTicks = 0f
    @JvmField var distanceToCameraSq = 0.0
    @JvmField var isInvisible = false
    @JvmField var nameTag: Component? = null
    @JvmField var lightCoords = 0
    /** The outline's colour when the entity glows (0: none). */
    @JvmField var outlineColor = 0
    /** The pieces of ground the entity's shadow falls on. */
    @JvmField val shadowPieces: MutableList<Any> = ArrayList()

    /** Intermediary names of [id] and [distanceToCameraSq]. */
    var field_53528: Int get() = id; set(value) { id = value }
    var field_53332: Double get() = distanceToCameraSq; set(value) { distanceToCameraSq = value }
    val field_53333: Boolean get() = isInvisible
}

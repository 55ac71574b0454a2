// Stand-in for Minecraft's button (host class, not rebuilt): its id (legacy screens tell buttons
// apart by it), place, size and label.
package net.minecraft.client.gui.components

open class Button(id: Int, x: Int, y: Int, val width: Int, val height: Int, val message: String) {
    /** Legacy (hashed) names of the id, x and y: the legacy screens use them as fields. */
    @JvmField
    val f_92999450 = id
    @JvmField
    var f_99054304 = x
    @JvmField
    var f_24716782 = y

    fun getX(): Int = f_99054304

    fun getY(): Int = f_24716782
}

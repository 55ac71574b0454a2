// Stand-in for Minecraft's saved-server entry (host class, not rebuilt): name, address and whether
// it is a LAN world.
package net.minecraft.client.multiplayer

class ServerData(@JvmField var name: String, @JvmField var ip: String, private val type: Type) {
    enum class Type { LAN, REALM, OTHER }

    fun isLan(): Boolean = type == Type.LAN

    /** Intermediary names of [ip] and [name]. */
    val field_3761: String get() = ip
    val field_3752: String get() = name
}

// Stand-in for OneConfig's Hypixel detection (the maker's library, not served): the current
// connection's server brand names Hypixel.
package org.melmevik.oneconfig.api.hypixel.v1

import net.minecraft.client.Minecraft

object HypixelUtils {
    @JvmStatic
    fun isHypixel(): Boolean =
        Minecraft.getInstance().getConnection()?.serverBrand()?.startsWith("Hypixel BungeeCord", ignoreCase = true) == true
}

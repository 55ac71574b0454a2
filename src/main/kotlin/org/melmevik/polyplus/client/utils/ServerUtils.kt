package org.melmevik.polyplus.client.utils

import net.minecraft.client.Minecraft
import org.melmevik.oneconfig.api.hypixel.v1.HypixelUtils

object ServerUtils {

    @JvmStatic
    fun isOnHypixel(): Boolean {
        if (HypixelUtils.isHypixel()) return true

        val mc = Minecraft.getInstance()

        // check if the brand contains hypixel
        if (mc.connection?.serverBrand()?.contains("hypixel", true) == true) return true

        // check server ip if not an integrated server
        val ip = mc.currentServer?.ip?.substringBefore(':') ?: return false
        // Port stripped above, e.g. "mc.hypixel.net:25565" becomes "mc.hypixel.net"; matches
        // hypixel.net or any subdomain, ignoring case.
        return ip.equals("hypixel.net", ignoreCase = true) || ip.endsWith(".hypixel.net", ignoreCase = true)
    }
}

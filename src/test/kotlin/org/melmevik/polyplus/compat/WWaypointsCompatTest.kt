package org.melmevik.polyplus.compat

import com.wwaypoints.protocol.WaypointsFeature
import net.fabricmc.loader.impl.launch.knot.KnotClient
import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.ClientPacketListener
import net.minecraft.client.multiplayer.ServerData
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.utils.ServerUtils
import org.melmevik.polyplus.mixin.compat.wwaypoints.MixinServerFeaturePolicy
import org.melmevik.polyplus.mixin.compat.wwaypoints.MixinSharingLiveConnection
import org.melmevik.polyplus.mixin.compat.wwaypoints.MixinUiToast
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

class WWaypointsCompatTest {
    private fun handler(type: Class<*>, name: String, vararg params: Class<*>) =
        type.getDeclaredMethod(name, *params).apply { isAccessible = true }

    @Test
    fun `Hypixel is told by brand or address, and off Hypixel wWaypoints keeps its features, its toasts are branded and unpaid sharing stays quiet`() {
        val minecraft = if (PolyPlusClient.initialized) Minecraft.getInstance() else KnotClient.start()
        val connection = ClientPacketListener(minecraft)
        connection.onJoin()
        try {
            minecraft.currentServer = ServerData("Lobby", "myhypixel.net", ServerData.Type.OTHER)
            assertFalse(ServerUtils.isOnHypixel())
            val mask = handler(MixinServerFeaturePolicy::class.java, "restrictSneakAndSignModificationsOnHypixel", Int::class.java)
            assertEquals(0, mask.invoke(null, 0))
            val allows = handler(MixinServerFeaturePolicy::class.java, "blockSneakAndSignModificationsOnHypixel", Boolean::class.java, WaypointsFeature::class.java)
            assertEquals(true, allows.invoke(null, true, WaypointsFeature.SNEAK_MODIFICATIONS))
            minecraft.currentServer = ServerData("Hypixel", "MC.Hypixel.net:25565", ServerData.Type.OTHER)
            assertTrue(ServerUtils.isOnHypixel())
            minecraft.currentServer = null
            connection.onServerBrand("Hypixel BungeeCord (2026.1)")
            assertTrue(ServerUtils.isOnHypixel())
        } finally {
            minecraft.currentServer = null
            connection.onDisconnect()
        }

        val title = handler(MixinUiToast::class.java, "polyplus\$brandTitle", String::class.java)
        assertEquals("wWaypoints", title.invoke(null, " "))
        assertEquals("wWaypoints", title.invoke(null, "wUtilities"))
        assertEquals("wWaypoints - Waypoint saved", title.invoke(null, "Waypoint saved"))

        val ci = CallbackInfo("announceConnected", true)
        handler(MixinSharingLiveConnection::class.java, "polyplus\$skipToastWithoutSharing", CallbackInfo::class.java)
            .invoke(MixinSharingLiveConnection(), ci)
        assertTrue(ci.isCancelled)
    }
}

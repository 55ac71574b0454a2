/*
 * Tests the wWaypoints compat after installing the mod and starting the compat the way client
 * initialisation would. ServerUtils must treat a server as Hypixel by its address or by its brand.
 * wWaypoints' feature policy must then be narrowed only on Hypixel. Toast titles must carry the
 * wWaypoints name. A private mixin handler must cancel the "connected" toast when sharing is off.
 * The finally block clears the server and disconnects, so the policy does not leak into later
 * tests.
 */
package org.melmevik.polyplus.compat

import com.wwaypoints.client.ServerFeaturePolicy
import com.wwaypoints.client.screen.UiToast
import com.wwaypoints.protocol.WaypointsFeature
import net.fabricmc.loader.api.FabricLoader
import net.fabricmc.loader.api.ModContainer
import net.fabricmc.loader.api.metadata.ModMetadata
import net.fabricmc.loader.impl.launch.knot.KnotClient
import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.ClientPacketListener
import net.minecraft.client.multiplayer.ServerData
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.gui.screens.readModsAgain
import org.melmevik.polyplus.client.utils.ServerUtils
import org.melmevik.polyplus.mixin.compat.wwaypoints.MixinSharingLiveConnection
import org.melmevik.polyplus.mixin.fieldValue
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

class WWaypointsCompatTest {
    /**
     * Looks up a declared method, including a private one, and makes it callable. This lets the
     * test reach mixin handlers directly.
     */
    private fun handler(type: Class<*>, name: String, vararg params: Class<*>) =
        type.getDeclaredMethod(name, *params).apply { isAccessible = true }

    @Test
    fun `Hypixel is told by brand or address, and off Hypixel wWaypoints keeps its features, its toasts are branded and unpaid sharing stays quiet`() {
        val minecraft = if (PolyPlusClient.initialized) Minecraft.getInstance() else KnotClient.start()
        // wWaypoints installed: the compat starts as PolyPlusClient.initialize starts it with the mod there.
        FabricLoader.getInstance().addMod(ModContainer(ModMetadata("wwaypoints", "wWaypoints", "0.8.1")))
        // Re-reads the mod flag after the mod is added, so WWaypointsCompat sees it as installed.
        readModsAgain("wwaypoints" to "wwaypoints")
        WWaypointsCompat.initialize()
        val connection = ClientPacketListener(minecraft)
        // The compat needs a joined connection before brand and server changes mean anything.
        connection.onJoin()
        try {
            // An address that merely contains the name is not Hypixel, and no feature is disabled
            // (mask 0).
            minecraft.currentServer = ServerData("Lobby", "myhypixel.net", ServerData.Type.OTHER)
            assertFalse(ServerUtils.isOnHypixel())
            assertEquals(0, ServerFeaturePolicy.disabledMask())
            assertTrue(ServerFeaturePolicy.allows(WaypointsFeature.SNEAK_MODIFICATIONS))
            // Upper case and a port suffix still match.
            minecraft.currentServer = ServerData("Hypixel", "MC.Hypixel.net:25565", ServerData.Type.OTHER)
            assertTrue(ServerUtils.isOnHypixel())
            // With no server data set, the brand alone must be enough.
            minecraft.currentServer = null
            connection.onServerBrand("Hypixel BungeeCord (2026.1)")
            assertTrue(ServerUtils.isOnHypixel())
            // The policy is only checked after a tick, so its mask is applied by then.
            minecraft.tick()
            // On Hypixel wWaypoints' policy denies its sneak and sign changes, and keeps the rest.
            assertEquals(WaypointsFeature.SNEAK_MODIFICATIONS.mask() or WaypointsFeature.SIGN_MODIFICATIONS.mask(), ServerFeaturePolicy.disabledMask())
            assertFalse(ServerFeaturePolicy.allows(WaypointsFeature.SIGN_MODIFICATIONS))
            assertTrue(ServerFeaturePolicy.allows(WaypointsFeature.WAYPOINTS))
        } finally {
            minecraft.currentServer = null
            connection.onDisconnect()
            // The tick after disconnecting lets the policy go back to allowing everything.
            minecraft.tick()
        }

        // Posts a toast and reads its private title field.
        fun title(posted: String) = UiToast.post(posted, "", UiToast.Level.INFO).fieldValue("title")
        // A blank message and "wUtilities" both collapse to the bare name, while a real message
        // gets the name, " - " and the text.
        assertEquals("wWaypoints", title(" "))
        assertEquals("wWaypoints", title("wUtilities"))
        assertEquals("wWaypoints - Waypoint saved", title("Waypoint saved"))

        // Marked cancellable, so isCancelled can show whether the handler cancelled it.
        val ci = CallbackInfo("announceConnected", true)
        handler(MixinSharingLiveConnection::class.java, "polyplus\$skipToastWithoutSharing", CallbackInfo::class.java)
            .invoke(MixinSharingLiveConnection(), ci)
        // Cancelled means wWaypoints shows no "connected" toast while sharing is not active.
        assertTrue(ci.isCancelled)
    }
}

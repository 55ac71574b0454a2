/*
 * Drives MixinConnectScreen's trackConnectAttempt handler directly, with a title screen, a parsed
 * address and a fresh CallbackInfo. It then reads PolyPlusRecentServers to see what was kept. The
 * two connects run in order: an ordinary host must become the newest entry, and a loopback address
 * must neither be added nor move the first entry from the front.
 */
package org.melmevik.polyplus.mixin

import net.fabricmc.loader.impl.launch.knot.KnotClient
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.TitleScreen
import net.minecraft.client.multiplayer.ServerData
import net.minecraft.client.multiplayer.resolver.ServerAddress
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.PolyPlusRecentServers
import org.melmevik.polyplus.mixin.client.MixinConnectScreen
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

/** Each connect the game starts is remembered among the recent servers, the P2P loopback join is not. */
class ConnectAttemptTest {
    /**
     * The address is parsed from the server data's own ip, so both arguments name the same host;
     * the trailing false and null are passed to the handler as they are.
     */
    private fun connect(minecraft: Minecraft, data: ServerData) = MixinConnectScreen().handler(
        "polyplus\$trackConnectAttempt", TitleScreen(), minecraft, ServerAddress.parseString(data.ip), data, false, null,
        CallbackInfo("startConnecting", true),
    )

    @Test
    fun `a started connect is recorded as a recent server, the P2P join address is left out`() {
        // Reuses the running client when PolyPlusClient is already initialized, and otherwise
        // starts one.
        val minecraft = if (PolyPlusClient.initialized) Minecraft.getInstance() else KnotClient.start()
        connect(minecraft, ServerData("Skyblock Isles", "isles.example.net", ServerData.Type.OTHER))
        assertEquals("isles.example.net", PolyPlusRecentServers.recent().first().ip)
        // A loopback address of the 127 range, used as the P2P join.
        connect(minecraft, ServerData("Friend's world", "127.6.6.6", ServerData.Type.OTHER))
        assertFalse(PolyPlusRecentServers.recent().any { it.ip == "127.6.6.6" })
        // The earlier host is still at the front, so the loopback connect neither added an entry
        // nor reordered the list.
        assertEquals("isles.example.net", PolyPlusRecentServers.recent().first().ip)
    }
}

package org.melmevik.polyplus.compat

import com.google.gson.Gson
import com.llamalad7.mixinextras.injector.wrapoperation.Operation
import java.io.Reader
import java.io.StringReader
import java.util.UUID
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents
import net.minecraft.client.multiplayer.ClientPacketListener
import net.minecraft.client.multiplayer.CommonListenerCookie
import net.minecraft.client.multiplayer.LevelLoadTracker
import net.minecraft.client.telemetry.WorldSessionTelemetryManager
import net.minecraft.core.RegistryAccess
import net.minecraft.server.ServerLinks
import net.minecraft.world.flag.FeatureFlags
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.client.gui.screens.client
import org.melmevik.polyplus.client.lobby.LobbyCompat
import org.melmevik.polyplus.mixin.compat.clothconfig.MixinGsonConfigSerializer

class UiModCompatTest {
    class ModConfig {
        var enabled = true
        var size = 4
    }

    @Test
    fun `an empty Cloth Config file loads the defaults, and Fabric's join event is held only while the lobby connects quietly`() {
        val defaults = MixinGsonConfigSerializer::class.java.getDeclaredMethod(
            "polyplus\$defaultsForEmptyFile", Gson::class.java, Reader::class.java, Class::class.java, Operation::class.java,
        ).apply { isAccessible = true }
        val fromJson = Operation<Any?> { args -> (args[0] as Gson).fromJson(args[1] as Reader, args[2] as Class<*>) }
        val empty = defaults.invoke(MixinGsonConfigSerializer(), Gson(), StringReader(""), ModConfig::class.java, fromJson) as ModConfig
        assertEquals(4, empty.size)
        val saved = defaults.invoke(MixinGsonConfigSerializer(), Gson(), StringReader("""{"size":9}"""), ModConfig::class.java, fromJson) as ModConfig
        assertEquals(9, saved.size)

        // Fabric tells INIT of each connection the game makes, but not of the lobby's quiet one.
        val client = client()
        val inits = mutableListOf<ClientPacketListener>()
        ClientPlayConnectionEvents.INIT.register { handler, _ -> inits += handler }
        val cookie = CommonListenerCookie(LevelLoadTracker(), client.gameProfile, WorldSessionTelemetryManager(UUID.randomUUID()), RegistryAccess.EMPTY,
            FeatureFlags.DEFAULT_FLAGS, null, null, null, mapOf(), null, mapOf(), ServerLinks.EMPTY, mapOf(), false)
        val world = ClientPacketListener(client, LobbyCompat.offlineConnection(), cookie)
        LobbyCompat.quietly { ClientPacketListener(client, LobbyCompat.offlineConnection(), cookie) }
        assertEquals(listOf(world), inits)
    }
}

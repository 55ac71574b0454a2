package org.melmevik.polyplus.compat

import com.google.gson.Gson
import com.llamalad7.mixinextras.injector.wrapoperation.Operation
import java.io.Reader
import java.io.StringReader
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.client.lobby.LobbyCompat
import org.melmevik.polyplus.mixin.compat.clothconfig.MixinGsonConfigSerializer
import org.melmevik.polyplus.mixin.compat.fabric.MixinClientPlayNetworkAddon
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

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

        val init = MixinClientPlayNetworkAddon::class.java.getDeclaredMethod("polyplus\$quietLobbyConnection", CallbackInfo::class.java)
            .apply { isAccessible = true }
        val normal = CallbackInfo("invokeInitEvent", true)
        init.invoke(MixinClientPlayNetworkAddon(), normal)
        assertFalse(normal.isCancelled)
        val quiet = CallbackInfo("invokeInitEvent", true)
        LobbyCompat.quietly { init.invoke(MixinClientPlayNetworkAddon(), quiet) }
        assertTrue(quiet.isCancelled)
    }
}

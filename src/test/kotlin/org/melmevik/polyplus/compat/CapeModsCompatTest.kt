package org.melmevik.polyplus.compat

import com.mojang.authlib.GameProfile
import dev.tr7zw.transition.mc.entitywrapper.PlayerWrapper
import dev.tr7zw.waveycapes.support.SupportManager
import java.util.UUID
import net.fabricmc.loader.api.FabricLoader
import net.fabricmc.loader.api.ModContainer
import net.fabricmc.loader.api.metadata.ModMetadata
import net.fabricmc.loader.impl.launch.knot.KnotClient
import net.minecraft.client.Minecraft
import net.minecraft.client.User
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.cosmetics.access.PlayerCapeAccess
import org.melmevik.polyplus.client.cosmetics.capes.CapeCache
import org.melmevik.polyplus.mixin.compat.capes.MixinCapesPlaceholderEntity

/** C4: WaveyCapes asks PolyPlus about players whose PolyPlus cape wins; the Capes mod's preview follows the account. */
class CapeModsCompatTest {
    /** A player whose cape cache was resolved (with or without a vanilla cape), or never. */
    private fun player(vanillaCape: Boolean?) = object : PlayerCapeAccess {
        val cache = CapeCache().also { cache ->
            if (vanillaCape != null) cache.resolve(UUID.randomUUID(), "Juno", null) { if (vanillaCape) Any() else null }
        }
        override fun `polyplus$capeCache`() = cache
    }

    @Test
    fun `WaveyCapes gets a PolyPlus support that takes the players whose cape PolyPlus settled`() {
        if (!PolyPlusClient.initialized) KnotClient.start()
        val loader = FabricLoader.getInstance()
        loader.addMod(ModContainer(ModMetadata("waveycapes", "Wavey Capes", "1.6.2")))
        try {
            WaveyCapesCompat.register()
            val support = SupportManager.mods.single()
            assertEquals("PolyPlus", support.toString())
            assertTrue(support.shouldBeUsed(PlayerWrapper(player(vanillaCape = true))))
            assertFalse(support.shouldBeUsed(PlayerWrapper(player(vanillaCape = false))))
            assertFalse(support.shouldBeUsed(PlayerWrapper(player(vanillaCape = null))))
            WaveyCapesCompat.register()
            assertEquals(1, SupportManager.mods.size)
        } finally {
            SupportManager.mods.clear()
            @Suppress("UNCHECKED_CAST")
            (FabricLoader::class.java.getDeclaredField("mods").apply { isAccessible = true }.get(loader) as MutableMap<String, *>).remove("waveycapes")
        }
    }

    @Test
    fun `after an account switch the Capes preview shows the new account and reloads its cape once`() {
        val minecraft = if (PolyPlusClient.initialized) Minecraft.getInstance() else KnotClient.start()
        val user = minecraft.user
        val hook = object : MixinCapesPlaceholderEntity() {}
        fun call(name: String, value: Any): Any = MixinCapesPlaceholderEntity::class.java.declaredMethods
            .single { it.name == name }.apply { isAccessible = true }.invoke(hook, value)
        try {
            val shown = GameProfile(minecraft.method_53462().id, user.getName())
            assertSame(shown, call("polyplus\$currentProfile", shown))
            assertEquals(true, call("polyplus\$reloadCapeForAccount", true))

            minecraft.user = User("Juno", UUID.randomUUID(), "")
            assertEquals("Juno", (call("polyplus\$currentProfile", shown) as GameProfile).name)
            assertEquals(false, call("polyplus\$reloadCapeForAccount", true))
            assertEquals(true, call("polyplus\$reloadCapeForAccount", true))
        } finally {
            minecraft.user = user
        }
    }
}

package org.melmevik.polyplus.mixin

import com.mojang.blaze3d.platform.GLX
import com.mojang.blaze3d.platform.GlStateManager
import net.minecraft.client.server.IntegratedServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.mixin.client.MixinEffect
import org.melmevik.polyplus.mixin.client.MixinMinecraftStartGame
import org.melmevik.polyplus.mixin.client.access.MinecraftServerAccessor

/** Calls a mixin's handler or sets its field as the merged target class would. */
internal fun Any.field(name: String, value: Any?) =
    generateSequence<Class<*>>(javaClass) { it.superclass }.firstNotNullOf { type ->
        type.declaredFields.firstOrNull { it.name == name }
    }.apply { isAccessible = true }.set(this, value)

internal fun Any.fieldValue(name: String): Any? =
    generateSequence<Class<*>>(javaClass) { it.superclass }.firstNotNullOf { type ->
        type.declaredFields.firstOrNull { it.name == name }
    }.apply { isAccessible = true }.get(this)

internal fun Any.handler(name: String, vararg args: Any?): Any? =
    generateSequence<Class<*>>(javaClass) { it.superclass }.firstNotNullOf { type ->
        type.declaredMethods.firstOrNull { it.name == name }
    }.apply { isAccessible = true }.invoke(this, *args)

/** S11: the background stability fixes on the legacy client. */
class StabilityFixesTest {
    @Test
    fun `ending a shader leaves only the base texture unit enabled and active`() {
        for (unit in 0..2) {
            GlStateManager._activeTexture(GLX.GL_TEXTURE0 + unit)
            GlStateManager._enableTexture()
        }
        val effect = object : MixinEffect() {}
        effect.field("f_37382108", listOf("DiffuseSampler", "PrevSampler", "BlurSampler"))
        effect.handler("polyplus\$disableExtraSamplerUnits", null)
        assertTrue(GlStateManager.isTextureEnabled(0))
        assertFalse(GlStateManager.isTextureEnabled(1))
        assertFalse(GlStateManager.isTextureEnabled(2))
        assertEquals(GLX.GL_TEXTURE0, GlStateManager._getActiveTexture())
    }

    @Test
    fun `a new world waits for the integrated server that is still stopping`() {
        val server = object : IntegratedServer("old"), MinecraftServerAccessor {
            override fun `polyplus$getThread`(): Thread = getRunningThread()
        }
        val minecraft = MixinMinecraftStartGame()
        minecraft.field("f_54883745", server)
        // Leaving the world stops the server without waiting, as the game does.
        minecraft.handler("polyplus\$rememberStoppingServer", null, "quit", null)
        server.halt(false)
        assertTrue(server.getRunningThread().isAlive)
        minecraft.handler("polyplus\$waitForStoppingServer", "new", "New World", null, null)
        assertFalse(server.getRunningThread().isAlive)
        assertNull(minecraft.fieldValue("polyplus\$stoppingServer"))
    }
}

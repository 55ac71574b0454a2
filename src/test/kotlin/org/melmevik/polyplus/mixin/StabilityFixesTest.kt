/*
 * Holds the reflective helpers that the mixin tests in these packages import, plus four checks of
 * the legacy client's background stability changes. The helpers reach a mixin's private fields and
 * handlers by name. They walk from the object's class up through its superclasses, so a handler
 * can run on a bare mixin instance the way the merged target would run it. The checks cover the
 * texture units a shader leaves enabled, waiting for an integrated server that is still stopping,
 * caching of profile id parses, and the SoundFix executor waking without interrupting.
 */
package org.melmevik.polyplus.mixin

import com.mojang.blaze3d.platform.GLX
import com.mojang.blaze3d.platform.GlStateManager
import net.minecraft.client.server.IntegratedServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import com.llamalad7.mixinextras.injector.wrapoperation.Operation
import com.mojang.util.UUIDTypeAdapter
import java.util.UUID
import org.melmevik.polyplus.mixin.client.MixinEffect
import org.melmevik.polyplus.mixin.client.MixinMinecraftStartGame
import org.melmevik.polyplus.mixin.client.MixinSession

/** Calls a mixin's handler or sets its field as the merged target class would. */
internal fun Any.field(name: String, value: Any?) =
    generateSequence<Class<*>>(javaClass) { it.superclass }.firstNotNullOf { type ->
        type.declaredFields.firstOrNull { it.name == name }
    }.apply { isAccessible = true }.set(this, value)

/**
 * Reads what field writes, using the same lookup: the nearest declared field of that name from the
 * runtime class upward. firstNotNullOf throws if no class declares it.
 */
internal fun Any.fieldValue(name: String): Any? =
    generateSequence<Class<*>>(javaClass) { it.superclass }.firstNotNullOf { type ->
        type.declaredFields.firstOrNull { it.name == name }
    }.apply { isAccessible = true }.get(this)

/**
 * Matches by name alone, taking the first declared method with that name from the most derived
 * class upward, so the arguments must fit that method's parameter list exactly.
 */
internal fun Any.handler(name: String, vararg args: Any?): Any? =
    generateSequence<Class<*>>(javaClass) { it.superclass }.firstNotNullOf { type ->
        type.declaredMethods.firstOrNull { it.name == name }
    }.apply { isAccessible = true }.let { method ->
        try {
            // The spread passes the varargs as separate reflective arguments.
            method.invoke(this, *args)
        } catch (e: java.lang.reflect.InvocationTargetException) {
            // Rethrows the handler's own exception, so assertThrows sees, for example, the
            // IllegalArgumentException from a bad UUID rather than the reflection wrapper.
            throw e.targetException
        }
    }

/** The background stability fixes on the legacy client. */
class StabilityFixesTest {
    @Test
    fun `ending a shader leaves only the base texture unit enabled and active`() {
        // Enables units 0 to 2 and leaves unit 2 as the active one.
        for (unit in 0..2) {
            GlStateManager._activeTexture(GLX.GL_TEXTURE0 + unit)
            GlStateManager._enableTexture()
        }
        // An anonymous subclass gives an instance of the mixin class for the helpers to work on.
        val effect = object : MixinEffect() {}
        // Three sampler names, matching the three units enabled above.
        effect.field("f_37382108", listOf("DiffuseSampler", "PrevSampler", "BlurSampler"))
        effect.handler("polyplus\$disableExtraSamplerUnits", null)
        assertTrue(GlStateManager.isTextureEnabled(0))
        assertFalse(GlStateManager.isTextureEnabled(1))
        assertFalse(GlStateManager.isTextureEnabled(2))
        // Unit 0 is active again even though the loop ended on unit 2.
        assertEquals(GLX.GL_TEXTURE0, GlStateManager._getActiveTexture())
    }

    @Test
    fun `a new world waits for the integrated server that is still stopping`() {
        val server = IntegratedServer("old")
        val minecraft = MixinMinecraftStartGame()
        // The server the game holds, set before the quit handler records it.
        minecraft.field("f_54883745", server)
        // Leaving the world stops the server without waiting, as the game does.
        minecraft.handler("polyplus\$rememberStoppingServer", null, "quit", null)
        server.halt(false)
        // Still running after halt(false), so a new world would start while this one stops.
        assertTrue(server.getRunningThread().isAlive)
        // The new-world handler blocks until that server thread ends.
        minecraft.handler("polyplus\$waitForStoppingServer", "new", "New World", null, null)
        assertFalse(server.getRunningThread().isAlive)
        // The remembered server is cleared, so a later world load does not wait on it again.
        assertNull(minecraft.fieldValue("polyplus\$stoppingServer"))
    }

    @Test
    fun `the session parses its profile id once, and a bad id once`() {
        // Counts the calls that reach the wrapped parse.
        var parses = 0
        val parse = Operation<UUID> { args -> parses++; UUIDTypeAdapter.fromString(args[0] as String) }
        val session = MixinSession()
        val uuid = { text: String -> session.handler("polyplus\$cacheUuid", text, parse) }
        val id = "0123456789abcdef0123456789abcdef"
        // 32 hex digits without dashes parse to the dashed 8-4-4-4-12 form.
        assertEquals(UUID.fromString("01234567-89ab-cdef-0123-456789abcdef"), uuid(id))
        assertEquals(uuid(id), uuid(id))
        // Three lookups of the same text cost one parse.
        assertEquals(1, parses)
        // A failed parse is remembered too: the same text fails again without another parse.
        repeat(2) { assertThrows<IllegalArgumentException> { uuid("not-a-uuid") } }
        // The two failing calls raised the count from 1 to only 2, so the second failure came from
        // the cache.
        assertEquals(2, parses)
    }

    @Test
    fun `SoundFix wakes its sound thread without interrupting the sound it is playing`() {
        val executor = io.github.moehreag.soundfix.sounds.SoundEngineExecutor()
        val started = java.util.concurrent.CountDownLatch(1)
        val release = java.util.concurrent.CountDownLatch(1)
        val done = java.util.concurrent.CompletableFuture<String>()
        // The task reports played if it gets through its wait on release, and interrupted if its
        // thread is interrupted while blocked there.
        executor.execute {
            started.countDown()
            done.complete(try { release.await(); "played" } catch (e: InterruptedException) { "interrupted" })
        }
        // The first flush wakes the sound thread to pick up the task.
        executor.flush()
        // Waits until the task is running, so the next flush lands during it.
        started.await()
        // A flush while the sound's task runs (another sound queued).
        executor.flush()
        release.countDown()
        // The 5-second bound makes a hung task fail the case instead of blocking the run.
        assertEquals("played", done.get(5, java.util.concurrent.TimeUnit.SECONDS))
        // Stops the executor's thread once the case is over.
        executor.shutDown()
    }
}

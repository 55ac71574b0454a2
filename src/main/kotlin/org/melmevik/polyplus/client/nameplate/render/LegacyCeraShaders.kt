/*
 * Finds Cera's static ShaderRender methods through method handles, once and only when the mod is
 * loaded, then calls them for the nameplate renderers. The five text hooks are resolved together,
 * and the shadow-pass hook is resolved separately afterwards. Every call runs through guard, so a
 * throwing hook sets the shared broken flag and returns a fallback. After that, managed,
 * shadowPass, beginText and bindWhite return false. beginText and endText form a pair: the flag
 * that beginText returns must go to endText so that only a batch this code pushed gets popped.
 */
package org.melmevik.polyplus.client.nameplate.render

import net.fabricmc.loader.api.FabricLoader
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType

/**
 * Reflective hooks into Cera's `ShaderRender`, used by the nameplate renderers
 * while Cera is installed. The names are strings because Cera is not on the
 * compile classpath.
 *
 * Every hook falls back to `false`; the first failure of a call turns all of
 * them off for the rest of the session.
 */
object LegacyCeraShaders {
    private val LOGGER: Logger = LogManager.getLogger("PolyPlus/Nameplates")
    private const val MOD_ID = "cera"
    private const val SHADER_RENDER = "dev.rdh.cera.modules.shaders.ShaderRender"

    /** Set the first time a hook call fails, never reset. */
    private var broken = false

    /**
     * Filled only when all five handles resolve, so the text hooks are present together or not at
     * all.
     */
    private class Handles(
        val managed: MethodHandle,
        val textPushed: MethodHandle,
        val pushText: MethodHandle,
        val popText: MethodHandle,
        val bindWhite: MethodHandle,
    )

    /**
     * Asks the Fabric loader once and caches the answer for the session.
     */
    private val installed: Boolean by lazy { FabricLoader.getInstance().isModLoaded(MOD_ID) }

    /** Cera's text hooks, or null when Cera is absent or they cannot be looked up. */
    private val handles: Handles? by lazy {
        if (!installed) {
            null
        } else {
            try {
                // The class is loaded without running its static initialiser. publicLookup
                // resolves only public members.
                val render = Class.forName(SHADER_RENDER, false, LegacyCeraShaders::class.java.classLoader)
                val look = MethodHandles.publicLookup()
                // Signatures of the hooks: no arguments, returning a primitive boolean or void.
                val boolean = MethodType.methodType(Boolean::class.javaPrimitiveType)
                val none = MethodType.methodType(Void.TYPE)
                Handles(
                    managed = look.findStatic(render, "isManaged", boolean),
                    textPushed = look.findStatic(render, "isTextBatchPushed", boolean),
                    pushText = look.findStatic(render, "pushTextBatch", none),
                    popText = look.findStatic(render, "popTextBatch", none),
                    bindWhite = look.findStatic(render, "bindWhiteTexture", none),
                )
            } catch (e: ReflectiveOperationException) {
                LOGGER.warn(
                    "Cera is installed but its shader text hooks could not be found; nameplates may look wrong under its shader packs",
                    e,
                )
                null
            } catch (e: LinkageError) {
                LOGGER.warn(
                    "Cera is installed but its shader text hooks could not be loaded; nameplates may look wrong under its shader packs",
                    e,
                )
                null
            }
        }
    }

    /** Cera's `isShadowPass` hook, looked up only when the text hooks exist. */
    private val shadow: MethodHandle? by lazy {
        // The shadow hook is resolved separately, so its absence leaves the text hooks usable; it
        // is never looked up when handles is null.
        handles ?: return@lazy null
        try {
            val render = Class.forName(SHADER_RENDER, false, LegacyCeraShaders::class.java.classLoader)
            MethodHandles.publicLookup().findStatic(
                render,
                "isShadowPass",
                MethodType.methodType(Boolean::class.javaPrimitiveType),
            )
        } catch (e: ReflectiveOperationException) {
            LOGGER.warn(
                "Cera is installed but its shadow pass hook could not be found; nameplate effects draw on the CPU under its shader packs",
                e,
            )
            null
        } catch (e: LinkageError) {
            LOGGER.warn(
                "Cera is installed but its shadow pass hook could not be loaded; nameplate effects draw on the CPU under its shader packs",
                e,
            )
            null
        }
    }

    /** Cera is installed and nothing here can answer. */
    @JvmStatic
    fun unreadable(): Boolean = installed && (handles == null || broken)

    /** All hooks, the shadow pass included, are present and unbroken. */
    @JvmStatic
    fun packHooks(): Boolean = handles != null && !broken && shadow != null

    /** Whether Cera is drawing its shadow pass; false without the hook. */
    @JvmStatic
    fun shadowPass(): Boolean {
        val hook = shadow ?: return false
        if (broken) return false
        // A hook that returns a non-Boolean causes a ClassCastException. That is a
        // RuntimeException, so guard disables the hooks.
        return guard(false) { hook.invoke() as Boolean }
    }

    /** Runs [call], turning the hooks off and returning [fallback] if it throws. */
    private inline fun <T> guard(fallback: T, call: () -> T): T {
        // Only RuntimeException and LinkageError are caught; any other Throwable from a handle
        // propagates to the caller.
        return try {
            call()
        } catch (e: RuntimeException) {
            disable(e)
            fallback
        } catch (e: LinkageError) {
            disable(e)
            fallback
        }
    }

    /** Turns every hook off, logging only the first failure. */
    private fun disable(e: Throwable) {
        // broken is never cleared, so only the first failure is logged and the hooks stay off for
        // the session.
        if (broken) return
        broken = true
        LOGGER.warn(
            "Cera's shader text hooks failed; nameplates draw without them for the rest of this session",
            e,
        )
    }

    /** Cera's `isManaged`; false without the hooks. */
    @JvmStatic
    fun managed(): Boolean {
        val hooks = handles ?: return false
        if (broken) return false
        return guard(false) { hooks.managed.invoke() as Boolean }
    }

    /**
     * Pushes Cera's text batch unless one is already pushed. Returns whether
     * this call pushed, so the caller pops only its own.
     */
    @JvmStatic
    fun beginText(): Boolean {
        val hooks = handles ?: return false
        // managed() also returns false once broken is set, so no batch is pushed after a failure.
        if (!managed()) return false
        return guard(false) {
            // If a batch is already pushed, this returns false, so an outer caller's batch is
            // never popped by this caller. After pushing, the flag is read again, so true is
            // returned only when Cera reports the push.
            if (hooks.textPushed.invoke() as Boolean) {
                false
            } else {
                hooks.pushText.invoke()
                hooks.textPushed.invoke() as Boolean
            }
        }
    }

    /** Pops the text batch when [beginText] pushed it. */
    @JvmStatic
    fun endText(pushed: Boolean) {
        // broken is not checked here, so a batch pushed before the hooks turned off is still
        // popped through guard.
        if (!pushed) return
        val hooks = handles ?: return
        guard(Unit) { hooks.popText.invoke() }
    }

    /**
     * Binds Cera's white texture while Cera manages the frame. Returns whether
     * the bind went through.
     */
    @JvmStatic
    fun bindWhite(): Boolean {
        val hooks = handles ?: return false
        if (!managed()) return false
        return guard(false) {
            // This is reached only when the bind did not throw, so true means the call completed.
            hooks.bindWhite.invoke()
            true
        }
    }
}

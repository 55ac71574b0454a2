/*
 * Reaches Cera's shader packs screen and lightmap through reflection, and only when Mods.cera is
 * true. Each reflective handle is resolved lazily on first use and then kept, so a failed lookup
 * stays null for the rest of the run. shaderPacksScreen builds a new screen around the given
 * parent on every call. applyLightmap fetches Cera's lightmap manager from the Minecraft instance
 * and invokes its apply method, reporting failures to the shared hook.
 */
package org.melmevik.polyplus.compat

import net.minecraft.client.Minecraft
import net.minecraft.unmapped.C_64041439
import net.minecraft.unmapped.C_85740840
import org.apache.logging.log4j.LogManager
import java.lang.reflect.Constructor
import java.lang.reflect.Method

/** Reaches Cera's shader packs screen and lightmap through reflection. */
object CeraCompat {
    const val SHADER_PACKS_BUTTON_ID: Int = 1347179861

    private val logger = LogManager.getLogger("PolyPlus/CeraCompat")
    private val hook = ReflectiveHook(logger)

    private const val SHADER_PACKS_SCREEN = "dev.rdh.cera.modules.shaders.ShaderPacksScreen"

    /**
     * Null when Cera is absent, when the class cannot be found, or when it has no public
     * constructor taking C_85740840.
     */
    private val shaderPacks: Constructor<*>? by lazy {
        if (!Mods.cera) null
        else Reflect.find(SHADER_PACKS_SCREEN)?.let { runCatching { it.getConstructor(C_85740840::class.java) }.getOrNull() }
    }

    @JvmStatic
    fun hasShaderPacks(): Boolean = shaderPacks != null

    @JvmStatic
    fun shaderPacksScreen(parent: C_85740840?): C_85740840? {
        val ctor = shaderPacks ?: return null
        // The parent is passed through even when null. A constructor exception is logged and gives
        // null, and so does a result that is not a C_85740840.
        return runCatching { ctor.newInstance(parent) as? C_85740840 }
            .onFailure { logger.warn("Could not open Cera's shader packs", it) }
            .getOrNull()
    }

    /**
     * Holds the getter and apply methods as one pair, so applyLightmap never sees only one of
     * them. A failed lookup is reported once and cached as null.
     */
    private val lightMaps: Pair<Method, Method>? by lazy {
        if (!Mods.cera) null
        else runCatching {
            // The getter's return type is not known at compile time, so its apply method is looked up through it.
            val get = Minecraft::class.java.getMethod("cera\$getLightMaps")
            val manager = get.returnType
            val apply = manager.getMethod(
                "apply", IntArray::class.java, C_64041439::class.java,
                Float::class.java, Float::class.java, Boolean::class.java, Float::class.java,
            )
            get to apply
        }.onFailure {
            hook.fail("Cera has no lightmap hook; the lobby will ignore resource pack lightmaps", it)
        }.getOrNull()
    }

    /**
     * Paint Cera's lightmap into the lobby's pixels. Does nothing when Cera or its lightmap hook
     * is missing, or once the hook has failed.
     */
    @JvmStatic
    fun applyLightmap(level: C_64041439, pixels: IntArray, flicker: Float, tickDelta: Float, gamma: Float) {
        // A missing pair returns before the hook is checked, so that path never reports anything.
        val (get, apply) = lightMaps ?: return
        if (hook.broken) return
        runCatching {
            // The manager is looked up again on every call rather than cached.
            val manager = get.invoke(Minecraft.m_20213497())
            // The argument order differs from applyLightmap's own: pixels comes before level, and
            // false fills the Boolean slot.
            apply.invoke(manager, pixels, level, flicker, tickDelta, false, gamma)
        }.onFailure {
            hook.fail("Could not apply Cera's lightmap to the lobby", it)
        }
    }
}

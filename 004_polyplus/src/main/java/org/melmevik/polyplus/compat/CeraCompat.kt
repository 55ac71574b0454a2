package org.melmevik.polyplus.compat

import java.lang.reflect.Method
import net.minecraft.client.Minecraft
import net.minecraft.unmapped.C_64041439
import org.apache.logging.log4j.LogManager

/**
 * Applies Cera's resource pack lightmaps to the lobby. Cera is looked up reflectively
 * because it may be absent: `cera$getLightMaps()` on [Minecraft] returns an object whose
 * `apply` method fills the lightmap pixels. Night vision is always passed as `false`.
 */
object CeraCompat {
    private val hook = ReflectiveHook(LogManager.getLogger("PolyPlus/CeraCompat"))

    /**
     * Resolved once on first use. It stays null when Cera is absent or either method is missing,
     * so every later call does nothing.
     */
    private val lightMaps: Pair<Method, Method>? by lazy {
        if (!Mods.cera) return@lazy null
        runCatching {
            val getter = Minecraft::class.java.getMethod("cera\$getLightMaps")
            getter to getter.returnType.getMethod(
                "apply",
                IntArray::class.java,
                C_64041439::class.java,
                Float::class.javaPrimitiveType,
                Float::class.javaPrimitiveType,
                Boolean::class.javaPrimitiveType,
                Float::class.javaPrimitiveType,
            )
        }.onFailure {
            hook.fail("Cera has no lightmap hook; the lobby will ignore resource pack lightmaps", it)
        }.getOrNull()
    }

    @JvmStatic
    fun applyLightmap(level: C_64041439, pixels: IntArray, flicker: Float, tickDelta: Float, gamma: Float) {
        val (getter, apply) = lightMaps ?: return
        if (hook.broken) return
        runCatching {
            // The getter is called on every call rather than cached. Arguments follow apply's
            // order: the level comes after the pixels, and night vision comes before gamma.
            apply.invoke(getter.invoke(Minecraft.m_20213497()), pixels, level, flicker, tickDelta, false, gamma)
        }.onFailure {
            hook.fail("Could not apply Cera's lightmap to the lobby", it)
        }
    }
}

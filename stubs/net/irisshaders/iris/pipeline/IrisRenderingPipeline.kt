// Stand-in for Iris's shader pack pipeline (an outside mod, not served; no renderer): its program set, the
// shader map of its programs, its storage buffers and render targets, whether it overrides the game's
// shaders (it does while not destroyed) and which half of the frame it draws. Made, it makes its Distant
// Horizons support and, with Sodium, patches the pack's terrain programs for Sodium's terrain passes.
package net.irisshaders.iris.pipeline

import com.mojang.blaze3d.platform.GlStateManager
import net.fabricmc.loader.api.FabricLoader
import net.irisshaders.iris.compat.dh.DHCompat
import net.irisshaders.iris.gl.buffer.ShaderStorageBufferHolder
import net.irisshaders.iris.pipeline.transform.TransformPatcher
import net.irisshaders.iris.pipeline.programs.ShaderKey
import net.irisshaders.iris.shaderpack.programs.ProgramSet
import net.irisshaders.iris.shaderpack.programs.ProgramSource
import net.irisshaders.iris.targets.RenderTargets

class IrisRenderingPipeline(val programSet: ProgramSet) : WorldRenderingPipeline {
    private val shaderStorageBufferHolder: ShaderStorageBufferHolder? = ShaderStorageBufferHolder()
    private val renderTargets = RenderTargets(emptyList())
    private var destroyed = false

    val shaderMap = ShaderMap()

    /** Whether it draws Distant Horizons' LODs (DH's shadows when the pack has a DH shadow program). */
    val dhCompat = DHCompat(this, "dh_shadow" in programSet.programs)

    /** With Sodium, the pack's terrain programs as patched for Sodium's passes, by name. */
    val sodiumTerrainPrograms: Map<String, ProgramSource> =
        if (!FabricLoader.getInstance().isModLoaded("sodium")) emptyMap()
        else programSet.programs.filterKeys { it in SODIUM_TERRAIN }.mapValues { (name, program) ->
            TransformPatcher.patchSodium(name, program.vertexSource, program.geometrySource, program.tessControlSource, program.tessEvalSource, program.fragmentSource)
        }

    /** Whether the frame is still before translucent terrain. */
    var isBeforeTranslucent = true

    fun shouldOverrideShaders(): Boolean = !destroyed

    /** Binds the pack's default framebuffer (the window's, here). */
    fun bindDefault() = GlStateManager._glBindFramebuffer(GL_DRAW_FRAMEBUFFER, 0)

    override fun destroy() {
        destroyed = true
    }

    /** The compiled program of each shader key: none compiled here. */
    class ShaderMap {
        fun getShader(key: ShaderKey): Any? = null
    }

    private companion object {
        const val GL_DRAW_FRAMEBUFFER = 0x8CA9

        /** The pack programs Sodium's terrain passes draw with: solid and cut-out, translucent, shadow. */
        val SODIUM_TERRAIN = setOf("gbuffers_terrain", "gbuffers_water", "shadow")
    }
}

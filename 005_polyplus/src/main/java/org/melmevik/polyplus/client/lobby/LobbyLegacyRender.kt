/*
 * Compiles and links two GLSL programs from classpath resources on first use and binds them for
 * drawing. bindTerrain builds the terrain program lazily and caches its id; on any error it
 * latches failed and failure, so later calls return at once. Each successful terrain bind uploads
 * sampler units, scene time, aim distance and the camera basis last given to pose. bindHologram
 * follows the same lazy pattern with a latch on failure, but leaves uniform uploads to the caller
 * through uniform. Unbinding resets the active program to 0.
 */
package org.melmevik.polyplus.client.lobby

import net.minecraft.client.Minecraft
import net.minecraft.unmapped.C_03140863
import net.minecraft.unmapped.C_37925375
import org.lwjgl.opengl.GL11
import org.lwjgl.opengl.GL20

object LobbyLegacyRender {
    /**
     * GL program id, where 0 means not built yet; bindTerrain and unbindTerrain both test for that
     * value.
     */
    private var program = 0
    private var hologram = 0
    /**
     * Camera basis read as three floats each by bindTerrain; pose stores the caller's arrays by
     * reference, so later writes to them show up at the next bind.
     */
    private var right = FloatArray(3)
    private var up = FloatArray(3)
    private var forward = FloatArray(3)
    /**
     * Latched on the first build error and never reset, so bindTerrain stops retrying; failure
     * keeps the cause for inspection.
     */
    var failed = false
        private set
    var failure: Throwable? = null
        private set

    fun pose(look: FloatArray, across: FloatArray, above: FloatArray) {
        forward = look
        right = across
        up = above
    }

    @JvmStatic
    fun bindTerrain() {
        if (failed) return
        if (program == 0) {
            runCatching { build("lobby_terrain") }.onFailure {
                failed = true
                failure = it
                LOBBY_LOGGER.warn("Terrain shader unavailable: {}", it.message)
            }.onSuccess { program = it }
        }
        // Still 0 after a failed build, so no program is bound and no uniforms are sent.
        if (program == 0) return
        GL20.glUseProgram(program)
        // Uniform locations are looked up by name on every bind rather than cached.
        GL20.glUniform1i(location("Sampler0"), 0)
        GL20.glUniform1i(location("Sampler2"), 1)
        GL20.glUniform1f(location("Seconds"), LobbyScene.waveSeconds().toFloat())
        GL20.glUniform1f(location("AimDistance"), LobbyScene.aimDistance())
        GL20.glUniform3f(location("Right"), right[0], right[1], right[2])
        GL20.glUniform3f(location("Up"), up[0], up[1], up[2])
        GL20.glUniform3f(location("Forward"), forward[0], forward[1], forward[2])
    }

    @JvmStatic
    fun unbindTerrain() {
        // Guarded so the active program is left alone when the terrain program was never built.
        if (program != 0) GL20.glUseProgram(0)
    }

    private var hologramFailed = false

    fun bindHologram(): Boolean {
        if (hologramFailed) return false
        if (hologram == 0) {
            runCatching { build("lobby_hologram") }.onFailure {
                hologramFailed = true
                LOBBY_LOGGER.warn("Hologram shader unavailable: {}", it.message)
            }.onSuccess { hologram = it }
        }
        if (hologram == 0) return false
        GL20.glUseProgram(hologram)
        return true
    }

    /**
     * Resets to program 0 unconditionally, even when bindHologram returned false.
     */
    fun unbindHologram() = GL20.glUseProgram(0)
    /**
     * Queries the hologram id, which stays 0 until a build succeeds.
     */
    fun uniform(name: String) = GL20.glGetUniformLocation(hologram, name)

    @JvmStatic
    fun restoreGuiState(renderer: C_03140863) {
        val mc = Minecraft.m_20213497()
        C_37925375.m_22122865(0, 0, mc.f_31800787, mc.f_74192110)
        C_37925375.m_76931806(5889)
        C_37925375.m_89802155()
        C_37925375.m_76931806(5888)
        C_37925375.m_89802155()
        renderer.m_21822970()
        C_37925375.m_31619385()
        C_37925375.m_04437956()
        C_37925375.m_65692258()
        C_37925375.m_64365553(1f, 1f, 1f, 1f)
    }

    private fun location(name: String) = GL20.glGetUniformLocation(program, name)

    /**
     * Links both stages from name.vsh and name.fsh; a failed link throws IllegalStateException
     * carrying the link log, which the runCatching callers turn into a logged failure.
     */
    private fun build(name: String): Int {
        val programId = GL20.glCreateProgram()
        GL20.glAttachShader(programId, compile(GL20.GL_VERTEX_SHADER, "$name.vsh"))
        GL20.glAttachShader(programId, compile(GL20.GL_FRAGMENT_SHADER, "$name.fsh"))
        GL20.glLinkProgram(programId)
        check(GL20.glGetProgrami(programId, GL20.GL_LINK_STATUS) == GL11.GL_TRUE) {
            GL20.glGetProgramInfoLog(programId)
        }
        return programId
    }

    /**
     * A missing resource fails checkNotNull, and a compile error throws with the shader info log;
     * either one aborts build.
     */
    private fun compile(type: Int, name: String): Int {
        val source = checkNotNull(LobbyLegacyRender::class.java.getResourceAsStream("/assets/polyplus/shaders/legacy/$name"))
            .use { it.readBytes().decodeToString() }
        val shader = GL20.glCreateShader(type)
        GL20.glShaderSource(shader, source)
        GL20.glCompileShader(shader)
        check(GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == GL11.GL_TRUE) {
            GL20.glGetShaderInfoLog(shader)
        }
        return shader
    }
}

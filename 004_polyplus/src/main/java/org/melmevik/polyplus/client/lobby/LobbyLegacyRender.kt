/*
 * Builds and binds two GLSL programs for the lobby, one for terrain and one for a hologram,
 * compiling each from a vertex and fragment source on the classpath the first time it is bound.
 * pose stores three direction vectors, which bindTerrain uploads as uniforms together with time
 * and aim distance read from LobbyScene, so calling pose before bindTerrain gives current values.
 * If a build throws, a flag is set so it is never retried: bindTerrain then does nothing and
 * bindHologram returns false. uniform reads locations from the hologram program, so it fits after
 * bindHologram returned true.
 */
package org.melmevik.polyplus.client.lobby

import net.minecraft.client.Minecraft
import net.minecraft.unmapped.C_03140863
import net.minecraft.unmapped.C_37925375
import org.lwjgl.opengl.GL11
import org.lwjgl.opengl.GL11.GL_MODELVIEW
import org.lwjgl.opengl.GL11.GL_PROJECTION
import org.lwjgl.opengl.GL20.*

object LobbyLegacyRender {
    private var program = 0
    private var hologram = 0
    // These start as zero vectors until pose runs, and pose keeps the caller's arrays rather than
    // copies, so later changes to them reach the next bindTerrain.
    private var forward = FloatArray(3)
    private var right = FloatArray(3)
    private var up = FloatArray(3)
    // Set only when the terrain build throws and never cleared, so after a failure bindTerrain
    // returns at once.
    var failed = false
        private set
    private var hologramFailed = false

    fun pose(look: FloatArray, across: FloatArray, above: FloatArray) {
        forward = look
        right = across
        up = above
    }

    @JvmStatic fun bindTerrain() {
        if (failed) return
        if (program == 0)
            // runCatching turns any missing resource, compile or link error into a failure;
            // getOrDefault leaves program at 0, which also means not built yet, so the failed flag
            // is what stops a rebuild on every frame.
            program = runCatching { build("lobby_terrain") }
                .onFailure { failed = true; LOBBY_LOGGER.warn("Terrain shader unavailable: {}", it.message) }
                .getOrDefault(0)
        if (program == 0) return
        glUseProgram(program)
        // Sampler0 reads texture unit 0 and Sampler2 reads unit 1.
        glUniform1i(location("Sampler0"), 0)
        glUniform1i(location("Sampler2"), 1)
        glUniform1f(location("Seconds"), LobbyScene.waveSeconds().toFloat())
        glUniform1f(location("AimDistance"), LobbyScene.aimDistance())
        glUniform3f(location("Right"), right[0], right[1], right[2])
        glUniform3f(location("Up"), up[0], up[1], up[2])
        glUniform3f(location("Forward"), forward[0], forward[1], forward[2])
    }

    @JvmStatic fun unbindTerrain() {
        // Only when a terrain program exists, since bindTerrain binds nothing otherwise.
        if (program != 0) glUseProgram(0)
    }

    fun bindHologram(): Boolean {
        if (hologramFailed) return false
        if (hologram == 0)
            hologram = runCatching { build("lobby_hologram") }
                .onFailure { hologramFailed = true; LOBBY_LOGGER.warn("Hologram shader unavailable: {}", it.message) }
                .getOrDefault(0)
        if (hologram == 0) return false
        glUseProgram(hologram)
        return true
    }

    fun unbindHologram() = glUseProgram(0)
    // Queries the hologram program, so it is meant for after bindHologram returned true.
    fun uniform(name: String): Int = glGetUniformLocation(hologram, name)

    @JvmStatic fun restoreGuiState(renderer: C_03140863) {
        val mc = Minecraft.m_20213497()
        // The same call gets GL_PROJECTION and then GL_MODELVIEW, each followed by m_89802155,
        // before the renderer and colour calls.
        C_37925375.m_22122865(0, 0, mc.f_31800787, mc.f_74192110)
        C_37925375.m_76931806(GL_PROJECTION)
        C_37925375.m_89802155()
        C_37925375.m_76931806(GL_MODELVIEW)
        C_37925375.m_89802155()
        renderer.m_21822970()
        C_37925375.m_31619385()
        C_37925375.m_04437956()
        C_37925375.m_65692258()
        C_37925375.m_64365553(1f, 1f, 1f, 1f)
    }

    private fun location(name: String): Int = glGetUniformLocation(program, name)

    private fun build(name: String): Int {
        val id = glCreateProgram()
        glAttachShader(id, compile(GL_VERTEX_SHADER, "$name.vsh"))
        glAttachShader(id, compile(GL_FRAGMENT_SHADER, "$name.fsh"))
        glLinkProgram(id)
        // A failed link throws IllegalStateException carrying the info log, which the bind methods
        // log as the warning text.
        check(glGetProgrami(id, GL_LINK_STATUS) == GL11.GL_TRUE) { glGetProgramInfoLog(id) }
        return id
    }

    private fun compile(type: Int, name: String): Int {
        // For example, build("lobby_terrain") reads lobby_terrain.vsh and lobby_terrain.fsh here;
        // a missing file gives null and checkNotNull throws.
        val source = checkNotNull(LobbyLegacyRender::class.java.getResourceAsStream("/assets/polyplus/shaders/legacy/$name"))
            .use { it.readBytes().decodeToString() }
        val id = glCreateShader(type)
        glShaderSource(id, source)
        glCompileShader(id)
        check(glGetShaderi(id, GL_COMPILE_STATUS) == GL11.GL_TRUE) { glGetShaderInfoLog(id) }
        return id
    }
}

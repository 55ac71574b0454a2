package org.melmevik.polyplus.client.lobby

import androidx.compose.runtime.internal.StabilityInferred
import com.mojang.blaze3d.systems.RenderSystem
import com.mojang.renderpearl.api.buffers.GpuBuffer
import com.mojang.renderpearl.api.commands.RenderPass
import com.mojang.renderpearl.api.pipeline.BindGroupLayout
import com.mojang.renderpearl.api.pipeline.ShaderType
import com.mojang.renderpearl.api.pipeline.UniformType
import java.nio.ByteBuffer
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import net.minecraft.resources.Identifier
import org.lwjgl.system.MemoryUtil

/**
 * Glue between the Sodium terrain pipelines and [LobbySodiumWave]. The
 * shader source edits live in [LobbySodiumWave]; this side owns the GPU
 * buffer behind the `PolyLobbyWave` uniform block, plus the
 * `sodium <-> polyplus` identifier mapping for the lobby shaders.
 */
@StabilityInferred(parameters = 1)
object LobbySodiumUniforms {

    const val BLOCK = "PolyLobbyWave"

    private const val NAMESPACE = "polyplus"
    private const val PREFIX = "sodium_lobby/"
    private const val SODIUM = "sodium"
    /** Four floats: seconds, aim and two padding zeros. */
    private const val BYTES = 16

    @JvmField
    val LAYOUT: BindGroupLayout =
        BindGroupLayout.builder()
            .withUniform(BLOCK, UniformType.UNIFORM_BUFFER)
            .build()

    /** Whether lobby builds should bind the wave buffer. */
    @JvmField
    var bound = false

    /** Set on the first [bind] call. */
    @Volatile
    private var hooked = false

    /**
     * Off-heap scratch space for the 16-byte block, reused by every upload rather than allocated
     * each time.
     */
    private val data: ByteBuffer = MemoryUtil.memAlloc(BYTES)
    private var buffer: GpuBuffer? = null
    private var bufferFailures = 0
    /**
     * NaN never equals itself, so the first upload always writes, even when the clock reads zero.
     */
    private var lastSeconds = Float.NaN
    private var lastAim = Float.NaN

    /**
     * Captures the right-hand side of the `fadeFactor` assignment so the patch can keep it as the
     * fallback branch.
     */
    private val CHUNK_FADE = Regex("""\bfadeFactor\s*=\s*([^;]*);""")
    private const val MAX_BUFFER_FAILURES = 3

    /**
     * Maps a Sodium shader identifier to its lobby counterpart under
     * `polyplus:sodium_lobby/`.
     */
    @JvmStatic
    fun lobbyId(id: Identifier): Identifier =
        Identifier.fromNamespaceAndPath(NAMESPACE, PREFIX + id.path)

    /** The lobby pipeline's identifier. */
    @JvmStatic
    fun lobbyPipelineId(id: Identifier): Identifier =
        Identifier.fromNamespaceAndPath("polyplus_sodium", "lobby/" + id.path)

    /** Suffix that marks lobby builds. */
    @JvmStatic
    fun lobbySuffix(suffix: String): String = "polyplus_lobby_$suffix"

    /**
     * Inverse of [lobbyId]: the Sodium shader a lobby identifier stands
     * for, or null when [id] is not a lobby identifier.
     */
    @JvmStatic
    fun sodiumId(id: Identifier): Identifier? =
        if (id.namespace == NAMESPACE && id.path.startsWith(PREFIX))
            /**
             * Strips the prefix and moves the rest to the `sodium` namespace, so
             * `polyplus:sodium_lobby/foo` becomes `sodium:foo`.
             */
            Identifier.fromNamespaceAndPath(SODIUM, id.path.substring(PREFIX.length))
        else null

    /**
     * Patches a terrain shader source: the vertex stage gets the wave and
     * forces the chunk fade to 1.0 while the wave is live, the fragment
     * stage goes through the shared fragment patch. Returns null when the
     * source is null or a patch fails.
     */
    @JvmStatic
    fun patch(source: String?, type: ShaderType): String? {
        source ?: return null
        return if (type == ShaderType.VERTEX) {
            val base = LobbySodiumWave.patchVertex(source, LobbySodiumWave.Flavour.PIPELINE)
                ?: return null
            // A negative `u_PolyLobbyWave.x` keeps the original fade.
            CHUNK_FADE.replace(base, "fadeFactor = u_PolyLobbyWave.x >= 0.0 ? 1.0 : ($1);")
        } else {
            LobbySodiumWave.patchFragment(source, LobbySodiumWave.Flavour.PIPELINE)
        }
    }

    /** True once a pass has been bound and the uniform buffer exists. */
    @JvmStatic
    fun ready(): Boolean = hooked && buffer != null

    /** Logs a finished lobby pipeline build. */
    @JvmStatic
    fun built(location: Any) {
        LOBBY_LOGGER.info("Built Sodium lobby pipeline {}", location)
    }

    /** Refreshes the shared uniform buffer from the wave clock and the
     *  live aim. Skips the upload while both are unchanged. */
    @JvmStatic
    fun upload() {
        val seconds = LobbySodiumWave.seconds()
        val aim = LobbySodiumWave.aim()
        val device = RenderSystem.getDevice()
        // The buffer is created lazily. A failed attempt leaves it null, so this call returns and
        // the next call retries. The counter is never reset, so from the third failure on every
        // further failure goes to `fail`.
        val target = buffer ?: run {
            val result = runCatching { device.createBuffer({ "polyplus sodium lobby wave" }, 136, BYTES.toLong()) }
            result.exceptionOrNull()?.let { failure ->
                if (++bufferFailures >= MAX_BUFFER_FAILURES) {
                    LobbySodiumWave.fail("wave uniform buffer", failure)
                }
            }
            result.getOrNull().also { buffer = it }
        } ?: return
        // The change check comes after creation, so a missing buffer is still made while the
        // values stand still. The last values are recorded only after a write, so a call that
        // returned early cannot suppress a later write.
        if (seconds == lastSeconds && aim == lastAim) return
        data.clear()
        data.putFloat(seconds)
        data.putFloat(aim)
        data.putFloat(0f)
        data.putFloat(0f)
        // Flip sets the limit to 16 and the position to 0, so exactly the four floats are written.
        data.flip()
        device.createCommandEncoder().writeToBuffer(target.slice(), data)
        lastSeconds = seconds
        lastAim = aim
    }

    /** Binds the wave buffer on a lobby pipeline's render pass while the
     *  wave is active, and marks the hook as installed. */
    @JvmStatic
    fun bind(pass: RenderPass) {
        // Set even when binding is off, so `ready` reports that the hook runs at all.
        if (!hooked) {
            hooked = true
        }
        // No uniform is set while lobby binding is off, the wave is inactive or the buffer does
        // not exist yet.
        if (!bound || !LobbySodiumWave.active()) return
        buffer?.let { pass.setUniform(BLOCK, it) }
    }
}

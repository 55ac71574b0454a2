package org.melmevik.polyplus.client.lobby

import com.mojang.blaze3d.buffers.GpuBuffer
import com.mojang.blaze3d.pipeline.BindGroupLayout
import com.mojang.blaze3d.shaders.ShaderType
import com.mojang.blaze3d.shaders.UniformType
import com.mojang.blaze3d.systems.RenderPass
import com.mojang.blaze3d.systems.RenderSystem
import java.nio.ByteBuffer
import net.minecraft.resources.Identifier
import org.lwjgl.system.MemoryUtil

/**
 * The per-frame [LobbySodiumWave] state (seconds and aim) as a uniform block for the lobby's
 * Sodium pipelines.
 */
internal object LobbySodiumUniforms {
    /** The block every lobby pipeline carries; the patched chunk shaders declare it by this name. */
    const val BLOCK: String = "PolyLobbyWave"

    private const val NAMESPACE: String = "polyplus"

    /** Path prefix of lobby shader ids under [NAMESPACE]. */
    private const val PREFIX: String = "sodium_lobby/"

    private const val SODIUM: String = "sodium"
    private const val MAX_BUFFER_FAILURES: Int = 3

    /**
     * One vec4 of 16 bytes.
     */
    private const val BYTES: Int = Float.SIZE_BYTES * 4

    @JvmField
    val LAYOUT: BindGroupLayout =
        BindGroupLayout.builder()
            .withUniform(BLOCK, UniformType.UNIFORM_BUFFER)
            .build()

    /** Whether the current pipeline wants the wave block bound. */
    @JvmField
    var bound: Boolean = false

    @Volatile
    private var hooked: Boolean = false

    private var buffer: GpuBuffer? = null
    private var bufferFailures: Int = 0
    /**
     * NaN never equals itself, so the first upload always writes, and a NaN reading rewrites every
     * frame.
     */
    private var lastSeconds: Float = Float.NaN
    private var lastAim: Float = Float.NaN
    private val data: ByteBuffer = MemoryUtil.memAlloc(BYTES)

    @JvmStatic
    fun lobbyId(id: Identifier): Identifier = Identifier.fromNamespaceAndPath(NAMESPACE, PREFIX + id.path)

    @JvmStatic
    fun lobbyPipelineId(id: Identifier): Identifier = Identifier.fromNamespaceAndPath("${NAMESPACE}_$SODIUM", "lobby/${id.path}")

    @JvmStatic
    fun lobbySuffix(suffix: String): String = "${NAMESPACE}_lobby_$suffix"

    /**
     * Maps a lobby shader id back to the Sodium shader it was patched from, or null for any other id.
     */
    @JvmStatic
    fun sodiumId(id: Identifier): Identifier? =
        if (id.namespace == NAMESPACE && id.path.startsWith(PREFIX)) {
            // For example, polyplus:sodium_lobby/blocks/x maps to sodium:blocks/x.
            Identifier.fromNamespaceAndPath(SODIUM, id.path.substring(PREFIX.length))
        } else {
            null
        }

    /**
     * Patches one of ours; the vertex stage additionally gets its chunk fade rewritten through [CHUNK_FADE].
     */
    @JvmStatic
    fun patch(
        source: String?,
        type: ShaderType,
    ): String? =
        when {
            source == null -> null
            type == ShaderType.VERTEX ->
                LobbySodiumWave.patchVertex(source, LobbySodiumWave.Flavour.PIPELINE)?.let {
                    // The captured original expression is kept as the fallback, so fade is forced
                    // to 1.0 only while the first float (seconds) is non-negative.
                    CHUNK_FADE.replace(it, "fadeFactor = u_PolyLobbyWave.x >= 0.0 ? 1.0 : (\$1);")
                }
            else -> LobbySodiumWave.patchFragment(source, LobbySodiumWave.Flavour.PIPELINE)
        }

    /**
     * Matches the chunk vertex shader's `fadeFactor` assignment, so it can be forced to 1.0 while the
     * wave block's `x` component is non-negative and keep the original expression otherwise.
     *
     * It relies on Sodium's chunk vertex shader spelling the variable `fadeFactor`; if that is
     * renamed, the substitution simply stops matching.
     */
    private val CHUNK_FADE: Regex = Regex("\\bfadeFactor\\s*=\\s*([^;]*);")

    /**
     * Stays false until [bind] has run at least once, even after the buffer exists.
     */
    @JvmStatic
    fun ready(): Boolean = hooked && buffer != null

    @JvmStatic
    fun built(location: Any) {
        LOBBY_LOGGER.info("Built Sodium lobby pipeline {}", location)
    }

    /**
     * Creates the uniform buffer on first use, reporting through [LobbySodiumWave.fail] once creation
     * has failed [MAX_BUFFER_FAILURES] times, and writes the wave state only when it changed.
     */
    @JvmStatic
    fun upload() {
        val seconds = LobbySodiumWave.seconds()
        val aim = LobbySodiumWave.aim()

        val device = RenderSystem.getDevice()
        if (buffer == null) {
            // 136: the buffer's usage flags
            val created =
                runCatching { device.createBuffer({ "polyplus sodium lobby wave" }, 136, BYTES.toLong()) }
            created.exceptionOrNull()?.let {
                bufferFailures++
                if (bufferFailures >= MAX_BUFFER_FAILURES) LobbySodiumWave.fail("wave uniform buffer", it)
            }
            buffer = created.getOrNull()
            // Failure leaves the buffer unset, so creation is retried next frame; from the third
            // failure on, each one is reported.
            if (buffer == null) return
        }
        val current = buffer ?: return
        // Unchanged state skips the GPU write, since the buffer still holds these values.
        if (seconds == lastSeconds && aim == lastAim) return

        data.clear()
        // Order is the block layout: x is seconds, which drives the fade switch above, and y is
        // aim. The last two floats are zero padding.
        data.putFloat(seconds).putFloat(aim).putFloat(0f).putFloat(0f)
        // Flip so the write covers positions 0 to 16, not the empty remainder.
        data.flip()
        device.createCommandEncoder().writeToBuffer(current.slice(), data)

        lastSeconds = seconds
        lastAim = aim
    }

    /** Binds the wave buffer, or does nothing when the pipeline or the feature does not want it. */
    @JvmStatic
    fun bind(pass: RenderPass) {
        // Marks the hook as live on any call, even when nothing is bound.
        if (!hooked) {
            hooked = true
        }
        if (!bound || !LobbySodiumWave.active()) return
        val live = buffer ?: return
        pass.setUniform(BLOCK, live)
    }
}

/*
 * Builds the per-frame inputs for the lobby's post-processing chain and recolours the sky, fog and
 * lightmap according to the current mood. The caller runs upload first, which packs 32 floats of
 * camera, mood, lens, wave and flag data into a direct buffer. The caller runs captureDepth to
 * copy the main target's depth into a texture. Then process lazily builds the chain, copies both
 * buffers into every pass's uniforms and runs it. The tint and lightmap functions read the shared
 * mood field, and fog records its last output so upload can forward it to pack shaders.
 */
package org.melmevik.polyplus.client.lobby

import java.nio.ByteBuffer
import kotlin.math.max
import kotlin.math.tan
import net.minecraft.client.Minecraft
import net.minecraft.unmapped.C_03140863
import net.minecraft.unmapped.C_22168528
import net.minecraft.unmapped.C_37925375
import net.minecraft.unmapped.C_64041439
import net.minecraft.unmapped.C_64800512
import net.minecraft.unmapped.C_91973820
import net.minecraft.unmapped.C_94584382
import org.joml.Vector3f
import org.joml.Vector3fc
import org.joml.Vector4f
import org.lwjgl.opengl.GL11
import org.lwjgl.system.MemoryUtil
import org.melmevik.polyplus.client.PolyPlusLobbyConfig
import org.melmevik.polyplus.client.lobby.shader.DepthModel
import org.melmevik.polyplus.client.lobby.shader.LobbyShaderBridge
import org.melmevik.polyplus.client.lobby.shader.LobbyShaderBridges
import org.melmevik.polyplus.compat.CeraCompat
import org.melmevik.polyplus.mixin.client.access.PostChainAccessor

object LobbySky {
    /**
     * One vec4 uniform per name, in the exact order upload writes them; setAll reads name i from
     * bytes 16i to 16i+15.
     */
    private val SKY_NAMES = listOf("Forward", "Right", "Up", "Params", "Mood", "Lens", "Wave", "Flags")
    /**
     * Sixteen vec4 names (one Glass, twelve panels, three radii), which fill the 256-byte glass
     * buffer exactly.
     */
    private val GLASS_NAMES = listOf("Glass") + (0..<12).map { "Panel$it" } + (0..<3).map { "Radius$it" }

    /**
     * Read by the sky, fog and lightmap functions; upload takes its own mood parameter, which
     * shadows this field inside upload.
     */
    var mood: LobbyMood = LobbyMood.NEUTRAL

    private const val BLOCK = "LobbySky"
    private const val GLASS_BLOCK = "LobbyGlass"
    /**
     * 128 bytes, that is 32 floats or eight vec4s, one per SKY_NAMES entry.
     */
    private const val BYTES = 4 * 32

    private val NIGHT_LIGHT = Vector3f(.50f, .66f, .86f)
    private val NIGHT_SKY = Vector3f(.015f, .030f, .090f)
    private val NIGHT_FOG = Vector3f(.050f, .090f, .170f)

    private val DAY_HAZE = Vector3f(.52f, .70f, .98f)
    private const val MOONLIGHT = 0.34f

    // depth of field strength, weaker under a shader pack that asks for it and inside interiors
    private const val DEPTH_OF_FIELD = 0.9f
    private const val PACK_DEPTH_OF_FIELD = 0.35f
    private const val INTERIOR_DEPTH_OF_FIELD = 0.45f

    // the depth convention and ring mode packed into the Flags uniform
    private const val DEPTH_FORWARD = 1
    private const val DEPTH_REVERSE = 2
    private const val DEPTH_UNKNOWN = 3
    private const val RING_IN_POST = 1
    private const val RING_MASKED = 2
    private const val RING_SHIFT = 4

    private const val NEAR = 0.05f

    // the depth convention assumed when no shader pack is active
    private val NATIVE_DEPTH = DepthModel.FORWARD

    // scales the render distance to its diagonal for the far plane
    private const val SQRT_TWO = 1.4142135f

    // the copy of the main target's depth, bound to the chain as DepthSampler
    private const val DEPTH_COMPONENT = 0x1902
    private const val DEPTH_COMPONENT24 = 0x81A6
    /**
     * Zero means no texture yet; once generated the same id is reused, so the DepthSampler binding
     * made when the chain is built stays valid across resizes.
     */
    private var depthTexture = 0
    private var depthSize = 0 to 0
    /**
     * Set by captureDepth and cleared at the end of process, so a frame that skipped the capture
     * is flagged as having unknown depth.
     */
    private var depthFresh = false

    /**
     * Byte offset of float 31, the w component of the Flags vec4 (7 × 16 + 12 = 124).
     */
    private const val FLAGS_DEPTH_AT = 31 * 4

    private val data = MemoryUtil.memAlloc(BYTES)
    /**
     * Filled by LobbyGlass.write in process, then read back as GLASS_NAMES uniforms.
     */
    private val glass = MemoryUtil.memAlloc(256)

    // the last fog colour handed out, passed on to the pack shaders
    private val fogSeen = Vector3f(1f, 1f, 1f)

    private val WEAK_GPUS = listOf(
        "llvmpipe", "softpipe", "software", "mesa x11", "swiftshader", "microsoft basic render",
        "gl4es", "mali", "adreno", "powervr", "tegra", "v3d",
    )

    private val STRONG_INTEL = listOf("arc", "(dg2", "(bmg", "(lnl")

    // software renderers, mobile gpus and intel graphics outside the listed lines get reduced effects
    private val reducedEffects by lazy {
        // Evaluated once on first use, which queries the GL renderer string; any failure yields an
        // empty name and so counts as not weak. A renderer containing "intel" but none of the
        // STRONG_INTEL markers counts as weak.
        val renderer = runCatching { gpuName() }.getOrDefault("").lowercase()
        val weak = ("intel" in renderer && STRONG_INTEL.none { it in renderer }) ||
            WEAK_GPUS.any { it in renderer }
        if (weak) LOBBY_LOGGER.info("Using reduced lobby effects on {}", renderer)
        weak
    }

    // the post chain and the size it was last resized to
    private var chain: C_64800512? = null
    /**
     * Once loading throws, this stays true and no further load is tried, so process keeps taking
     * its fallback path.
     */
    private var chainFailed = false
    private var sized = 0 to 0

    private const val BLOCK_FLICKER_BASE = 1.5f

    // the steps of the sky light and the block light each
    private const val LIGHT_CELLS = 16

    private const val GRAY_POINT = 0.75f
    private const val GRAY_SHARE = 0.04f
    private const val SKY_DARK_FLOOR = 0.95f
    private const val SKY_DARK_BASE = 0.05f
    private const val MIN_GAMMA = 0.5f

    // the end keeps three quarters of the block light over a flat ambient colour
    private const val END_BLOCK_SHARE = 0.75f
    private val END_AMBIENT = Vector3f(0.22f, 0.28f, 0.25f)

    // interiors and the other realms keep their colours without the night tint
    private val untinted: Boolean
        get() = mood.interior || mood.realm != LobbyRealm.OVERWORLD

    private fun gpuName(): String = GL11.glGetString(GL11.GL_RENDERER) ?: ""

    /**
     * Lerps the given vector in place toward moonlight blue; at night 1 it moves 34% of the way.
     */
    private fun skyLight(color: Vector3f) = if (untinted) color else color.lerp(NIGHT_LIGHT, MOONLIGHT * mood.night)

    private fun sky(color: Vector3f) = if (untinted) color else color.add(Vector3f(NIGHT_SKY).mul(mood.night))

    /**
     * The tint is layered: with night 0 and golden 0 the colour moves 45% toward DAY_HAZE. With
     * night 1 the haze share drops to zero and the colour moves 70% toward NIGHT_FOG. Either way
     * the result is copied into fogSeen.
     */
    private fun fog(color: Vector3f): Vector3f {
        if (untinted) {
            fogSeen.set(color)
            return color
        }
        val tinted = color.lerp(DAY_HAZE, .45f * (1f - mood.night) * (1f - mood.golden))
            .lerp(NIGHT_FOG, .70f * mood.night)
        fogSeen.set(tinted)
        return tinted
    }

    /**
     * Floors a sky light value at the moonlight level, e.g. at night 1 a value of 0.1 becomes
     * 0.34.
     */
    @JvmStatic
    fun skyLightFactor(value: Float) = value.coerceAtLeast(MOONLIGHT * mood.night)

    @JvmStatic
    fun skyLightColor(color: Vector3fc): Vector3fc = skyLight(Vector3f(color))

    @JvmStatic
    fun skyColor(argb: Int) = tint(argb, ::sky)

    @JvmStatic
    fun fogColor(argb: Int) = tint(argb, ::fog)

    @JvmStatic
    fun skyColor(color: C_94584382) = sky(
        Vector3f(color.f_96140729.toFloat(), color.f_95060918.toFloat(), color.f_88390642.toFloat())
    ).let { C_94584382(it.x.toDouble(), it.y.toDouble(), it.z.toDouble()) }

    // brightens a channel along an inverted quartic curve, scaled by the brightest channel in the overworld
    @JvmStatic
    fun notGamma(channel: Float, color: Vector3f): Float {
        if (mood.realm != LobbyRealm.OVERWORLD) return 1.0f - (1.0f - channel).let { it * it * it * it }
        val top = maxOf(color.x, color.y, color.z)
        return if (top > 0f) channel * ((1.0f - (1.0f - top).let { it * it * it * it }) / top) else channel
    }

    @JvmStatic
    fun fogColor(color: Vector4f) = fog(Vector3f(color.x, color.y, color.z)).let { Vector4f(it.x, it.y, it.z, color.w) }

    /**
     * Unpacks the colour channels to 0..1, applies the change and repacks them. Alpha is kept as
     * is, so 0x80FF8000 passes 1.0, about 0.502 and 0 to the change and keeps 0x80 as its top
     * byte.
     */
    private fun tint(value: Int, change: (Vector3f) -> Vector3f): Int {
        val color = change(
            Vector3f((value shr 16 and 255) / 255f, (value shr 8 and 255) / 255f, (value and 255) / 255f)
        )
        return value and 0xFF000000.toInt() or (channel(color.x) shl 16) or (channel(color.y) shl 8) or channel(color.z)
    }

    /**
     * Clamps to 0..1 before scaling, so out-of-range results become 0 or 255.
     */
    private fun channel(value: Float) = LobbyMth.floor(value.coerceIn(0f, 1f) * 255f)

    @Suppress("LongParameterList")
    fun upload(
        mc: Minecraft, fov: Float, forward: C_94584382, right: C_94584382, up: C_94584382,
        seconds: Float, focus: Float, mood: LobbyMood,
    ) {
        // Tangent of half the field of view, stored in the w of the forward vector.
        val tan = tan(Math.toRadians(fov / 2.0)).toFloat()
        val aspect = mc.window.width.toFloat() / mc.window.height.coerceAtLeast(1)

        // Rewrites all 32 floats from the start; the order must match SKY_NAMES.
        data.clear()
        put(forward, tan)
        put(right, aspect)
        put(up, seconds)

        // For example a value of 12 gives 12 × 16 × 1.414, about 271.5, as the far distance.
        val depthFar = mc.f_58088711.f_97289845 * 16.0f * SQRT_TWO
        val bridge = LobbyShaderBridges.current
        val pack = bridge.packActive()
        // without a pack the native depth convention applies, a pack reports its own
        val depthModel = if (pack) bridge.depthModel() else NATIVE_DEPTH
        // Forward and unknown models send near then far; a reverse model swaps them, so the shader
        // always reads the pair in its own depth direction.
        val deepen = when {
            depthModel == NATIVE_DEPTH || depthModel == DepthModel.UNKNOWN -> NEAR to depthFar
            else -> depthFar to NEAR
        }
        data.putFloat(if (PolyPlusLobbyConfig.lobbyVignette) 1f else 0f) // x vignette
            .putFloat(if (reducedEffects) 1f else 0f) // y reduced
            .putFloat(deepen.first)
            .putFloat(deepen.second)
            .putFloat(mood.aurora) // x aurora
            .putFloat(mood.night) // y night
            .putFloat(mood.exposure) // z exposure
            .putFloat(mood.golden) // w golden

        // Under a pack that asks for depth of field the strength is 0.9 × 0.35 = 0.315, and inside
        // an interior it is further multiplied by 0.45.
        val lens = when {
            pack && bridge.packDepthOfField() -> DEPTH_OF_FIELD * PACK_DEPTH_OF_FIELD
            else -> DEPTH_OF_FIELD
        }
        data.putFloat(focus)
            .putFloat(if (mood.interior) lens * INTERIOR_DEPTH_OF_FIELD else lens)
            .putFloat(LobbyReveal.shaderMode(LobbyScene.introProgress()))
            .putFloat(LobbyScene.introProgress())

        val wave = LobbyWaveState.vector()
        data.putFloat(wave.x).putFloat(wave.y).putFloat(wave.z).putFloat(wave.w)
        // The last vec4 carries the fog colour and the flags only under a pack; otherwise it is
        // all zeros.
        if (pack) data.putFloat(fogSeen.x).putFloat(fogSeen.y).putFloat(fogSeen.z)
            .putFloat(flags(bridge, depthModel))
        else data.putFloat(0f).putFloat(0f).putFloat(0f).putFloat(0f)
        // Sets the limit to 128 bytes; process later patches the flags float by absolute index,
        // which leaves position and limit as they are.
        data.flip()
    }

    @JvmStatic
    fun release() {
        // Clears the chain so the next process call builds it again.
        chain?.m_01526926()
        chain = null
    }

    private fun loadChain(renderer: C_03140863): C_64800512? {
        // After a failure this returns null immediately, without building anything.
        if (chainFailed) return null
        val mc = Minecraft.m_20213497()
        return runCatching {
            C_64800512(
                mc.m_65924382(), mc.m_11332062(),
                LobbyCompat.mainTarget(renderer),
                C_22168528("polyplus", "shaders/post/lobby_chain.json"),
            )
        }.getOrElse { error ->
            chainFailed = true
            LOBBY_LOGGER.warn("Lobby post effects disabled, the shader chain failed to load", error)
            null
        }
    }

    fun process(renderer: C_03140863) {
        val target = LobbyCompat.mainTarget(renderer)
        // Built at most once per release. On creation the chain is sized to the target, and the
        // current depth texture id is bound as DepthSampler in every pass.
        val chain = this.chain ?: loadChain(renderer)?.also {
            it.m_33602756(target.f_30707394, target.f_78498832)
            this.chain = it
            sized = target.f_30707394 to target.f_78498832
            (it as PostChainAccessor).`polyplus$passes`().forEach { pass ->
                pass.m_05070652("DepthSampler", depthTexture, target.f_30707394, target.f_78498832)
            }
        } ?: run {
            // Without a chain the effects are skipped and only the closing call on the target
            // runs.
            target.m_33031986(true)
            return
        }

        // Resizes the chain only when the target's size differs from the size it was last given.
        if (sized != target.f_30707394 to target.f_78498832) {
            chain.m_33602756(target.f_30707394, target.f_78498832)
            sized = target.f_30707394 to target.f_78498832
        }

        glass.clear()
        LobbyGlass.write(glass)
        glass.flip()

        // no depth was captured this frame, so the shader is told the depth is unknown
        if (!depthFresh) data.putFloat(FLAGS_DEPTH_AT, DEPTH_UNKNOWN.toFloat())

        // The size of the dof pass's target, if the chain has one, is given to every pass as
        // DofSize.
        val dof = chain.m_05180539("dof")
        (chain as PostChainAccessor).`polyplus$passes`().forEach { pass ->
            pass.m_53998143().setAll(SKY_NAMES, data)
            pass.m_53998143().setAll(GLASS_NAMES, glass)
            dof?.let { pass.m_53998143().m_29251219("DofSize")?.m_66454486(it.f_30707394, it.f_78498832) }
        }

        // the chain runs with the texture matrix mode selected, modelview is selected again after
        C_37925375.m_96682108()
        C_37925375.m_76931806(GL11.GL_TEXTURE)
        C_37925375.m_55305366()
        C_37925375.m_89802155()
        chain.m_83537893(0f)
        C_37925375.m_23590488()
        C_37925375.m_76931806(GL11.GL_MODELVIEW)
        C_37925375.m_15324905()
        // Reset so the next frame reports unknown depth unless captureDepth runs again first.
        depthFresh = false
        target.m_33031986(true)
    }

    // copies the main target's depth into the texture the chain samples, reallocating it on resize
    @JvmStatic
    fun captureDepth() {
        val target = Minecraft.m_20213497().m_17688331()
        val width = target.f_30707394
        val height = target.f_78498832
        // depthSize starts at 0 to 0, so the first capture with a non-zero size takes the
        // allocation path.
        val resized = depthSize != (width to height)
        if (resized) release()
        // The id is generated only while it is zero; a resize reallocates storage under the same
        // id.
        if (depthTexture == 0) depthTexture = GL11.glGenTextures()
        C_37925375.m_20466433(depthTexture)
        if (resized) {
            depthSize = width to height
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST)
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST)
            GL11.glTexImage2D(
                GL11.GL_TEXTURE_2D, 0, DEPTH_COMPONENT24, width, height, 0,
                DEPTH_COMPONENT, GL11.GL_FLOAT, null as java.nio.ByteBuffer?,
            )
        }
        // Copies the full width by height area from the framebuffer currently bound for reading.
        GL11.glCopyTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, 0, 0, width, height)
        C_37925375.m_20466433(0)
        depthFresh = true
    }

    /**
     * Reads by absolute index, so the buffer's position does not matter; a name the pass lacks is
     * skipped.
     */
    private fun C_91973820.setAll(names: List<String>, source: ByteBuffer) {
        names.forEachIndexed { index, name ->
            val at = index * 4 * Float.SIZE_BYTES
            m_29251219(name)?.m_76351599(
                source.getFloat(at), source.getFloat(at + 4),
                source.getFloat(at + 8), source.getFloat(at + 12),
            )
        }
    }

    // one step of the legacy lightmap table as a brightness
    private fun cellBrightness(level: Int): Float {
        val value = level / 15.0f
        // Maps level 0 to 0, level 5 to about 0.111 and level 15 to 1, so brightness rises steeply
        // near the top.
        return value / (4.0f - 3.0f * value)
    }

    // builds the 16x16 lightmap from the sky and block light levels, tinted by the mood
    fun legacyLightmap(level: C_64041439, pixels: IntArray, flicker: Float, tickDelta: Float) {
        val darkness = level.m_31573274(1f)
        // For example darkness 0 gives 0.05, which at night 1 is raised to the 0.34 moonlight
        // floor.
        val skyLevel = skyLightFactor(darkness * SKY_DARK_FLOOR + SKY_DARK_BASE)
        // Can exceed 1, so block cells may overshoot until the later clamp to white.
        val blockBase = flicker * 0.1f + BLOCK_FLICKER_BASE
        // With darkness 0 this becomes (0.35, 0.35, 1) before skyLight tints it in place.
        val gammaVanilla = Vector3f(darkness, darkness, 1f).lerp(Vector3f(1f, 1f, 1f), 0.35f)
        val skyColor = skyLight(gammaVanilla)
        // The graded curve always gets at least half weight, even at the lowest brightness
        // setting.
        val gamma = max(Minecraft.m_20213497().f_58088711.f_38408446, MIN_GAMMA)
        // outside the overworld the level's own brightness table replaces the legacy curve
        val interiorTable = when (mood.realm) {
            LobbyRealm.OVERWORLD -> null
            else -> level.f_00524883.m_55635873()
        }
        // Each row is a sky level and each column a block level, so sky 3 with block 5 lands at
        // index 53.
        for (sky in 0..<LIGHT_CELLS) {
            for (block in 0..<LIGHT_CELLS) {
                val skyCell = (interiorTable?.get(sky) ?: cellBrightness(sky)) * skyLevel
                val blockCell = (interiorTable?.get(block) ?: cellBrightness(block)) * blockBase
                // Green and blue fall off faster than red for dim light, e.g. blockCell 0.5 gives
                // (0.5, 0.41, 0.275).
                val rgb = Vector3f(blockCell, blockCell * ((blockCell * 0.6f + 0.4f) * 0.6f + 0.4f), blockCell * (blockCell * blockCell * 0.6f + 0.4f))
                when {
                    mood.realm == LobbyRealm.END -> rgb.mul(END_BLOCK_SHARE).add(END_AMBIENT)
                    else -> rgb.add(Vector3f(skyColor).mul(skyCell))
                }
                // Pulls every cell 4% toward mid gray before the clamp.
                rgb.lerp(Vector3f(GRAY_POINT, GRAY_POINT, GRAY_POINT), GRAY_SHARE)
                rgb.min(Vector3f(1f, 1f, 1f))
                val graded = Vector3f(notGamma(rgb.x, rgb), notGamma(rgb.y, rgb), notGamma(rgb.z, rgb))
                // Blends from the clamped colour toward the graded one by the gamma value, fully
                // graded at 1.
                rgb.lerp(graded, gamma)
                pixels[sky * LIGHT_CELLS + block] = 0xFF000000.toInt() or
                    (channel(rgb.x) shl 16) or (channel(rgb.y) shl 8) or channel(rgb.z)
            }
        }
        // Receives the finished table with the same flicker, tick delta and gamma.
        CeraCompat.applyLightmap(level, pixels, flicker, tickDelta, gamma)
    }

    private fun bufferSize(bytes: Int) = bytes

    // the depth model in the low bits, the ring mode shifted above it
    private fun flags(bridge: LobbyShaderBridge, model: DepthModel): Float {
        // Forward with a masked ring gives 1 + 2 × 4 = 9, forward with the ring in post gives 5,
        // and reverse with neither gives 2. Unknown returns 3 and never carries ring bits.
        val base = when (model) {
            DepthModel.FORWARD -> DEPTH_FORWARD
            DepthModel.REVERSE -> DEPTH_REVERSE
            DepthModel.UNKNOWN -> return DEPTH_UNKNOWN.toFloat()
        }

        val push = RING_SHIFT
        val mask = when {
            !bridge.revealInTerrain() -> RING_MASKED
            bridge.ringInPost() -> RING_IN_POST
            else -> 0
        }
        return (base + mask * push).toFloat()
    }

    /**
     * Writes the three vector fields followed by w as one vec4.
     */
    private fun put(vector: C_94584382, w: Float) = data.putFloat(vector.f_96140729.toFloat()).putFloat(vector.f_95060918.toFloat()).putFloat(vector.f_88390642.toFloat()).putFloat(w)
}

package org.melmevik.polyplus.client.lobby

import com.mojang.blaze3d.buffers.GpuBuffer
import com.mojang.blaze3d.systems.RenderSystem
import net.minecraft.class_12197
import net.minecraft.class_12206
import net.minecraft.class_243
import net.minecraft.class_2960
import net.minecraft.class_310
import net.minecraft.class_3532
import net.minecraft.class_757
import net.minecraft.class_9922
import net.minecraft.class_9960
import org.joml.Vector3f
import org.lwjgl.system.MemoryUtil
import org.melmevik.polyplus.client.PolyPlusLobbyConfig
import org.melmevik.polyplus.client.lobby.shader.DepthModel
import org.melmevik.polyplus.client.lobby.shader.LobbyShaderBridge
import org.melmevik.polyplus.client.lobby.shader.LobbyShaderBridges
import org.melmevik.polyplus.mixin.client.access.PostChainAccessor
import org.melmevik.polyplus.mixin.client.access.PostPassAccessor

/**
 * Feeds the lobby post-effect chain: tints the sky, sky-light and fog
 * attributes for the current [LobbyMood] and uploads the `LobbySky` and
 * `LobbyGlass` uniform blocks.
 */
object LobbySky {
    /** The lobby post-effect chain. */
    val POST_EFFECT: class_2960 = class_2960.method_60655("polyplus", "lobby")

    /** Uniform block name in the lobby shaders. */
    private const val BLOCK = "LobbySky"

    /** Uniform block carrying the glass panes. */
    private const val GLASS_BLOCK = "LobbyGlass"

    /** Size of the [BLOCK] uniform block: eight vec4 rows. */
    private const val BYTES = 128

    var mood: LobbyMood = LobbyMood.NEUTRAL

    /** Night and day colours the lobby tints toward. */
    private val NIGHT_LIGHT = Vector3f(0.5f, 0.66f, 0.86f)
    private val NIGHT_SKY = Vector3f(0.015f, 0.03f, 0.09f)
    private val NIGHT_FOG = Vector3f(0.05f, 0.09f, 0.17f)
    private val DAY_HAZE = Vector3f(0.52f, 0.7f, 0.98f)
    private const val MOONLIGHT = 0.34f

    /** Depth of field strength. */
    private const val DEPTH_OF_FIELD = 0.9f
    private const val PACK_DEPTH_OF_FIELD = 0.35f
    private const val INTERIOR_DEPTH_OF_FIELD = 0.45f

    /** Depth model codes sent to the shader in [flags]. */
    private const val DEPTH_FORWARD = 1
    private const val DEPTH_REVERSE = 2
    private const val DEPTH_UNKNOWN = 3

    /** Ring modes sent to the shader in [flags], shifted by [RING_SHIFT]. */
    private const val RING_IN_POST = 1
    private const val RING_MASKED = 2
    private const val RING_SHIFT = 4

    private const val NEAR = 0.05f

    /** Depth direction of the vanilla renderer. */
    private val NATIVE_DEPTH = DepthModel.FORWARD

    private val data = MemoryUtil.memAlloc(BYTES)
    private val glass = MemoryUtil.memAlloc(256)

    /** The fog colour last resolved, sent along to shader packs. */
    private val fogSeen = Vector3f(1f, 1f, 1f)
    private val WEAK_GPUS = listOf(
        "llvmpipe", "softpipe", "software", "mesa x11",
        "swiftshader", "microsoft basic render",
        "gl4es",
        "mali", "adreno", "powervr", "tegra", "v3d",
    )
    private val STRONG_INTEL = listOf("arc", "(dg2", "(bmg", "(lnl")

    /** Whether the GPU looks too weak for the full lobby effects. */
    private val reducedEffects: Boolean by lazy {
        // A failed lookup gives an empty name and so full effects. An Intel GPU without a strong
        // marker, or any weak name, is treated as weak.
        val gpu = runCatching { gpuName() }.getOrDefault("").lowercase()
        (gpu.contains("intel") && STRONG_INTEL.none { it in gpu } || WEAK_GPUS.any { it in gpu }).also { weak ->
            if (weak) LOBBY_LOGGER.info("Using reduced lobby effects on {}", gpu)
        }
    }
    /** Bytes last written into each post-chain's [GLASS_BLOCK]. */
    private val glassSent = MemoryUtil.memAlloc(256)

    /** The buffers those bytes landed in, so a rebuild forces a fresh write. */
    private val glassTargets = ArrayList<GpuBuffer>()

    /** True when [id] is this module's post effect. */
    @JvmStatic
    fun ownsPostEffect(id: class_2960): Boolean = id == POST_EFFECT

    private fun gpuName(): String = RenderSystem.getDevice().renderer

    /** Interiors and realms other than the overworld keep their own colours. */
    private val untinted: Boolean
        get() = mood.interior || mood.realm != LobbyRealm.OVERWORLD

    /** Pulls the sky-light colour toward moonlight at night. */
    private fun skyLight(color: Vector3f): Vector3f =
        if (untinted) color else color.lerp(NIGHT_LIGHT, MOONLIGHT * mood.night)

    /** Adds a night blue to the sky colour. */
    private fun sky(color: Vector3f): Vector3f =
        if (untinted) color else color.add(Vector3f(NIGHT_SKY).mul(mood.night))

    /**
     * Hazes the fog by day and darkens it at night, remembering the result in
     * [fogSeen].
     */
    private fun fog(color: Vector3f): Vector3f {
        // The untinted fog is still recorded, so packs receive the colour actually used.
        if (untinted) {
            fogSeen.set(color)
            return color
        }
        // JOML lerp changes color in place. With night and golden at 0 the fog moves 45% toward
        // the haze; at night 1 that step is skipped.
        val myDay = color.lerp(DAY_HAZE, 0.45f * (1f - mood.night) * (1f - mood.golden))
        // At night 1 the fog moves 70% toward the night fog.
        val day = myDay.lerp(NIGHT_FOG, 0.7f * mood.night)
        fogSeen.set(day)
        return day
    }

    /** Keeps the sky light factor above the moonlight floor at night. */
    @JvmStatic
    fun skyLightFactor(value: Float): Float = value.coerceAtLeast(MOONLIGHT * mood.night)

    /**
     * Adjusts environment attribute values for the lobby mood; other
     * attributes pass through unchanged.
     */
    @JvmStatic
    fun adjust(attribute: class_12197<*>, value: Any?): Any? = when {
        attribute === class_12206.field_64345 -> tint(value, ::skyLight)
        // At night 1 the floor is 0.34; at night 0 the value is left as it is.
        attribute === class_12206.field_64346 -> skyLightFactor(value as Float)
        attribute === class_12206.field_63746 -> tint(value, ::sky)
        attribute === class_12206.field_63742 -> tint(value, ::fog)
        else -> value
    }

    private inline fun tint(value: Any?, change: (Vector3f) -> Vector3f): Any {
        // These attributes carry packed ARGB ints; any other type fails the cast.
        val argb = value as Int
        val color = change(
            Vector3f(
                (argb shr 16 and 0xff) / 255f,
                (argb shr 8 and 0xff) / 255f,
                (argb and 0xff) / 255f,
            ),
        )
        // Only the RGB bits are replaced; the top byte passes through, so 0x80FF0000 keeps its
        // 0x80 alpha.
        return (argb and 0xffffff.inv()) or
            (channel(color.x) shl 16) or (channel(color.y) shl 8) or channel(color.z)
    }

    /**
     * Out-of-range channels are clamped first, so 1.2 becomes 255.
     */
    private fun channel(value: Float): Int =
        class_3532.method_15375(value.coerceIn(0f, 1f) * 255f)

    /**
     * Fills the [BLOCK] uniform block for every pass that declares it, then
     * uploads the glass panes.
     */
    fun upload(
        mc: class_310,
        fov: Float,
        forward: class_243,
        right: class_243,
        up: class_243,
        seconds: Float,
        focus: Float,
        mood: LobbyMood,
    ) {
        // A 90 degree field of view gives tan(45°) = 1.
        val tanHalf = kotlin.math.tan(Math.toRadians(fov / 2.0)).toFloat()
        // A zero height counts as 1, so a minimised window cannot divide by zero. At 1920 by 1080
        // the aspect is about 1.78.
        val aspect = mc.method_22683().method_4489().toFloat() / mc.method_22683().method_4506().coerceAtLeast(1)
        data.clear()
        put(forward, tanHalf); put(right, aspect); put(up, seconds)
        val depthFar = maxOf(
            mc.field_1690.method_38521() * 64f,
            (mc.field_1690.method_71270().method_41753() as Number).toFloat() * 16f,
        )
        val bridge = LobbyShaderBridges.getCurrent()
        val pack = bridge.packActive()
        val model = if (pack) bridge.depthModel() else NATIVE_DEPTH
        val quality = if (reducedEffects) 1f else 0f
        val vignette = if (PolyPlusLobbyConfig.getLobbyVignette()) 1f else 0f
        // Near and far swap places when the pack's depth model differs from the native one.
        if (model == NATIVE_DEPTH || model == DepthModel.UNKNOWN) {
            // Row four of eight. The three direction rows take 48 bytes, and the rows after this
            // one (mood, focus, wave, fog) bring the block to exactly 128 bytes.
            data.putFloat(vignette).putFloat(quality).putFloat(NEAR).putFloat(depthFar)
        } else {
            data.putFloat(vignette).putFloat(quality).putFloat(depthFar).putFloat(NEAR)
        }
        data.putFloat(mood.aurora).putFloat(mood.night)
            .putFloat(mood.exposure).putFloat(mood.golden)
        // Packs with their own depth of field get a weaker blur; interiors a calmer one.
        val lens = if (pack && bridge.packDepthOfField()) DEPTH_OF_FIELD * PACK_DEPTH_OF_FIELD else DEPTH_OF_FIELD
        // A pack with its own depth of field gives 0.9 * 0.35 = 0.315. An interior alone gives 0.9
        // * 0.45 = 0.405, and both together about 0.142.
        val coc = if (mood.interior) lens * INTERIOR_DEPTH_OF_FIELD else lens
        data.putFloat(focus).putFloat(coc)
            .putFloat(LobbyReveal.shaderMode(LobbyScene.introProgress()))
            .putFloat(LobbyScene.introProgress())
        val wave = LobbyWaveState.vector()
        data.putFloat(wave.x).putFloat(wave.y).putFloat(wave.z).putFloat(wave.w)
        if (pack) {
            data.putFloat(fogSeen.x).putFloat(fogSeen.y).putFloat(fogSeen.z)
                .putFloat(flags(bridge, model))
        } else {
            // Without a pack the last row is all zero, and 0 is no depth model code.
            data.putFloat(0f).putFloat(0f).putFloat(0f).putFloat(0f)
        }
        // The limit becomes the 128 bytes written, with the position at the start.
        data.flip()

        // If the chain is not loaded, the filled bytes are dropped and nothing is sent.
        val chain = mc.method_62887().method_62941(
            POST_EFFECT, class_9960.field_53902,
        ) ?: return
        val device = RenderSystem.getDevice()
        // Every pass that declares the block gets the same contents.
        for (pass in (chain as PostChainAccessor).`polyplus$passes`()) {
            val uniforms = (pass as PostPassAccessor).`polyplus$customUniforms`()
            val sky = uniforms[BLOCK] ?: continue
            // A buffer lacking usage bit 8 is replaced by a writable one.
            val buffer = if (sky.usage() and 8 != 0) {
                sky
            } else {
                sky.close()
                // Usage 136 is 128 + 8, so it includes bit 8 and the new buffer passes the check
                // on later frames instead of being replaced again.
                device.createBuffer(
                    { "polyplus lobby sky" },
                    136, bufferSize(BYTES),
                )
                    .also { uniforms[BLOCK] = it }
            }
            device.createCommandEncoder().writeToBuffer(buffer.slice(), data)
            // Each pass reads the block from the start, so the position is reset after every
            // write.
            data.rewind()
        }
        uploadGlass(chain)
    }

    /** Forwards the panes to every pass that carries the block. */
    private fun uploadGlass(chain: PostChainAccessor) {
        val device = RenderSystem.getDevice()
        // Compare against the bytes last sent so unchanged panes are not rewritten.
        glass.clear(); LobbyGlass.write(glass); glass.flip()
        glassSent.clear()
        // Matching bytes count as unchanged; the buffers are only rewritten when a pass's buffer
        // is new or moved.
        val changed = glass != glassSent
        // Copying into glassSent advances glass, so it is rewound before the writes below.
        if (changed) { glassSent.put(glass); glass.rewind() }
        var index = 0
        for (pass in chain.`polyplus$passes`()) {
            val uniforms = (pass as PostPassAccessor).`polyplus$customUniforms`()
            val stored = uniforms[GLASS_BLOCK] ?: continue
            // A glass buffer of any size other than 256 bytes, or lacking usage bit 8, is closed and
            // replaced.
            val buffer = if (stored.size() == bufferSize(256) && stored.usage() and 8 != 0) stored else {
                stored.close()
                device.createBuffer(
                    { "polyplus lobby glass" },
                    136, bufferSize(256),
                ).also { uniforms[GLASS_BLOCK] = it }
            }
            // A buffer this slot has not written yet needs the panes even if they did not change.
            val reused = index < glassTargets.size && glassTargets[index] === buffer
            if (changed || !reused) {
                device.createCommandEncoder().writeToBuffer(buffer.slice(), glass)
                glass.rewind()
                // Records which buffer the pass at this index holds, counting only passes that
                // carry the block.
                if (index < glassTargets.size) glassTargets[index] = buffer else glassTargets.add(buffer)
            }
            index++
        }
        // Drops records past the last pass that carries the block, so a shorter chain cannot match
        // a stale buffer later.
        while (glassTargets.size > index) glassTargets.removeAt(glassTargets.size - 1)
    }

    /** Runs the post-chain on the main render target. */
    fun process(renderer: class_757, resources: class_9922) {
        val chain = class_310.method_1551().method_62887()
            .method_62941(POST_EFFECT, class_9960.field_53902) ?: return
        val target = LobbyCompat.mainTarget(renderer)
        // Skip until the target has a colour texture.
        if (target.method_71640() == null) return
        chain.method_1258(target, resources)
    }

    private fun bufferSize(bytes: Int): Long = bytes.toLong()

    /** Packs the depth model and the ring mode into one float for the shader. */
    private fun flags(
        bridge: LobbyShaderBridge,
        model: DepthModel,
    ): Float {
        val depth = when (model) {
            DepthModel.FORWARD -> DEPTH_FORWARD
            DepthModel.REVERSE -> DEPTH_REVERSE
            DepthModel.UNKNOWN -> return DEPTH_UNKNOWN.toFloat()
        }
        val ring = when {
            !bridge.revealInTerrain() -> RING_MASKED
            bridge.ringInPost() -> RING_IN_POST
            else -> 0
        }
        // Depth takes 1 to 3 and the ring mode multiples of 4, so both fit one value: reverse
        // depth with a masked ring gives 2 + 2 * 4 = 10. An unknown model returns 3 with no ring
        // bits.
        return (depth + ring * RING_SHIFT).toFloat()
    }

    /**
     * Writes one vec4 row: x, y, z, then w.
     */
    private fun put(vector: class_243, w: Float) {
        data.putFloat(vector.field_1352.toFloat()).putFloat(vector.field_1351.toFloat())
            .putFloat(vector.field_1350.toFloat()).putFloat(w)
    }
}

/*
 * Tints overworld sky, sky-light and fog colors by the current mood, and packs camera, depth,
 * mood, lens, wave and flag values into a 128-byte buffer that process copies into every pass of a
 * post chain. The static tint methods read the mutable mood field, and fog records its last result
 * in fogSeen, which upload writes out only while a pack is active. upload should run before
 * process, because process reads data by absolute offsets without rebuilding it. The chain loads
 * lazily, and a failed load is remembered so process only rebinds the main target.
 */
package org.melmevik.polyplus.client.lobby

import java.nio.ByteBuffer
import kotlin.math.tan
import net.minecraft.class_243
import net.minecraft.class_279
import net.minecraft.class_280
import net.minecraft.class_2960
import net.minecraft.class_310
import net.minecraft.class_3532
import net.minecraft.class_4494
import net.minecraft.class_5912
import net.minecraft.class_757
import org.joml.Vector3f
import org.joml.Vector3fc
import org.joml.Vector4f
import org.lwjgl.system.MemoryUtil
import org.melmevik.polyplus.client.PolyPlusLobbyConfig
import org.melmevik.polyplus.client.lobby.shader.DepthModel
import org.melmevik.polyplus.client.lobby.shader.LobbyShaderBridge
import org.melmevik.polyplus.client.lobby.shader.LobbyShaderBridges
import org.melmevik.polyplus.mixin.client.access.PostChainAccessor

/**
 * Lobby post-processing: tints sky, light and fog colors by the current mood and feeds the lobby shader chain
 * its uniforms.
 */
object LobbySky {
    /**
     * Each name is one vec4 uniform in the order upload writes them: name i reads bytes 16*i to
     * 16*i+15, so eight names cover exactly BYTES.
     */
    private val SKY_NAMES = listOf("Forward", "Right", "Up", "Params", "Mood", "Lens", "Wave", "Flags")
    /**
     * Sixteen vec4 names (Glass, Panel0-11, Radius0-2) read 256 bytes, matching the glass
     * allocation, so LobbyGlass.write must lay values out in this order.
     */
    private val GLASS_NAMES = listOf("Glass") + (0 until 12).map { "Panel$it" } + (0 until 3).map { "Radius$it" }

    private const val BLOCK = "LobbySky"
    private const val GLASS_BLOCK = "LobbyGlass"
    private const val BYTES = 128
    var mood: LobbyMood = LobbyMood.NEUTRAL

    private val NIGHT_LIGHT = Vector3f(0.50f, 0.66f, 0.86f)
    private val NIGHT_SKY = Vector3f(0.015f, 0.03f, 0.09f)
    private val NIGHT_FOG = Vector3f(0.05f, 0.09f, 0.17f)
    private val DAY_HAZE = Vector3f(0.52f, 0.70f, 0.98f)
    private const val MOONLIGHT = 0.34f

    private const val DEPTH_OF_FIELD = 0.90f
    private const val PACK_DEPTH_OF_FIELD = 0.35f
    private const val INTERIOR_DEPTH_OF_FIELD = 0.45f

    private const val DEPTH_FORWARD = 1
    private const val DEPTH_REVERSE = 2
    private const val DEPTH_UNKNOWN = 3
    private const val RING_IN_POST = 1
    private const val RING_MASKED = 2
    private const val RING_SHIFT = 4

    private const val NEAR = 0.05f
    private val NATIVE_DEPTH = DepthModel.FORWARD

    /**
     * Rewritten from offset zero on each upload, where clear resets the position and flip sets the
     * limit.
     */
    private val data: ByteBuffer = MemoryUtil.memAlloc(BYTES)
    private val glass: ByteBuffer = MemoryUtil.memAlloc(256)
    /**
     * Holds the most recent fog output and stays white until fog first runs.
     */
    private val fogSeen = Vector3f(1f, 1f, 1f)

    private val WEAK_GPUS = listOf(
        "llvmpipe", "softpipe", "software", "mesa x11", "swiftshader",
        "microsoft basic render", "gl4es",
        "mali", "adreno", "powervr", "tegra", "v3d",
    )
    private val STRONG_INTEL = listOf("arc", "(dg2", "(bmg", "(lnl")
    /**
     * Computed once, on the first upload. An Intel name without any STRONG_INTEL marker, or any
     * name holding a WEAK_GPUS entry, selects reduced effects. For example, "intel(r) arc a770"
     * contains "arc", so it keeps full effects. If the lookup throws, no marker can match and
     * effects stay full.
     */
    private val reducedEffects: Boolean by lazy {
        val gpu = (runCatching { gpuName() }.getOrNull() ?: "").lowercase()
        (gpu.contains("intel") && STRONG_INTEL.none { it in gpu } || WEAK_GPUS.any { it in gpu }).also {
            if (it) LOBBY_LOGGER.info("Using reduced lobby effects on {}", gpu)
        }
    }

    private fun gpuName(): String = class_4494.method_22090()
    /**
     * Interiors and non-overworld realms skip all three tints.
     */
    private val untinted: Boolean get() = mood.interior || mood.realm != LobbyRealm.OVERWORLD

    /**
     * lerp changes its receiver in place, so callers pass fresh vectors. At night = 1 the light
     * moves 34% toward NIGHT_LIGHT.
     */
    private fun skyLight(color: Vector3f) =
        if (untinted) color else color.lerp(NIGHT_LIGHT, MOONLIGHT * mood.night)

    private fun sky(color: Vector3f) = if (untinted) color else color.add(Vector3f(NIGHT_SKY).mul(mood.night))

    /**
     * Two blends: by day up to 45% toward DAY_HAZE, reduced by golden, then up to 70% toward
     * NIGHT_FOG. At night = 1 the haze weight is zero.
     */
    private fun fog(color: Vector3f) = (if (untinted) color else {
        color.lerp(DAY_HAZE, 0.45f * (1f - mood.night) * (1f - mood.golden))
            .lerp(NIGHT_FOG, 0.70f * mood.night)
    }).also { fogSeen.set(it) }

    /**
     * Floors sky light at MOONLIGHT * night, which is 0.34 at full night, and leaves brighter
     * values unchanged.
     */
    @JvmStatic
    fun skyLightFactor(value: Float) = value.coerceAtLeast(MOONLIGHT * mood.night)

    @JvmStatic
    fun skyLightColor(color: Vector3fc): Vector3fc = skyLight(Vector3f(color))

    @JvmStatic
    fun skyColor(argb: Int) = tint(argb) { sky(it) } as Int

    @JvmStatic
    fun fogColor(argb: Int) = tint(argb) { fog(it) } as Int

    @JvmStatic
    fun skyColor(color: class_243) = sky(
        Vector3f(color.field_1352.toFloat(), color.field_1351.toFloat(), color.field_1350.toFloat())
    ).let { class_243(it.x.toDouble(), it.y.toDouble(), it.z.toDouble()) }

    /**
     * Replaces the gamma curve: a fixed curve outside the overworld, otherwise the channel is scaled so the
     * brightest channel follows that curve.
     */
    @JvmStatic
    fun notGamma(channel: Float, color: Vector3f): Float {
        // Outside the overworld the curve is 1 - (1 - c)^4, so 0.5 becomes 0.9375.
        if (mood.realm != LobbyRealm.OVERWORLD) return 1f - (1f - channel).let { it * it * it * it }
        val top = maxOf(color.x, color.y, color.z)
        val inverted = 1f - top
        val ceiling = 1f - inverted * inverted * inverted * inverted
        // Every channel is scaled by the same factor, which keeps the hue ratios. For (0.5, 0.25,
        // 0): top 0.5, ceiling 0.9375, factor 1.875, so 0.25 becomes 0.46875. Black passes through
        // unchanged, which avoids dividing by zero.
        return if (top > 0f) channel * (ceiling / top) else channel
    }

    @JvmStatic
    fun fogColor(color: Vector4f) = (fog(Vector3f(color.x, color.y, color.z))).let {
        Vector4f(it.x, it.y, it.z, color.w)
    }

    private inline fun tint(value: Any, change: (Vector3f) -> Vector3f): Any {
        val argb = value as Int
        // Unpacks the red, green and blue bytes into 0..1 floats.
        val color = change(Vector3f((argb shr 16 and 255) / 255f, (argb shr 8 and 255) / 255f, (argb and 255) / 255f))
        // Keeps the alpha byte and replaces only the RGB bytes with the clamped channels scaled by
        // 255.
        return argb and 0xffffff.inv() or (channel(color.x) shl 16) or (channel(color.y) shl 8) or channel(color.z)
    }

    private fun channel(value: Float) = class_3532.method_15375(value.coerceIn(0f, 1f) * 255f)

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
        // Tangent of half the field of view; a 70 degree fov gives about 0.700.
        val tanHalf = tan(Math.toRadians(fov / 2.0)).toFloat()
        // Height is floored at 1 so a zero-height window cannot divide by zero.
        val aspect = mc.method_22683().method_4489().toFloat() /
            mc.method_22683().method_4506().coerceAtLeast(1)

        data.clear()
        put(forward, tanHalf)
        put(right, aspect)
        put(up, seconds)
        val depthFar = mc.field_1773.method_32796()

        val bridge = LobbyShaderBridges.current
        val pack = bridge.packActive()
        val model = if (pack) bridge.depthModel() else NATIVE_DEPTH
        val quality = if (reducedEffects) 1f else 0f
        val vignette = if (PolyPlusLobbyConfig.lobbyVignette) 1f else 0f
        // Forward and unknown models write NEAR then far; reverse swaps the pair.
        if (model == NATIVE_DEPTH || model == DepthModel.UNKNOWN) {
            data.putFloat(vignette).putFloat(quality).putFloat(NEAR).putFloat(depthFar)
        } else {
            data.putFloat(vignette).putFloat(quality).putFloat(depthFar).putFloat(NEAR)
        }
        // These come from the mood argument, not from the mood field that the tint methods read.
        data.putFloat(mood.aurora)
            .putFloat(mood.night)
            .putFloat(mood.exposure)
            .putFloat(mood.golden)
        // With pack depth of field the lens is 0.35 * 0.90 = 0.315. Interiors then multiply by
        // 0.45, so 0.90 becomes 0.405.
        val lens = if (pack) {
            if (bridge.packDepthOfField()) PACK_DEPTH_OF_FIELD * DEPTH_OF_FIELD
            else DEPTH_OF_FIELD
        } else DEPTH_OF_FIELD
        val depthOfField = if (mood.interior) lens * INTERIOR_DEPTH_OF_FIELD else lens
        data.putFloat(focus).putFloat(depthOfField)
            .putFloat(LobbyReveal.shaderMode(LobbyScene.introProgress()))
            .putFloat(LobbyScene.introProgress())
        val wave = LobbyWaveState.vector()
        data.putFloat(wave.x).putFloat(wave.y).putFloat(wave.z).putFloat(wave.w)
        // This last vec4 fills Flags: the latest fog color plus the flags value, or all zeros
        // without a pack.
        if (pack) data.putFloat(fogSeen.x).putFloat(fogSeen.y).putFloat(fogSeen.z).putFloat(flags(bridge, model))
        else data.putFloat(0f).putFloat(0f).putFloat(0f).putFloat(0f)
        // Sets the limit to the 128 bytes just written.
        data.flip()
    }

    private var chain: class_279? = null
    private var chainFailed = false
    private var sized = 0 to 0

    @JvmStatic
    fun release() {
        // chainFailed and sized stay as they are, so the next process reloads the chain and
        // resizes it on load.
        chain?.close()
        chain = null
    }

    private fun loadChain(renderer: class_757): class_279? {
        // After one failure the load is never retried.
        if (chainFailed) return null
        val mc = class_310.method_1551()
        return runCatching {
            class_279(
                mc.method_1531(),
                mc.method_1478() as class_5912,
                LobbyCompat.mainTarget(renderer),
                class_2960.method_60655("polyplus", "shaders/post/lobby_chain.json"),
            )
        }.onFailure {
            chainFailed = true
            LOBBY_LOGGER.warn("Lobby post effects disabled, the shader chain failed to load", it)
        }.getOrNull()
    }

    /** Runs the overlay over the finished frame and lands the result on the main target. */
    fun process(renderer: class_757) {
        val target = LobbyCompat.mainTarget(renderer)
        val loaded = chain
            ?: (loadChain(renderer) ?: run {
                // With no chain, the main target is rebound and the frame gets no lobby effects.
                target.method_1235(true)
                return
            }).also {
                // A freshly loaded chain is sized to the target at once and its size is recorded.
                it.method_1259(target.field_1482, target.field_1481)
                chain = it
                sized = target.field_1482 to target.field_1481
            }
        // Resizes whenever the target size differs from the last recorded size.
        if (sized != (target.field_1482 to target.field_1481)) {
            loaded.method_1259(target.field_1482, target.field_1481)
            sized = target.field_1482 to target.field_1481
        }
        glass.clear()
        LobbyGlass.write(glass)
        glass.flip()
        // If the chain has a target named dof, its size goes to each pass that declares DofSize.
        val dof = loaded.method_1264("dof")
        (loaded as PostChainAccessor).`polyplus$passes`().forEach { pass ->
            setAll(pass.method_1295(), SKY_NAMES, data)
            setAll(pass.method_1295(), GLASS_NAMES, glass)
            dof?.let { src -> pass.method_1295().method_1271("DofSize")?.method_1255(src.field_1482, src.field_1481) }
        }
        loaded.method_1258(0f)
        target.method_1235(true)
    }

    private fun setAll(effect: class_280, names: List<String>, source: ByteBuffer) = names.forEachIndexed { index, name ->
        val at = index * Float.SIZE_BYTES * 4
        effect.method_1271(name)?.method_1254(
            source.getFloat(at),
            source.getFloat(at + 4),
            source.getFloat(at + 8),
            source.getFloat(at + 12),
        )
    }

    @Suppress("unused")
    private fun bufferSize(bytes: Int): Int = bytes

    private fun flags(bridge: LobbyShaderBridge, model: DepthModel): Float {
        // Unknown depth returns 3 and adds no ring bits.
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
        // Ring bits sit above the depth value: reverse depth with a masked ring gives 2 + 2*4 =
        // 10, and forward depth with the ring in post gives 1 + 4 = 5.
        return (depth + ring * RING_SHIFT).toFloat()
    }

    /**
     * Writes x, y and z as floats, then w, forming one vec4.
     */
    private fun put(vector: class_243, w: Float) {
        data.putFloat(vector.field_1352.toFloat())
            .putFloat(vector.field_1351.toFloat())
            .putFloat(vector.field_1350.toFloat())
            .putFloat(w)
    }
}

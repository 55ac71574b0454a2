/*
 * Tints the game's sky, fog and sky-light colors by the current lobby mood and feeds a lobby
 * post-processing effect. upload packs camera basis, projection, timing, mood, lens, wave and
 * shader-pack flags into a 128-byte buffer of eight vec4s. process then fills a second buffer from
 * LobbyGlass, copies both buffers into matching uniforms on every pass of the post chain, and runs
 * the chain. The static color hooks read the shared mood property. fog stores its latest result in
 * fogSeen, which upload sends only while a shader pack is active, so the fog hook must run before
 * upload for that value to be current.
 */
package org.melmevik.polyplus.client.lobby

import net.minecraft.class_243
import net.minecraft.class_2960
import net.minecraft.class_310
import net.minecraft.class_3532
import net.minecraft.class_4494
import net.minecraft.class_5944
import net.minecraft.class_757
import net.minecraft.class_9922
import net.minecraft.class_9960
import org.joml.Vector3f
import org.joml.Vector3fc
import org.joml.Vector4f
import org.lwjgl.system.MemoryUtil
import org.melmevik.polyplus.client.PolyPlusLobbyConfig
import org.melmevik.polyplus.client.lobby.shader.DepthModel
import org.melmevik.polyplus.client.lobby.shader.LobbyShaderBridge
import org.melmevik.polyplus.client.lobby.shader.LobbyShaderBridges
import org.melmevik.polyplus.mixin.client.access.PostChainAccessor
import org.melmevik.polyplus.mixin.client.access.PostPassAccessor
import java.nio.ByteBuffer

object LobbySky {
    val POST_EFFECT: class_2960 = class_2960.method_60655("polyplus", "lobby_program")
    /**
     * The order matches the vec4 slots upload writes: slot i starts at byte i*16, so these eight
     * names fill BYTES exactly.
     */
    private val SKY_NAMES = listOf("Forward", "Right", "Up", "Params", "Mood", "Lens", "Wave", "Flags")
    /**
     * Sixteen names (one Glass, twelve panels, three radii) are read from the 256-byte glass
     * buffer, so LobbyGlass.write must lay out its vec4s in this order.
     */
    private val GLASS_NAMES = listOf("Glass") +
            (0 until 12).map { "Panel$it" } + (0 until 3).map { "Radius$it" }
    private const val BLOCK = "LobbySky"
    private const val GLASS_BLOCK = "LobbyGlass"
    private const val BYTES = 128
    /**
     * Read by the color hooks below; upload uses its own mood argument instead, which shadows this
     * property.
     */
    var mood: LobbyMood = LobbyMood.NEUTRAL
    private val NIGHT_LIGHT = Vector3f(0.5f, 0.66f, 0.86f)
    private val NIGHT_SKY = Vector3f(0.015f, 0.03f, 0.09f)
    private val NIGHT_FOG = Vector3f(0.05f, 0.09f, 0.17f)
    private val DAY_HAZE = Vector3f(0.52f, 0.7f, 0.98f)
    private const val MOONLIGHT = 0.34f
    private const val DEPTH_OF_FIELD = 0.9f
    /** Depth-of-field scale when a shader pack asks for its own depth of field. */
    private const val PACK_DEPTH_OF_FIELD = 0.35f
    /** Depth-of-field scale indoors. */
    private const val INTERIOR_DEPTH_OF_FIELD = 0.45f
    private const val DEPTH_FORWARD = 1     // depth direction codes
    private const val DEPTH_REVERSE = 1 shl 1
    private const val DEPTH_UNKNOWN = 3
    private const val RING_IN_POST = 1       // where the reveal ring gets painted
    private const val RING_MASKED = 1 shl 1
    /**
     * The ring code is multiplied by this, so REVERSE depth with the ring in post encodes as 2 +
     * 1*4 = 6.
     */
    private const val RING_SHIFT = 4
    private const val NEAR = 0.05f
    /** Depth model the built-in pipeline writes into the depth buffer. */
    private val NATIVE_DEPTH = DepthModel.FORWARD
    /**
     * Reused every frame: it is cleared, filled, then flipped.
     */
    private val data = MemoryUtil.memAlloc(BYTES)
    private val glass = MemoryUtil.memAlloc(BYTES * 2)
    /** Fog color as it was last computed. */
    private val fogSeen = Vector3f(1.0f, 1.0f, 1.0f)

    /**
     * Software, mobile and most integrated Intel GPUs get the reduced lobby effects.
     */
    private val reducedEffects: Boolean by lazy {
        // A failed lookup yields an empty name, which matches nothing and so keeps the full
        // effects.
        val gpu = runCatching { gpuName() }.getOrNull().orEmpty().lowercase()
        // Example: "intel(r) uhd graphics 620" counts as weak, while "intel(r) arc(tm) a770" is
        // spared because it contains "arc".
        val weak = (gpu.contains("intel") && STRONG_INTEL.none(gpu::contains)) ||
                WEAK_GPUS.any(gpu::contains)
        if (weak) LOBBY_LOGGER.info("Using reduced lobby effects on {}", gpu)
        weak
    }

    private val WEAK_GPUS = listOf(
        "llvmpipe", "softpipe", "software", "mesa x11", "swiftshader",
        "microsoft basic render", "gl4es", "mali", "adreno", "powervr",
        "tegra", "v3d",
    )

    private val STRONG_INTEL = listOf("arc", "(dg2", "(bmg", "(lnl")

    @JvmStatic
    fun ownsPostEffect(id: class_2960) = id == POST_EFFECT

    private fun gpuName(): String {
        return class_4494.method_22090()
    }

    /**
     * Interiors and non-overworld realms pass colors through unchanged.
     */
    private val untinted: Boolean
        get() = mood.interior || mood.realm != LobbyRealm.OVERWORLD

    /**
     * lerp changes its receiver, so callers pass a copy; at night 1 the color moves 34% toward
     * NIGHT_LIGHT.
     */
    private fun skyLight(color: Vector3f): Vector3f {
        return if (untinted) color else color.lerp(NIGHT_LIGHT, MOONLIGHT * mood.night)
    }

    private fun sky(color: Vector3f): Vector3f {
        return if (untinted) color else color.add(Vector3f(NIGHT_SKY).mul(mood.night))
    }

    private fun fog(color: Vector3f): Vector3f {
        // Example at night 0 and golden 0: the color moves 45% toward DAY_HAZE, then gets no night
        // shift. fogSeen is updated even when the color is untinted.
        val result = if (untinted) color else color
            .lerp(DAY_HAZE, 0.45f * (1f - mood.night) * (1f - mood.golden))
            .lerp(NIGHT_FOG, 0.7f * mood.night)
        fogSeen.set(result)
        return result
    }

    @JvmStatic
    fun skyLightFactor(value: Float): Float = value.coerceAtLeast(MOONLIGHT * mood.night)
    @JvmStatic
    fun skyLightColor(color: Vector3fc): Vector3fc = skyLight(Vector3f(color))

    @JvmStatic
    fun skyColor(argb: Int): Int {
        return tint(argb) { sky(it) }
    }

    @JvmStatic
    fun fogColor(argb: Int): Int {
        return tint(argb) { fog(it) }
    }

    @JvmStatic
    fun fogColor(color: Vector4f): Vector4f {
        val tinted = fog(Vector3f(color.x, color.y, color.z))
        return Vector4f(tinted.x, tinted.y, tinted.z, color.w)
    }

    /**
     * Unpacks the RGB bytes to 0..1, applies the change and repacks them while keeping the top
     * byte, so 0x80xxxxxx keeps its 0x80.
     */
    private fun tint(value: Int, change: (Vector3f) -> Vector3f): Int {
        val color = change(Vector3f((value shr 16 and 255) / 255f, (value shr 8 and 255) / 255f, (value and 255) / 255f))
        return value and 0xFFFFFF.inv() or
            (channel(color.x) shl 16) or (channel(color.y) shl 8) or channel(color.z)
    }

    private fun channel(value: Float): Int {
        // Clamping first keeps a result above 1 from overflowing 255 and spilling into the
        // neighbouring channel's bits.
        return class_3532.method_15375(value.coerceIn(0f, 1f) * 255f)
    }

    fun upload(mc: class_310, fov: Float, forward: class_243, right: class_243, up: class_243, seconds: Float,
               focus: Float, mood: LobbyMood) {
        // This is the tangent of half the field of view, so fov 70 gives about 0.700. The aspect
        // divides by a height clamped to at least 1, so a zero height cannot divide by zero.
        val tanHalf = Math.tan(Math.toRadians(fov / 2.0)).toFloat()
        val aspect = mc.method_22683().method_4489().toFloat() / mc.method_22683().method_4506().coerceAtLeast(1)
        data.clear()
        put(forward, tanHalf)
        put(right, aspect)
        put(up, seconds)
        val depthFar = mc.field_1773.method_32796()
        // Under a shader pack the bridge reports which depth model the buffer uses.
        val bridge = LobbyShaderBridges.current
        val pack = bridge.packActive()
        val model = if (pack) bridge.depthModel() else NATIVE_DEPTH
        val quality = if (reducedEffects) 1f else 0f
        val vignette = if (PolyPlusLobbyConfig.lobbyVignette) 1f else 0f
        // Forward and unknown depth send near then far; reverse depth swaps the pair.
        if (model == NATIVE_DEPTH || model == DepthModel.UNKNOWN) {
            data.putFloat(vignette).putFloat(quality).putFloat(NEAR).putFloat(depthFar)
        } else {
            data.putFloat(vignette).putFloat(quality).putFloat(depthFar).putFloat(NEAR)
        }
        data.putFloat(mood.aurora).putFloat(mood.night)
            .putFloat(mood.exposure)
            .putFloat(mood.golden)
        // Example: the value is 0.9 normally and 0.315 when the pack does its own depth of field,
        // then times 0.45 indoors (0.405 or about 0.142).
        val lens = if (pack && bridge.packDepthOfField()) DEPTH_OF_FIELD * PACK_DEPTH_OF_FIELD else DEPTH_OF_FIELD
        val depthOfField = if (mood.interior) lens * INTERIOR_DEPTH_OF_FIELD else lens
        data.putFloat(focus)
            .putFloat(depthOfField)
            // Reveal mode and progress follow the intro's own clock.
            .putFloat(LobbyReveal.shaderMode(LobbyScene.introProgress()))
            .putFloat(LobbyScene.introProgress())
        val wave = LobbyWaveState.vector()
        data.putFloat(wave.x).putFloat(wave.y).putFloat(wave.z).putFloat(wave.w)
        // Without a pack the Flags slot is all zeros, so it carries neither fog color nor a depth
        // code.
        if (pack) {
            data.putFloat(fogSeen.x).putFloat(fogSeen.y).putFloat(fogSeen.z).putFloat(flags(bridge, model))
        } else {
            data.putFloat(0f).putFloat(0f).putFloat(0f).putFloat(0f)
        }
        // setAll reads by absolute index, so the flip does not change what it reads.
        data.flip()
    }

    fun process(renderer: class_757, resources: class_9922) {
        // Returns without drawing when the post chain cannot be obtained.
        val chain = class_310.method_1551().method_62887().method_62941(POST_EFFECT, class_9960.field_53902) ?: return
        glass.clear()
        LobbyGlass.write(glass)
        glass.flip()
        for (pass in (chain as PostChainAccessor).`polyplus$passes`()) {
            // The !! throws if a pass has no shader.
            val shader = (pass as PostPassAccessor).`polyplus$shader`()!!
            setAll(shader, SKY_NAMES, data)
            setAll(shader, GLASS_NAMES, glass)
        }
        // Every pass has its uniforms set before method_1258 runs the chain.
        chain.method_1258(LobbyCompat.mainTarget(renderer), resources)
        LobbyCompat.mainTarget(renderer).method_1235(true)
    }

    private fun setAll(shader: class_5944, names: List<String>, source: ByteBuffer) {
        for ((i, name) in names.withIndex()) {
            // Each uniform is a vec4 of floats.
            val at = i * 4 * 4
            shader.method_34582(name)?.method_1254(
                source.getFloat(at), source.getFloat(at + 4),
                source.getFloat(at + 8), source.getFloat(at + 12),
            )
        }
    }

    @JvmStatic
    fun nightUniform(shader: class_5944): class_5944 {
        // The w component uses the same moonlight floor that skyLightFactor applies.
        shader.method_34582("LobbyNight")?.method_1254(
            NIGHT_LIGHT.x, NIGHT_LIGHT.y, NIGHT_LIGHT.z, MOONLIGHT * mood.night,
        )
        return shader
    }

    private fun bufferSize(bytes: Int): Int {
        return bytes
    }

    private fun flags(bridge: LobbyShaderBridge,
                      model: DepthModel): Float {
        // UNKNOWN returns 3 at once and ignores where the ring is placed.
        val depth = when (model) {
            DepthModel.FORWARD -> DEPTH_FORWARD
            DepthModel.REVERSE -> DEPTH_REVERSE
            DepthModel.UNKNOWN -> return DEPTH_UNKNOWN.toFloat()
        }
        val ring = when {
            // Without the reveal in terrain the ring is masked; otherwise it is drawn in post or not at all.
            !bridge.revealInTerrain() -> RING_MASKED
            bridge.ringInPost() -> RING_IN_POST
            else -> 0
        }
        // Example: FORWARD depth with a masked ring gives 1 + 2*4 = 9.
        return (depth + ring * RING_SHIFT).toFloat()
    }

    /**
     * Writes x, y and z as floats plus a caller-chosen w, forming one vec4 slot.
     */
    private fun put(vector: class_243, w: Float) {
        data.putFloat(vector.field_1352.toFloat()).putFloat(vector.field_1351.toFloat())
            .putFloat(vector.field_1350.toFloat()).putFloat(w)
    }
}

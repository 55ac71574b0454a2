/*
 * Feeds per-frame lobby sky parameters to a post-processing chain and retints sky, fog and
 * sky-light colors for the lobby mood. The color hooks read the shared mood property, and fog also
 * records its result in fogSeen, which upload later writes into the uniform data when a shader
 * pack is active. upload packs camera, mood, depth and wave values into a 128-byte buffer, writes
 * it to every pass declaring the LobbySky block, then refreshes the LobbyGlass block, and process
 * runs that same chain. The effect level comes from the config, with AUTO resolved once from the
 * renderer name.
 */
package org.melmevik.polyplus.client.lobby

import com.mojang.blaze3d.buffers.GpuBuffer
import com.mojang.blaze3d.systems.RenderSystem
import java.nio.ByteBuffer
import kotlin.math.max
import kotlin.math.tan
import net.minecraft.class_243
import net.minecraft.class_2960
import net.minecraft.class_310
import net.minecraft.class_3532
import net.minecraft.class_757
import net.minecraft.class_9922
import net.minecraft.class_9960
import org.joml.Vector3f
import org.joml.Vector3fc
import org.lwjgl.system.MemoryUtil
import org.melmevik.polyplus.client.PolyPlusLobbyConfig
import org.melmevik.polyplus.client.lobby.shader.DepthModel
import org.melmevik.polyplus.client.lobby.shader.LobbyShaderBridge
import org.melmevik.polyplus.client.lobby.shader.LobbyShaderBridges
import org.melmevik.polyplus.mixin.client.access.PostChainAccessor
import org.melmevik.polyplus.mixin.client.access.PostPassAccessor

object LobbySky {
    val POST_EFFECT: class_2960 = class_2960.method_60655("polyplus", "lobby")
    private val REDUCED_POST_EFFECT: class_2960 = class_2960.method_60655("polyplus", "lobby_reduced")
    /**
     * Uniform block names used as keys into each pass's custom uniform map; passes without these
     * keys are skipped.
     */
    private const val BLOCK = "LobbySky"
    private const val GLASS_BLOCK = "LobbyGlass"
    // Size of the LobbySky block: eight vec4s.
    private const val BYTES = 128

    /**
     * Read by the color hooks through untinted and the mood weights. Inside upload, a parameter
     * with the same name shadows this property, so the values written there come from the
     * argument.
     */
    var mood: LobbyMood = LobbyMood.NEUTRAL

    @JvmStatic
    fun ownsPostEffect(id: class_2960): Boolean = id == POST_EFFECT || id == REDUCED_POST_EFFECT

    val effects: LobbyEffects
        get() {
            // AUTO is resolved on every read, but weakGpu itself is computed only once.
            val chosen = PolyPlusLobbyConfig.lobbyEffects
            return if (chosen == LobbyEffects.AUTO) {
                if (weakGpu) LobbyEffects.REDUCED else LobbyEffects.FULL
            } else chosen
        }

    /**
     * FULL and OFF both map to the full effect id; OFF is handled by callers returning early.
     */
    fun postEffect(): class_2960 = if (effects == LobbyEffects.REDUCED) REDUCED_POST_EFFECT else POST_EFFECT

    internal fun gpuName(): String = RenderSystem.getDevice().renderer

    // Interiors and other realms keep their vanilla colors; only the overworld is retinted.
    private val untinted: Boolean
        get() = mood.interior || mood.realm != LobbyRealm.OVERWORLD

    // Strength of the moonlight tint at full night.
    private const val MOONLIGHT = 0.34f
    private val NIGHT_LIGHT = Vector3f(0.5f, 0.66f, 0.86f)
    private val NIGHT_SKY = Vector3f(0.015f, 0.03f, 0.09f)
    private val NIGHT_FOG = Vector3f(0.05f, 0.09f, 0.17f)
    private val DAY_HAZE = Vector3f(0.52f, 0.70f, 0.98f)

    private const val DEPTH_OF_FIELD = 0.9f
    private const val PACK_DEPTH_OF_FIELD = 0.35f
    private const val INTERIOR_DEPTH_OF_FIELD = 0.45f
    private const val NEAR = 0.05f

    /**
     * JOML lerp changes the receiver, so the passed vector itself becomes the result. At night 1
     * it moves 34 percent of the way toward NIGHT_LIGHT.
     */
    private fun skyLight(color: Vector3f): Vector3f = when {
        untinted -> color
        else -> color.lerp(NIGHT_LIGHT, MOONLIGHT * mood.night)
    }

    /**
     * Keeps sky light from falling below the moonlight floor. At night 0.5 the floor is 0.34 × 0.5
     * = 0.17, so an input of 0.1 becomes 0.17.
     */
    @JvmStatic fun skyLightFactor(value: Float): Float = value.coerceAtLeast(MOONLIGHT * mood.night)
    /**
     * Copies the input first, so the caller's vector is not changed by the in-place lerp.
     */
    @JvmStatic fun skyLightColor(color: Vector3fc): Vector3fc = skyLight(Vector3f(color))

    private fun sky(color: Vector3f): Vector3f = when {
        // Adds rather than blends: NIGHT_SKY scaled by night is added to each channel, and tint
        // later clamps the sum to 1.
        untinted -> color
        else -> color.add(Vector3f(NIGHT_SKY).mul(mood.night))
    }

    // The last fog color is kept so it can be sent with the shader uniforms.
    private val fogSeen = Vector3f(1f, 1f, 1f)

    private fun fog(color: Vector3f): Vector3f {
        val result = when {
            untinted -> color
            else -> color.lerp(DAY_HAZE, 0.45f * (1f - mood.night) * (1f - mood.golden))
                .lerp(NIGHT_FOG, 0.70f * mood.night)
        }
        // Stored even when untinted, so the pack data sent by upload always matches the last color
        // returned.
        fogSeen.set(result)
        return result
    }

    @JvmStatic fun skyColor(argb: Int): Int = tint(argb) { sky(it) }
    @JvmStatic fun fogColor(argb: Int): Int = tint(argb) { fog(it) }

    // Applies a color change to the RGB channels of an ARGB value, keeping alpha.
    private inline fun tint(argb: Int, change: (Vector3f) -> Vector3f): Int {
        // Each 8-bit channel is scaled to 0..1. For example, 0x80FF0000 gives (1, 0, 0), and its
        // 0x80 alpha is kept by the mask on the next line.
        val color = change(Vector3f((argb shr 16 and 0xff) / 255f, (argb shr 8 and 0xff) / 255f, (argb and 0xff) / 255f))
        return argb and 0xffffff.inv() or (channel(color.x) shl 16) or (channel(color.y) shl 8) or channel(color.z)
    }

    private fun channel(value: Float): Int = class_3532.method_15375(value.coerceIn(0f, 1f) * 255f)

    // Decided once from the renderer string.
    // Renderer names treated as too weak for the full effect stack.
    private val WEAK_GPUS = listOf(
        "llvmpipe", "softpipe", "software", "mesa x11",
        "swiftshader", "microsoft basic render", "gl4es",
        // Mobile GPUs.
        "mali", "adreno", "powervr", "tegra", "v3d",
    )

    // Intel renderers are treated as weak unless they name Arc or one of these architecture codes.
    private val STRONG_INTEL = listOf("arc", "(dg2", "(bmg", "(lnl")

    private val weakGpu: Boolean by lazy {
        val gpu = (runCatching { gpuName() }.getOrNull() ?: "").lowercase()
        // Any Intel name lacking every STRONG_INTEL code is weak, for example "intel(r) uhd
        // graphics 620". An Intel name containing "arc" falls through to the general list and is
        // not weak unless it also matches an entry there.
        val weak = if (gpu.contains("intel") && STRONG_INTEL.none { gpu.contains(it) }) true
            else WEAK_GPUS.any { gpu.contains(it) }
        if (weak) LOBBY_LOGGER.info("Using reduced lobby effects on {}", gpu)
        weak
    }

    /**
     * Matches BYTES: 32 floats, written in order by upload.
     */
    private val data: ByteBuffer = MemoryUtil.memAlloc(128)
    private val glass: ByteBuffer = MemoryUtil.memAlloc(256)
    // The glass data last sent; writes are skipped while it still matches.
    private val glassSent: ByteBuffer = MemoryUtil.memAlloc(256)
    /**
     * The buffer last written at each index of glass-declaring passes. A replaced buffer at an
     * index forces a rewrite even when the data is unchanged.
     */
    private val glassTargets = mutableListOf<GpuBuffer>()

    // Writes the LobbyGlass block to every pass that declares it, recreating buffers of the wrong size.
    private fun uploadGlass(p: PostChainAccessor) {
        val device = RenderSystem.getDevice()
        glass.clear()
        LobbyGlass.write(glass)
        glass.flip()
        // Only rewrite a pass when the glass data changed or its buffer has not been written yet.
        glassSent.clear()
        val dirty = run {
            val ok = glass != glassSent
            // put advances glass's position, so it is rewound before the data is written to the
            // passes.
            if (ok) glassSent.put(glass)
            glass.rewind()
            ok
        }
        var i = 0
        for (pass in p.`polyplus$passes`()) {
            @Suppress("UNCHECKED_CAST")
            val uniforms = (pass as PostPassAccessor).`polyplus$customUniforms`() as MutableMap<String, GpuBuffer>
            var fresh = uniforms[GLASS_BLOCK]
            // Passes without the glass block do not advance i, so indices count only
            // glass-declaring passes.
            if (fresh == null) continue
            if (fresh.size() != bufferSize(256) || fresh.usage() and 8 == 0) {
                fresh.close()
                fresh = device.createBuffer({ "polyplus lobby glass" }, 136, bufferSize(256))
                uniforms[GLASS_BLOCK] = fresh
            }
            val stable = i < glassTargets.size && glassTargets[i] === fresh
            if (dirty || !stable) {
                device.createCommandEncoder().writeToBuffer(fresh.slice(), glass)
                // Rewinding restores the position, so the next pass receives the full data.
                glass.rewind()
                if (i < glassTargets.size) glassTargets[i] = fresh else glassTargets.add(fresh)
            }
            i++
        }
        // Drops entries left over when fewer passes declare the block than on the previous call.
        while (glassTargets.size > i) glassTargets.removeAt(glassTargets.size - 1)
    }

    private fun put(vec: class_243, w: Float) {
        data.putFloat(vec.field_1352.toFloat()).putFloat(vec.field_1351.toFloat()).putFloat(vec.field_1350.toFloat()).putFloat(w)
    }

    fun upload(mc: class_310, fov: Float, forward: class_243, right: class_243, up: class_243,
               seconds: Float, focus: Float, mood: LobbyMood) {
        // For fov 70 this is tan(35°), about 0.700, sent as the w of the forward vector.
        val tanHalf = tan(Math.toRadians((fov / 2.0))).toFloat()
        // coerceAtLeast(1) keeps the divisor from being zero.
        val aspect = mc.method_22683().method_4489().toFloat() / mc.method_22683().method_4506().coerceAtLeast(1).toFloat()
        data.clear()
        put(forward, tanHalf); put(right, aspect); put(up, seconds)
        // The far distance follows the view distance; the near distance is NEAR.
        val far = max(mc.field_1690.method_38521() * 64f, mc.field_1690.method_71270().method_41753().toFloat() * 16f)

        data.putFloat(if (PolyPlusLobbyConfig.lobbyVignette) 1f else 0f)
        data.putFloat(if (effects == LobbyEffects.REDUCED) 1f else 0f)
        // Order the near and far distances to match the depth convention in use.
        val bridge = LobbyShaderBridges.current
        val packActive = bridge.packActive()
        // Without a pack, the forward order is always used, and the pack's own depth model is
        // ignored.
        val depthModel = if (packActive) bridge.depthModel() else DepthModel.FORWARD
        // UNKNOWN uses the forward order.
        if (depthModel != DepthModel.FORWARD && depthModel != DepthModel.UNKNOWN) {
            data.putFloat(far); data.putFloat(NEAR) // reverse depth: far first
        } else {
            data.putFloat(NEAR); data.putFloat(far)
        }
        data.putFloat(mood.aurora)
        data.putFloat(mood.night)
        data.putFloat(mood.exposure)
        data.putFloat(mood.golden)
        // Packs with their own depth of field get a weaker lens; interiors weaken it further.
        val dof = if (packActive && bridge.packDepthOfField()) DEPTH_OF_FIELD * PACK_DEPTH_OF_FIELD else DEPTH_OF_FIELD
        data.putFloat(focus)
        data.putFloat(if (mood.interior) dof * INTERIOR_DEPTH_OF_FIELD else dof)
        val rings = LobbyReveal.shaderMode(LobbyScene.introProgress())
        data.putFloat(rings)
        data.putFloat(LobbyScene.introProgress())
        val waves = LobbyWaveState.vector()
        data.putFloat(waves.x)
        data.putFloat(waves.y)
        data.putFloat(waves.z)
        data.putFloat(waves.w)
        // With a pack active, send the last fog color and the depth and ring flags.
        if (packActive) {
            data.putFloat(fogSeen.x); data.putFloat(fogSeen.y); data.putFloat(fogSeen.z)
            // flags is only reached here, so its ring bits apply only while a pack is active.
            data.putFloat(flags(bridge, depthModel))
        } else {
            data.putFloat(0f); data.putFloat(0f); data.putFloat(0f); data.putFloat(0f)
        }
        data.flip()
        // The buffer is filled before this check, but with effects OFF nothing is sent to any
        // pass.
        if (effects == LobbyEffects.OFF) return

        // If the chain is not loaded, neither block is written this frame.
        val chain = mc.method_62887().method_62941(postEffect(), class_9960.field_53902) ?: return
        val p = chain as PostChainAccessor
        val device = RenderSystem.getDevice()
        for (pass in p.`polyplus$passes`()) {
            @Suppress("UNCHECKED_CAST")
            val uniforms = (pass as PostPassAccessor).`polyplus$customUniforms`() as MutableMap<String, GpuBuffer>
            var buffer = uniforms[BLOCK] ?: continue
            // Replace a buffer created without the usage flags this upload needs.
            if (buffer.usage() and 8 == 0) {
                buffer.close()
                buffer = device.createBuffer({ "polyplus lobby sky" }, 136, bufferSize(BYTES))
                uniforms[BLOCK] = buffer
            }
            device.createCommandEncoder().writeToBuffer(buffer.slice(), data)
            data.rewind()
        }
        uploadGlass(p)
    }

    private fun bufferSize(bytes: Int): Int = bytes

    private fun flags(bridge: LobbyShaderBridge, model: DepthModel): Float {
        val depth = when (model) {
            DepthModel.FORWARD -> 1
            DepthModel.REVERSE -> 2
            DepthModel.UNKNOWN -> return 3f
        }
        // Encoded as depth + 4 × ring. For example, REVERSE with the reveal in terrain and the
        // ring in post gives 2 + 4 = 6. UNKNOWN returns 3 with no ring bits.
        val ring = if (!bridge.revealInTerrain()) 2 else if (bridge.ringInPost()) 1 else 0
        return (depth + ring * 4).toFloat()
    }

    // Runs the lobby post chain on the main render target once it has a depth attachment.
    fun process(renderer: class_757, resources: class_9922) {
        // Uses the same effect id as upload, so the chain run here is the one whose uniforms were
        // just written.
        if (effects == LobbyEffects.OFF) return
        val chain = class_310.method_1551().method_62887().method_62941(postEffect(), class_9960.field_53902) ?: return
        val source = LobbyCompat.mainTarget(renderer)
        if (source.method_71640() == null) return
        chain.method_1258(source, resources)
    }
}

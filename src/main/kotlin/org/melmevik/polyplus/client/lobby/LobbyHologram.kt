package org.melmevik.polyplus.client.lobby

import com.mojang.blaze3d.ProjectionType
import com.mojang.blaze3d.systems.RenderSystem
import com.mojang.blaze3d.vertex.PoseStack
import kotlin.jvm.JvmField
import kotlin.math.roundToInt
import net.minecraft.client.Minecraft
import net.minecraft.client.renderer.GameRenderer
import net.minecraft.client.renderer.ProjectionMatrixBuffer
import net.minecraft.client.renderer.SubmitNodeStorage
import net.minecraft.client.renderer.entity.state.EntityRenderState
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher
import net.minecraft.client.renderer.state.level.CameraRenderState
import net.minecraft.world.entity.Entity
import net.minecraft.world.phys.Vec3
import org.joml.Matrix4f
import org.joml.Quaternionf
import java.util.Optional
import java.util.OptionalDouble

/**
 * Draws lobby avatars as holograms. Each projecting avatar is extracted once a frame into render state, and [draw]
 * replays that state in two passes per figure.
 */
object LobbyHologram {
    /** Highest value the projection amount is quantised to. */
    const val STEPS: Int = 1023

    /**
     * Bit layout of the coded light value: amount in bits 0-9, seed in bits 10-13, the prepass
     * flag in bit 14 and the 15-bit accent from bit 16 up. The fields never overlap.
     */
    private const val SEED_BITS = 10
    private const val SEED_MASK = 0xF
    private const val PREPASS = 0x4000
    private const val ACCENT_SHIFT = 16

    @JvmField var drawing: Boolean = false

    /** True while [extract] is asking the dispatcher for render state. */
    @JvmField var extracting: Boolean = false

    /** Tint the geometry is recoloured to, packed `0xRRGGBB`. */
    @Volatile
    var accent: Int = 0x1A7CFF

    private class Figure(val avatar: LobbyAvatar, val state: EntityRenderState)

    private val figures = ArrayList<Figure>()

    /**
     * The camera sits at the origin with no rotation. Figures are submitted at zero and placed by
     * the model-view stack in draw.
     */
    private val camera: CameraRenderState by lazy {
        CameraRenderState().apply {
            orientation = Quaternionf()
            pos = Vec3.ZERO
        }
    }

    private val projection: ProjectionMatrixBuffer by lazy { ProjectionMatrixBuffer("polyplus_hologram") }

    private val red: Int get() = (accent shr 16) and 0xFF
    private val green: Int get() = (accent shr 8) and 0xFF
    private val blue: Int get() = accent and 0xFF

    // Packs projection amount, seed, prepass flag and a 5-5-5 accent tint into the light coordinates.
    private fun coded(avatar: LobbyAvatar, prepass: Boolean): Int {
        // Clamped so that a projection outside 0..1 cannot spill into the seed bits. A projection
        // of 0.5 becomes 512.
        val amount = (avatar.projection * STEPS).roundToInt().coerceIn(0, STEPS)

        // Each channel keeps its top five bits. The default accent 0x1A7CFF gives 3, 15 and 31,
        // which pack to 3583 before the shift.
        return amount or
            (seed(avatar) shl SEED_BITS) or
            (if (prepass) PREPASS else 0) or
            ((((red shr 3) shl 10) or ((green shr 3) shl 5) or (blue shr 3)) shl ACCENT_SHIFT)
    }

    /**
     * Four bits of the UUID hash, so the seed stays below the prepass bit.
     */
    private fun seed(avatar: LobbyAvatar): Int = avatar.uuid.hashCode() and SEED_MASK

    fun reset() {
        drawing = false
        extracting = false
        figures.clear()
    }

    fun extract(avatars: List<LobbyAvatar>, partialTicks: Float) {
        // Rebuilt each frame. Avatars that are not projecting get no figure and are not drawn.
        figures.clear()

        val dispatcher = Minecraft.getInstance().entityRenderDispatcher

        extracting = true

        try {
            for (avatar in avatars) {
                if (!avatar.projecting) continue

                val state = dispatcher.extractEntity(avatar as Entity, partialTicks)

                // Drop the shadow pieces so the figure casts no shadow.
                state.shadowPieces.clear()

                figures.add(Figure(avatar, state))
            }
        } finally {
            // Cleared even when extraction throws, so the flag never outlives this call.
            extracting = false
        }
    }

    private fun figure(mc: Minecraft, figure: Figure, prepass: Boolean) {
        // Written before each pass, so one extracted state serves both passes.
        figure.state.lightCoords = coded(figure.avatar, prepass)
        pass(mc, figure.state)
    }

    /** One pass of [state], told apart by the code already in its light coordinates. */
    private fun pass(mc: Minecraft, state: EntityRenderState) {
        // Fresh storage per pass, so the render holds only this figure's geometry.
        val storage = SubmitNodeStorage()

        mc.entityRenderDispatcher.submit(state, camera, 0.0, 0.0, 0.0, PoseStack(), storage)

        val target = LobbyCompat.mainTarget(mc.gameRenderer)
        // Without a colour view, this pass draws nothing.
        val color = target.colorTextureView ?: return

        mc.gameRenderer.featureRenderDispatcher().prepareFrame(storage).use { frame ->
            RenderSystem.getDevice().createCommandEncoder()
                .createRenderPass({ "polyplus_hologram" }, color, Optional.empty(), target.depthTextureView, OptionalDouble.empty())
                .use { pass ->
                    RenderSystem.bindDefaultUniforms(pass)
                    FeatureRenderDispatcher.renderAllFeatures(pass, frame)
                }
        }
    }

    fun draw(renderer: GameRenderer) {
        val mc = Minecraft.getInstance()
        val visible = figures

        if (visible.isEmpty()) return

        val origin = LobbyCompat.cameraPosition(renderer)
        // The conjugate of the camera rotation undoes it. Writing into a new quaternion leaves the
        // camera's own rotation unchanged.
        val view = Matrix4f().rotation(LobbyCompat.camera(renderer).rotation().conjugate(Quaternionf()))
        val stack = RenderSystem.getModelViewStack()
        val scene = LobbyCompat.renderState(renderer).levelRenderState.cameraRenderState

        RenderSystem.backupProjectionMatrix()
        RenderSystem.setProjectionMatrix(projection.getBuffer(scene.projectionMatrix), ProjectionType.PERSPECTIVE)

        drawing = true

        try {
            for (figure in visible) {
                // Positions relative to the camera keep the float translation small.
                val feet = figure.avatar.position().subtract(origin)

                stack.pushMatrix()
                stack.mul(view)
                stack.translate(feet.x.toFloat(), feet.y.toFloat(), feet.z.toFloat())

                try {
                    // The prepass first, then the main pass; the pass is told apart by the prepass bit in the light coordinates.
                    figure(mc, figure, prepass = true)
                    figure(mc, figure, prepass = false)
                } finally {
                    // Popped even on failure, so the model-view stack stays balanced.
                    stack.popMatrix()
                }
            }
        } finally {
            drawing = false
            // Restores the projection backed up before the loop, on every path out.
            RenderSystem.restoreProjectionMatrix()
        }
    }

    /**
     * Draws one entity that is no lobby avatar (MarkerGhost's duo emote ghost) through the same two
     * passes at its own place: [progress] times [alpha] of the way in, in [tint] instead of the accent.
     */
    fun drawGhost(renderer: GameRenderer, entity: Entity, progress: Double, tint: Int, alpha: Float) {
        val mc = Minecraft.getInstance()
        val state = mc.entityRenderDispatcher.extractEntity(entity, 1f).apply { shadowPieces.clear() }
        val amount = (progress * alpha * STEPS).roundToInt().coerceIn(0, STEPS)
        val colour = (((tint shr 19) and 0x1F) shl 10) or (((tint shr 11) and 0x1F) shl 5) or ((tint shr 3) and 0x1F)
        val feet = entity.position().subtract(LobbyCompat.cameraPosition(renderer))
        val stack = RenderSystem.getModelViewStack()
        val scene = LobbyCompat.renderState(renderer).levelRenderState.cameraRenderState
        RenderSystem.backupProjectionMatrix()
        RenderSystem.setProjectionMatrix(projection.getBuffer(scene.projectionMatrix), ProjectionType.PERSPECTIVE)
        stack.pushMatrix()
        drawing = true
        try {
            stack.mul(Matrix4f().rotation(LobbyCompat.camera(renderer).rotation().conjugate(Quaternionf())))
            stack.translate(feet.x.toFloat(), feet.y.toFloat(), feet.z.toFloat())
            for (prepass in booleanArrayOf(true, false)) {
                state.lightCoords = amount or (if (prepass) PREPASS else 0) or (colour shl ACCENT_SHIFT)
                pass(mc, state)
            }
        } finally {
            drawing = false
            stack.popMatrix()
            RenderSystem.restoreProjectionMatrix()
        }
    }
}

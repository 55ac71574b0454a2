// Stand-in for Minecraft's camera (host class, not rebuilt): set up each frame at the eyes of the
// entity it follows, turned the way that entity looks, with its view-projection matrix, then staged by
// MixinPauseCamera's hook as the merged method is. It implements CameraAccessor, as the game's class
// does once the config's accessors are applied.
package net.minecraft.client

import net.fabricmc.loader.impl.launch.knot.MixinHandlers
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.world.entity.Entity
import net.minecraft.world.phys.Vec3
import org.joml.Matrix4f
import org.joml.Quaternionf
import org.melmevik.polyplus.mixin.client.pause.MixinPauseCamera
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

class Camera : org.melmevik.polyplus.mixin.client.access.CameraAccessor {
    private var entity: Entity? = null
    private var position = Vec3(0.0, 0.0, 0.0)
    private val rotation = Quaternionf()
    private var yRot = 0f
    private var xRot = 0f
    private var eyeHeight = 0f
    private var eyeHeightOld = 0f

    fun setup(level: ClientLevel, entity: Entity, detached: Boolean, mirror: Boolean, partialTick: Float) {
        this.entity = entity
        eyeHeightOld = eyeHeight
        eyeHeight = entity.getEyeHeight()
        alignWithEntity(partialTick)
    }

    /** Places the camera at the followed entity's eyes, turned the way it looks (the pause mixin stages it after). */
    private fun alignWithEntity(partialTick: Float) {
        val entity = entity ?: return
        setPosition(entity.getEyePosition(partialTick))
        setRotation(entity.getYRot(), entity.getXRot())
        val camera = this
        val merged = object : MixinPauseCamera() {
            override fun setRotation(yaw: Float, pitch: Float) = camera.setRotation(yaw, pitch)
            override fun setPosition(pos: Vec3) = camera.setPosition(pos)
        }
        MixinHandlers.shadowing(merged, "entity" to entity, "position" to position, "xRot" to xRot, "yRot" to yRot, "eyeHeight" to eyeHeight, "eyeHeightOld" to eyeHeightOld)
        MixinHandlers.call(merged, "polyplus\$pauseStage", partialTick, CallbackInfo("alignWithEntity", false))
    }

    protected fun setRotation(yaw: Float, pitch: Float) {
        yRot = yaw
        xRot = pitch
        rotation.rotationYXZ(Math.PI.toFloat() - Math.toRadians(yaw.toDouble()).toFloat(), -Math.toRadians(pitch.toDouble()).toFloat(), 0f)
    }

    protected fun setPosition(pos: Vec3) {
        position = pos
    }

    fun position(): Vec3 = position

    /** CameraAccessor's setters, as Mixin merges them into the game's class. */
    override fun `polyplus$setPosition`(position: Vec3) { this.position = position }
    override fun `polyplus$setEyeHeight`(eyeHeight: Float) { this.eyeHeight = eyeHeight }
    override fun `polyplus$setEyeHeightOld`(eyeHeightOld: Float) { this.eyeHeightOld = eyeHeightOld }

    /** Yaw and pitch in degrees, as the followed entity looks. */
    fun yRot(): Float = yRot
    fun xRot(): Float = xRot

    /** Intermediary names of [yRot] and [xRot]. */
    fun method_19330(): Float = yRot()
    fun method_19329(): Float = xRot()

    /** Turns the camera's forward (0, 0, -1) to where it looks. */
    fun rotation(): Quaternionf = rotation

    /** Intermediary name of [rotation]. */
    fun method_23767(): Quaternionf = rotation()

    /** Intermediary name of [position]. */
    fun method_19326(): Vec3 = position()

    /** The part of a tick the camera entity is at this frame. */
    fun getCameraEntityPartialTicks(deltaTracker: DeltaTracker): Float = deltaTracker.getGameTimeDeltaPartialTick(true)

    /** Sets the camera up for this frame at the camera entity (the player when none is set). */
    fun update(deltaTracker: DeltaTracker) {
        val mc = Minecraft.getInstance()
        val level = mc.level ?: return
        val entity = mc.getCameraEntity() ?: mc.player ?: return
        setup(level, entity, false, false, deltaTracker.getGameTimeDeltaPartialTick(true))
    }

    /** Writes the projection (a 70 degree view over the window) times the camera's turn into [matrix]. */
    fun getViewRotationProjectionMatrix(matrix: Matrix4f): Matrix4f {
        val window = Minecraft.getInstance().window
        val aspect = window.guiScaledWidth.toFloat() / window.guiScaledHeight.coerceAtLeast(1)
        return matrix.setPerspective(Math.toRadians(70.0).toFloat(), aspect, 0.05f, 1024f)
            .rotate(Quaternionf(rotation).conjugate())
    }

    /** This frame's field of view in degrees: the options' FOV (no dynamic FOV effects here). */
    private fun calculateFov(partialTick: Float): Float = Minecraft.getInstance().options.fov().get().toFloat()

    /** The projection the culling frustum uses: never narrower than the options' FOV. */
    fun createProjectionMatrixForCulling(partialTick: Float): Matrix4f {
        val window = Minecraft.getInstance().window
        val fov = Math.max(calculateFov(partialTick), Minecraft.getInstance().options.fov().get().toFloat())
        return Matrix4f().setPerspective(Math.toRadians(fov.toDouble()).toFloat(), window.guiScaledWidth.toFloat() / window.guiScaledHeight.coerceAtLeast(1), 0.05f, 1024f)
    }
}

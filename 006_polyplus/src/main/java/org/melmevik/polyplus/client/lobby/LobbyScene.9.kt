package org.melmevik.polyplus.client.lobby

import kotlin.jvm.JvmStatic
import net.minecraft.client.DeltaTracker
import net.minecraft.client.Minecraft
import net.minecraft.client.renderer.GameRenderer
import net.minecraft.client.renderer.fog.FogData
import net.minecraft.util.Mth
import net.minecraft.util.Util
import net.minecraft.world.phys.Vec3
import org.melmevik.polyplus.mixin.client.access.GameRendererAccessor

object LobbyScene {
    private class Sight(val clear: Boolean, val invite: String?)

    @Volatile
    private var labels = emptyList<Label>()

    @Volatile
    private var overlayAlpha = 0f

    @Volatile
    private var departProgress = 0f
    private var live: Live? = null
    private var selected: LobbyAvatar? = null
    private val focusBlend = LobbyEase()
    private val focusAimX = LobbyEase()
    private val focusAimY = LobbyEase()
    private val focusAimZ = LobbyEase()
    private val focusReach = LobbyEase()
    private var focusSubject: Vec3? = null
    private var lensRange = 0.0
    private val focusEases = arrayOf(focusBlend, focusAimX, focusAimY, focusAimZ, focusReach)
    private val cameraEases = arrayOf<LobbyEase>(
    )
    private var departNanos = 0L
    private var currentFov = 0f
    private var currentDistance = 0f
    private var wallReach = 0.0
    private var overlayDelay = 0.0
    private var skipPending = false

    @Volatile
    private var driven: Driven? = null
    private val projector = Projector()

    private fun settleFocus(mc: Minecraft, scene: Live, elapsed: Double) {
        if (still()) {
            focusEases.forEach { it.snap(0.0) }
            return
        }
        val stage = scene.stage
        val selection = selected
        val leaving = departNanos != 0L
        // Any non-finite position or shot is dropped, which eases all offsets back to the stage
        // framing.
        val shot = selection?.takeIf { finite(it.position()) }?.let {
            LobbyFraming.shot(restingView(mc, stage, 5.0), it.position(), it.bbHeight, leaving)
        }?.takeIf { finite(it.aim) && finite(it.subject) && it.distance.isFinite() }
        val rate = if (leaving) 9.0 else if (selection != null) 5.5 else 4.2
        focusBlend.step(if (selection != null) 1.0 else 0.0, rate, elapsed)
        focusAimX.step(if (shot != null) shot.aim.x - stage.aim.x else 0.0, rate, elapsed)
        focusAimY.step(if (shot != null) shot.aim.y - stage.aim.y else 0.0, rate, elapsed)
        focusAimZ.step(if (shot != null) shot.aim.z - stage.aim.z else 0.0, rate, elapsed)
        focusReach.step(if (shot != null) shot.distance - stage.distance else 0.0, rate, elapsed)
        // The last subject is kept when the shot is lost, so the lens eases back from it while
        // focusBlend fades to zero.
        if (shot != null) focusSubject = shot.subject
    }

    private fun settleLens(camera: Vec3, look: Vec3, stage: LobbyStage) {
        val rest = viewDepth(camera, look, stage.anchor)
        val subject = focusSubject?.let { viewDepth(camera, look, it) } ?: rest
        // focusBlend 0 keeps the stage anchor depth, 1 uses the subject's depth.
        lensRange = Mth.lerp(focusBlend.value, rest, subject)
    }

    /**
     * Depth along the look vector, never below 0.5; behind-camera or non-finite points give 0.5.
     */
    private fun viewDepth(camera: Vec3, look: Vec3, point: Vec3): Double =
        point.subtract(camera).dot(look)
            .takeIf { it.isFinite() }
            ?.coerceAtLeast(0.5)
            ?: 0.5

    private fun finite(point: Vec3): Boolean =
        point.x.isFinite() && point.y.isFinite() && point.z.isFinite()

    private fun calmCamera() {
        cameraEases.forEach { it.snap(0.0) }
        wallReach = Double.POSITIVE_INFINITY
        focusSubject = null
    }

    private fun rigFinite(scene: Live): Boolean {
        val rig = scene.rig
        return finite(rig.position()) && rig.yRot.isFinite() && rig.xRot.isFinite()
    }

    private fun restRig(mc: Minecraft, scene: Live) {
        calmCamera()
        val view = restingView(mc, scene.stage, 5.0)
        val rig = scene.rig
        // The rig position is its feet, so eye height is subtracted to put the eye exactly on the
        // resting camera.
        rig.setPos(view.camera.x, view.camera.y - rig.eyeHeight, view.camera.z)
        rig.yRot = scene.stage.yaw
        rig.xRot = scene.stage.pitch
        // Clears the previous pose too, so interpolation does not blend from the broken pose.
        rig.setOldPosAndRot()
    }

    @JvmStatic
    fun onExtractEnd(renderer: GameRenderer, deltaTracker: DeltaTracker) {
        val scene = shown() ?: return
        try {
            extractScene(renderer, deltaTracker, scene)
        } catch (error: Throwable) {
            // VM errors such as OutOfMemoryError propagate, but StackOverflowError is treated like
            // any other failure and abandons the scene instead of crashing the client.
            if (error is VirtualMachineError && error !is StackOverflowError) throw error
            abandon("extract", error)
        }
        // When abandon cleared live, the level must not be drawn this frame because nothing was
        // extracted for it.
        if (live == null) runCatching { LobbyCompat.renderState(renderer).shouldRenderLevel = false }
    }

    private fun extractScene(renderer: GameRenderer, deltaTracker: DeltaTracker, scene: Live) {
        val mc = Minecraft.getInstance()
        sample(mc)
        val began = begin(scene)
        try {
            advanceDriven(mc, scene)
            val time = elapsed()
            val look = poseRig(scene, time)
            // poseRig can leave NaN or infinite pose values; resetting here keeps the camera
            // extraction below from using them.
            if (!rigFinite(scene)) restRig(mc, scene)
            scene.level.update()

            val camera = LobbyCompat.camera(renderer)
            camera.update(deltaTracker)
            val partialTicks = drivenPartial() ?: deltaTracker.getGameTimeDeltaPartialTick(false)
            val state = LobbyCompat.renderState(renderer)
            val access = renderer as GameRendererAccessor
            state.shouldRenderLevel = true
            access.`polyplus$lightmapExtractor`().extract(state.lightmapRenderState, 1f)
            access.`polyplus$extractCamera`(deltaTracker, partialTicks)
            try {
                LobbyCompat.extractLevel(mc, deltaTracker, camera, partialTicks)
            } catch (error: Throwable) {
                // One retry only: if purging entities reports nothing removed, the original error
                // is rethrown rather than repeating the same failing extraction.
                if (!LobbyEntities.purge(scene.level, partialTicks)) throw error
                LobbyCompat.extractLevel(mc, deltaTracker, camera, partialTicks)
            }
            state.levelRenderState.render3dCrosshair = false
            if (scene.started) {
                val wave = waveTicks()
                state.levelRenderState.gameTime = wave.toLong()
                // Splits the wave clock into whole ticks and a fraction, e.g. 123.75 gives
                // gameTime 123 and partial 0.75.
                state.levelRenderState.worldPartialTicks = (wave - wave.toLong().toDouble()).toFloat()
            }
            state.levelRenderState.playerRenderState.hasPlayer = false
            state.requestedPostEffects.add(LobbySky.POST_EFFECT)
            val fogData = state.levelRenderState.cameraRenderState.fogData
            shapeFog(scene, fogData)
            hideUnrevealedBlockEntities(state.levelRenderState.blockEntityRenderStates)

            publishFrame(mc, renderer, scene, time, look)

            LobbyHologram.extract(scene.avatars, partialTicks)

        } finally {
            // end() runs only if this call's begin() succeeded, even when extraction throws.
            if (began) end()
        }
    }

    @JvmStatic
    fun onRenderHead() {
        val scene = live ?: return
        // Nothing is rendered until a frame has been extracted for this scene.
        if (!scene.extracted) return
        try {
            begin(scene)
        } catch (error: Throwable) {
            if (error is VirtualMachineError && error !is StackOverflowError) throw error
            abandon("render", error)
        }
    }

    /**
     * Fog begins past the camera distance: 34 blocks by day to 18 at full night, e.g. night 0.5
     * gives 26; the Nether always uses 6.
     */
    private fun fogStart(scene: Live): Float =
        currentDistance + if (scene.mood.realm == LobbyRealm.NETHER) 6f
        else Mth.lerp(scene.mood.night, 34f, 18f)

    private fun fogEnd(scene: Live): Float =
        currentDistance + if (scene.mood.realm == LobbyRealm.NETHER) 52f
        else Mth.lerp(scene.mood.night, 82f, 64f)

    private fun shapeFog(scene: Live, fog: FogData) {
        fog.environmentalStart = Float.MAX_VALUE
        fog.environmentalEnd = currentDistance
        fog.renderDistanceStart = fogStart(scene)
        fog.renderDistanceEnd = fogEnd(scene)
    }

    private fun sightAvatar(avatar: LobbyAvatar, right: Vec3, eye: Vec3, yaw: Float) {
        val feet = avatar.position()
        val middle = avatar.bbHeight / 2.0
        projector.project(feet.x, feet.y, feet.z)
        val x1 = projector.x
        val y1 = projector.y
        projector.project(feet.x, feet.y + avatar.bbHeight, feet.z)
        val x2 = projector.x
        val y2 = projector.y
        projector.project(feet.x + right.x * 0.4, feet.y + middle, feet.z + right.z * 0.4)
        // The third projection sits 0.4 to the right at mid-height, so its screen x against the
        // body line gives a screen width.
        LobbyAntics.sight(avatar, x1, y1, x2, y2, projector.x)
        LobbyGrab.sight(avatar, x1, y1, x2, y2, projector.x, eye, yaw)
    }

    private fun sectionsSettled(mc: Minecraft): Boolean = LobbyCompat.sectionsDone(mc)

    private fun publishFrame(mc: Minecraft, renderer: GameRenderer, scene: Live, time: Double, look: Vec3, drawn: Boolean = true) {
        // Right vector from yaw, e.g. yaw 0 gives (-1, 0, 0).
        val right = Vec3(-Math.cos(Math.toRadians(scene.rig.yRot.toDouble())), 0.0, -Math.sin(Math.toRadians(scene.rig.yRot.toDouble())))
        val immersion = Mth.lerp(LobbyWardrobe.amount, lensRange, currentDistance.toDouble()).toFloat()
        LobbySky.upload(mc, currentFov, look, right, right.cross(look), time.toFloat(), immersion, scene.mood)

        val eye = scene.rig.position().add(0.0, scene.rig.eyeHeight.toDouble(), 0.0)
        scene.sightEye = eye
        var next: MutableList<Label>? = null
        LobbyAntics.lose()
        LobbyGrab.lose()
        projector.begin(renderer, currentFov)
        for (avatar in scene.avatars)
            if (avatar.arrival == LobbyAvatar.Arrival.LANDED && !avatar.dismissed && ahead(eye, look, avatar)) {
                // Cached sight is reused only for undriven frames; driven frames always survey
                // again.
                val sight = (if (driven == null) scene.sight[avatar] else null) ?: survey(scene, eye, avatar)
                if (!sight.clear) continue
                val feet = avatar.position()
                projector.project(feet.x, feet.y + (avatar.bbHeight + 0.42), feet.z)
                val nameX = projector.x.toFloat()
                val nameY = projector.y.toFloat()
                if (avatar.isLocal && driven == null) sightAvatar(avatar, right, eye, scene.rig.yRot)
                (next ?: ArrayList<Label>(scene.avatars.size).also { next = it })
                    .add(Label(avatar.displayName, nameX, nameY,
                        avatar.isLocal, sight.invite, avatar.whereabouts))
            }
        val published = next ?: emptyList()
        // Only a changed list is written, so an equal list keeps the same published instance.
        if (published != labels) labels = published
        // Fades in over 0.7 s after overlayDelay and is gone by departProgress 0.25, e.g. 0.35 s
        // in with departProgress 0.1 gives 0.5 × 0.6 = 0.3.
        overlayAlpha = (((time - overlayDelay) / 0.7).toFloat().coerceIn(0f, 1f) * (1f - departProgress * 4f).coerceIn(0f, 1f))
        scene.extracted = true
        scene.published = true
        if (drawn) scene.drawn = true
        scene.frames += 1
        // Starts after 30 frames once sections are built, or after 2 frames once 4 s have passed
        // since build, whichever comes first.
        if (!scene.started && (scene.frames > 30 && sectionsSettled(mc) || scene.frames > 2 && Util.getNanos() - scene.builtNanos > 4_000_000_000L)) {
            scene.started = true
            scene.startNanos = Util.getNanos()
            LobbyCompat.setGameTime(scene.level, 0L)
            if (skipPending) jumpOpening(scene)
        }
    }

    private fun ahead(eye: Vec3, look: Vec3, avatar: LobbyAvatar): Boolean {
        val base = avatar.position()
        val dx = base.x - eye.x
        val dy = base.y + avatar.bbHeight * 0.9 - eye.y
        val dz = base.z - eye.z
        // Tests a point at 90% of the avatar's height, so an avatar counts as ahead when its upper
        // body is in front of the eye plane.
        return dx * look.x + dy * look.y + dz * look.z > 0.0
    }

}

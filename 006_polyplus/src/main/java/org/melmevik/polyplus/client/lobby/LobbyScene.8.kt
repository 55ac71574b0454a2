package org.melmevik.polyplus.client.lobby

import kotlin.jvm.Volatile
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.sin
import net.minecraft.client.Minecraft
import net.minecraft.util.Mth
import net.minecraft.util.Util
import net.minecraft.world.phys.Vec3
import org.melmevik.polyplus.client.cosmetics.access.PlayerCosmeticsAccess
import org.melmevik.polyplus.client.party.PartyScene

/** Camera and avatar staging for the lobby scene. */
object LobbyScene {
    private var skyBase = Vec3.ZERO
    private var skyYaw = 0.0
    private var lastPoseTime = 0.0
    private var wallReach = 0.0

    private val focusBlend = LobbyEase()

    private val focusAimX = LobbyEase()

    private val focusAimY = LobbyEase()

    private val focusAimZ = LobbyEase()

    private val focusReach = LobbyEase()

    private var lensRange = 0.0

    private val parallaxX = LobbyEase()

    private val parallaxY = LobbyEase()

    /** 0 to 1. */
    @Volatile
    private var departProgress = 0f

    /** When the depart started. */
    private var departNanos = 0L

    /**
     * 0 means no return is running.
     */
    private var returnNanos = 0L

    private var returnPush = 0.0

    private var lastPush = 0.0

    /**
     * 0 means the sky view is off.
     */
    private var skyNanos = 0L

    private var skyReturn = false

    @Volatile
    private var driven: Driven? = null

    private var joinHeld = false

    /** Pointer position when the current focus started. */
    private var focusPointer: Pair<Double, Double>? = null

    /** While set, the focus clears once the pointer leaves the view or moves. */
    private var releasing = false

    private var currentFov = 0f

    private var currentDistance = 0f

    /** Handed to [departed] when the depart push completes. */
    private var departDone: (() -> Unit)? = null

    private var departed: (() -> Unit)? = null

    private fun poseRig(scene: Live, time: Double): Vec3 {
        val stage = scene.stage
        val rig = scene.rig
        val mc = Minecraft.getInstance()
        val still = still()
        // The crane runs out over the first 5 seconds, and cubing it makes the camera settle fast
        // and finish slowly. At time 2.5, crane is 0.5 and settle is 0.875.
        val crane = if (still) 0.0 else 1.0 - (time / 5.0).coerceIn(0.0, 1.0)
        val settle = 1.0 - crane * crane * crane
        val drift = if (still) 0.0 else 1.0
        // A long stall or a clock step backwards would make the eases jump, so one frame never
        // advances more than 0.1 seconds.
        val dt = (time - lastPoseTime).coerceIn(0.0, 0.1)
        lastPoseTime = time
        LobbyWardrobe.advance(dt)
        LobbyFraming.settleInset(dt, driven == null && !embedded, still || !scene.started)
        settlePointer(mc, scene, dt)
        settleFocus(mc, scene, dt)

        // Keep the mouse aim smaller while you inspect a player than while you look at the stage
        val parallaxShare = 1.0 - 0.5 * focusBlend.value
        var distance = Mth.lerp(settle, stage.craneDistance, stage.distance) + focusReach.value
        var pitch = Mth.lerp(settle, stage.cranePitch, stage.pitch) + sin(time * 0.23 + 2.0) * 0.4 * drift + parallaxY.value * 0.45 * parallaxShare
        var yaw = stage.yaw + Mth.lerp(settle, stage.craneOrbit, 0.0) + sin(time * 0.17) * 1.4 * drift + parallaxX.value * 1.6 * parallaxShare
        var aim = stage.aim.add(Vec3(focusAimX.value, focusAimY.value, focusAimZ.value))

        val framed = LobbyFraming.frame(time, dt, settle, 5.0)
        val local = scene.avatars.firstOrNull { avatar -> avatar.isLocal }
        if (framed > 0.0 && local != null) {
            pitch += (9.0 - stage.pitch) * framed
            distance += (6.2 - distance) * framed
            aim = aim.lerp(
                LobbyFraming.aim(local.rest.pos, yaw, pitch, 34.0, viewAspect(mc)),
                framed,
            )
        }
        // The first avatar that is speaking in the party, unless a screen drives the camera
        val speaker = if (driven == null) {
            val ids = PartyScene.speaking()
            scene.avatars.firstOrNull { avatar -> ids.contains(avatar.uuid) }
        } else {
            null
        }
        scene.avatars.forEach { idle(it, speaker, time, dt) }
        val portrait = LobbyWardrobe.amount
        val wearer = scene.avatars.firstOrNull { avatar -> avatar.isLocal }
        scene.avatars.forEach { avatar -> if (!avatar.isLocal) avatar.fade(LobbyWardrobe.castFade) }
        // Vanished avatars leave the scene once the opening has had time to play.
        if (time >= 2.5) for (index in scene.avatars.indices.reversed()) {
            val avatar = scene.avatars[index]
            avatar.settleProjection(dt)
            if (avatar.vanished) leave(scene, avatar)
        }
        // The wardrobe portrait pose takes over the camera as it blends in.
        if (portrait > 0.0 && wearer != null) {
            val worn = ((wearer as Any) as PlayerCosmeticsAccess).`polyplus$cosmeticEquipment`().equipped().map { equip -> equip.cosmetic }
            val composed = LobbyWardrobe.pose(scene.portrait, wearer.rest.pos, worn, 34.0f, dt, time)
            aim = aim.lerp(composed.aim, portrait)
            distance = Mth.lerp(portrait, distance, composed.distance)
            pitch = Mth.lerp(portrait, pitch, composed.pitch)
            // Wrapping the difference makes the yaw turn the short way round.
            yaw += Mth.wrapDegrees(composed.yaw - yaw) * portrait
            LobbyWardrobe.poseAvatar(wearer, scene.portrait, time)
        }

        currentFov = 34.0f
        // The depart starts from the stage camera, then pushes in towards the aim.
        var boost = 0.0
        if (departNanos != 0L) {
            // This is read before the progress updates, so the sky view starts one frame after the
            // push has already completed.
            val late = departProgress >= 1.0f
            // The depart push takes 0.75 seconds.
            val progress = ((Util.getNanos() - departNanos) / 1e9 / 0.75).coerceIn(0.0, 1.0)
            departProgress = progress.toFloat()
            if (late && joinHeld && skyNanos == 0L) engageSky(scene)
            // The push grows with the square of progress, so halfway through it is 0.25.
            boost = if (still) 0.0 else progress * progress
            if (progress >= 1.0) {
                // The callback is handed over only once, because it is cleared in the same step.
                departed = departDone
                departDone = null
            }
        } else if (returnNanos != 0L) {
            // A return from the sky view takes 0.75 seconds; a plain return takes 0.6.
            val back = ((Util.getNanos() - returnNanos) / 1e9 / if (skyReturn) 0.75 else 0.6).coerceIn(0.0, 1.0)
            // Smoothstep: the ease is 0 at the start, 0.5 halfway and 1 at the end, and it is flat
            // at both ends.
            val smooth = back * back * (3.0 - 2.0 * back)
            boost = if (still) 0.0 else returnPush * (1.0 - smooth)
            // Coming back from the sky view runs the depart progress backwards from 1 to 0.
            if (skyReturn) departProgress = (1.0 - back).toFloat()
            if (back >= 1.0) {
                returnNanos = 0L
                skyReturn = false
                departProgress = 0f
                clearFocus()
            }
        }
        lastPush = boost
        if (boost > 0.0) {
            distance = Mth.lerp(boost, distance, 0.9)
            // At full push the FOV reaches 96 and the camera closes to 0.9 blocks.
            currentFov = (34.0f + 62.0f * boost).toFloat()
        }

        // A non-finite pose must not leave the lobby with no camera.
        if (!finite(aim) || !distance.isFinite() || !yaw.isFinite() || !pitch.isFinite() || !currentFov.isFinite()) {
            LOBBY_LOGGER.warn("Lobby camera pose was not finite, resetting it")
            calmCamera()
            aim = stage.aim
            distance = stage.distance
            yaw = stage.yaw
            pitch = stage.pitch
            currentFov = 34.0f
        }

        val yawRad = Math.toRadians(yaw)
        val pitchRad = Math.toRadians(pitch)
        var look = Vec3(-sin(yawRad) * cos(pitchRad), -sin(pitchRad), cos(yawRad) * cos(pitchRad))

        // Interior stages keep the camera in front of their walls.
        if (stage.interior) distance = wallClamp(scene, aim, look, distance, dt)
        var eye = aim.subtract(look.scale(distance))

        // The inset nudge fades out as the portrait or the push takes over.
        val nudge = LobbyFraming.insetYaw(currentFov, viewAspect(mc), (1.0 - portrait) * (1.0 - boost))
        if (nudge != 0.0) {
            yaw += nudge
            val turned = Math.toRadians(yaw)
            look = Vec3(-sin(turned) * cos(pitchRad), -sin(pitchRad), cos(turned) * cos(pitchRad))
        }

        // Sky view: a slow rise and orbit above the resting camera, looking down.
        if (skyNanos != 0L) {
            val seconds = if (still) 0.0 else (Util.getNanos() - skyNanos) / 1e9
            // The rise approaches 1.5 blocks; after 20 seconds it has reached about 0.95.
            val rise = 1.5 * (1.0 - exp(-seconds / 20.0))
            val heading = Math.toRadians(skyYaw)
            yaw = skyYaw + seconds * 1.2
            pitch = -58.0 + 1.5 * sin(seconds * 0.25)
            eye = skyBase.add(-sin(heading) * rise * 0.5, rise, cos(heading) * rise * 0.5)
            currentFov = 34.0f
            val turned = Math.toRadians(yaw)
            val tilted = Math.toRadians(pitch)
            look = Vec3(-sin(turned) * cos(tilted), -sin(tilted), cos(turned) * cos(tilted))
        }

        // The sky view reports the stage distance, not the sky camera's actual offset.
        currentDistance = (if (skyNanos != 0L) stage.distance else distance).toFloat()
        settleLens(eye, look, stage)
        // The sky view fixes the lens range at 96, overriding what settleLens set.
        if (skyNanos != 0L) lensRange = 96.0

        // Move the camera rig to the final eye.
        LobbyWaveState.view(look, currentFov)
        LobbyFraming.viewed(eye, look, currentFov, viewAspect(mc))
        // The rig's position is its feet, so the eye height is taken off.
        rig.setPos(eye.x, eye.y - rig.eyeHeight, eye.z)
        rig.yRot = yaw.toFloat()
        rig.xRot = pitch.toFloat()
        // Matching the old pose stops interpolation from sliding between frames.
        rig.setOldPosAndRot()
        return look
    }

    /** Starts the sky view above the resting camera, as high as the room allows. */
    private fun engageSky(scene: Live) {
        val stage = scene.stage
        val mc = Minecraft.getInstance()
        val rest = restingView(mc, stage, 5.0).camera
        val top = rest.add(0.0, 4.9, 0.0)
        // Keeps 1.5 plus 0.4 blocks below whatever the probe hits. With a clear 4.9-block probe,
        // the room is 3.0.
        val room = LobbyStage.reach(scene.level, rest, top) - 1.5 - 0.4
        skyBase = rest.add(0.0, room.coerceIn(0.0, 3.0), 0.0)
        skyYaw = stage.yaw
        skyNanos = Util.getNanos()
    }

    /** Keeps the camera in front of the interior's walls. */
    private fun wallClamp(
        scene: Live,
        aim: Vec3,
        look: Vec3,
        distance: Double,
        dt: Double,
    ): Double {
        // The probe runs 0.4 past the camera and then takes it back, so the camera keeps that gap
        // from a wall.
        val reach = LobbyStage.reach(
            scene.level,
            aim,
            aim.subtract(look.scale(distance + 0.4)),
        ) - 0.4

        // Wall hits snap in; walls that open behind you are eased out.
        val clear = reach.coerceAtLeast(1.5)
        wallReach = if (clear < wallReach || !wallReach.isFinite()) {
            clear
        } else {
            wallReach + (clear - wallReach) * (dt * 2.0).coerceIn(0.0, 1.0)
        }
        // The clamp only ever shortens the distance.
        return minOf(distance, wallReach)
    }

    /** Parallax follows the pointer; a releasing focus clears once the pointer leaves or moves. */
    private fun settlePointer(mc: Minecraft, scene: Live, dt: Double) {
        // Parallax freezes while a depart is running.
        if (departNanos != 0L) return
        val inside = pointerInside(mc)
        // This centres the pointer fraction on the middle of the view, so 0.5 becomes 0.
        val x = if (inside) soften(pointerX(mc) * 2.0 - 1.0) else 0.0
        val y = if (inside) soften(pointerY(mc) * 2.0 - 1.0) else 0.0
        if (still()) {
            parallaxX.snap(0.0)
            parallaxY.snap(0.0)
        } else if (scene.started) {
            val rate = if (inside) 6.0 else 2.5
            parallaxX.step(x, rate, dt)
            parallaxY.step(y, rate, dt)
        } else {
            // Before the scene starts, parallax snaps so the opening does not ease into it.
            parallaxX.snap(x)
            parallaxY.snap(y)
        }
        if (releasing && (!inside || pointer(mc) != focusPointer)) clearFocus()
    }
}

package org.melmevik.polyplus.client.lobby

import kotlin.Pair
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.min
import kotlin.math.sin
import net.minecraft.client.Minecraft
import net.minecraft.unmapped.C_42232651
import net.minecraft.unmapped.C_46108969
import net.minecraft.unmapped.C_94584382
import org.melmevik.oneconfig.api.ui.v1.a11y.Motion
import org.melmevik.polyplus.client.cosmetics.access.PlayerCosmeticsAccess
import org.melmevik.polyplus.client.party.PartyScene
import org.melmevik.polyplus.compat.PictureModeCompat

/**
 * The live lobby session: poses the camera rig every frame (crane-in, drift, parallax, focus,
 * portrait, departure and sky lift) and swaps the gameplay state out and back in around it.
 */
object LobbyScene {
    /** How far the departure has run: 0 on the stage, 1 once it has fully left. */
    @Volatile
    private var departProgress = 0f

    private var live: Live? = null

    /** The gameplay state the lobby replaced, handed back in [end]. */
    private var saved: Saved? = null

    @Volatile
    private var swappedIn = false

    private val focusBlend = LobbyEase()

    private val focusAimX = LobbyEase()

    private val focusAimY = LobbyEase()

    private val focusAimZ = LobbyEase()

    private val focusReach = LobbyEase()

    private var lensRange = 0.0

    /** The pointer's eased parallax offsets. */
    private val parallaxX = LobbyEase()

    private val parallaxY = LobbyEase()

    /** When the departure began; 0 while it has not. */
    private var departNanos: Long = 0L

    /** When the return began; 0 while none runs. */
    private var returnNanos: Long = 0L

    private var returnPush: Double = 0.0
    private var lastPush = 0.0

    /** When the sky lift began; 0 while it has not. */
    private var skyNanos: Long = 0L

    /** Whether the running return comes down from the sky lift. */
    private var skyReturn = false

    /** Where the lift starts: the resting camera, raised as far as the room allows. */
    private lateinit var skyBase: C_94584382

    /** The yaw the lift begins circling from. */
    private var skyYaw = 0.0

    private var joinHeld = false

    private var focusPointer: Pair<Double, Double>? = null

    private var releasing = false

    private var currentFov = 0f

    private var currentDistance = 0f

    private var lastPoseTime = 0.0

    /** The smoothed distance the camera may keep from the aim before meeting a wall. */
    private var wallReach = 0.0

    private var departDone: (() -> Unit)? = null

    private var departed: (() -> Unit)? = null

    @Volatile
    private var driven: Driven? = null

    private fun end() {
        val scene = saved ?: return
        // Cleared before anything is restored, so a second call returns at once even if a restore
        // below throws.
        saved = null
        val minecraft = Minecraft.m_20213497()

        // Put the gameplay state back; the scene swap-out runs whatever fails on the way.
        try {
            setLevel(minecraft, scene.level)
            minecraft.f_28396371 = scene.player
            setGameMode(minecraft, scene.gameMode)
            try {
                setReach(minecraft, scene.reach)
                minecraft.f_58088711.f_76039125 = scene.fancy
            } finally {
                minecraft.f_58088711.f_33865429 = scene.view
                setCameraEntity(minecraft, scene.camera)
            }
        } finally {
            PictureModeCompat.swapOut()
            swappedIn = false
            LobbyEvents.swapOut(scene.scene)
        }
    }

    /** Whether the camera holds still: nothing drives it and reduced motion is on. */
    private fun still(): Boolean = driven == null && Motion.reduced

    /**
     * False when no lobby is live.
     */
    fun strollHome(avatar: LobbyAvatar): Boolean {
        val scene = live ?: return false
        val minecraft = Minecraft.m_20213497()
        return LobbyEntrance.stroll(scene.level, avatar, scene.avatars, tick()) {
            restingView(minecraft, scene.stage, it)
        }
    }

    /** Where the camera rests at [time] without drift, parallax or focus. */
    private fun restingView(minecraft: Minecraft, staging: LobbyStage, time: Double): LobbyEntrance.View {
        // Same crane curve as poseRig, so a stroll home targets the view the camera is actually
        // settling toward.
        val progress = if (still()) 0.0 else 1.0 - (time / 5.0).coerceIn(0.0, 1.0)
        val decline = 1.0 - progress * progress * progress
        val distance = LobbyMth.lerp(decline, staging.craneDistance, staging.distance)
        val pitch = LobbyMth.lerp(decline, staging.cranePitch, staging.pitch)
        val yaw = staging.yaw + LobbyMth.lerp(decline, staging.craneOrbit, 0.0)
        val aspect = viewAspect(minecraft)
        val look = LobbyEntrance.view(C_94584382(0.0, 0.0, 0.0), yaw, pitch, 34f, aspect).look
        return LobbyEntrance.view(staging.aim.m_70240096(scale(look, distance)), yaw, pitch, 34f, aspect)
    }

    /** Poses the camera rig for [time] and returns the direction it looks in. */
    private fun poseRig(scene: Live, time: Double): C_94584382 {
        val staging = scene.stage
        val rig = scene.rig
        val minecraft = Minecraft.m_20213497()
        val still = still()

        // The crane settles over its first five seconds, eased in cubically.
        val progress = if (still) 0.0 else 1.0 - (time / 5.0).coerceIn(0.0, 1.0)
        // At time 2.5, progress is 0.5 and decline is 1 − 0.125 = 0.875. Distance and pitch are
        // then 87.5% of the way from the crane values to the stage values.
        val decline = 1.0 - progress * progress * progress
        val glide = if (still) 0.0 else 1.0

        // Clamped so a stalled frame advances the easing by at most a tenth of a second, and a
        // backward step in time by none.
        val elapsed = (time - lastPoseTime).coerceIn(0.0, 0.1)
        lastPoseTime = time
        LobbyWardrobe.advance(elapsed)
        LobbyFraming.settleInset(elapsed, driven == null && !embedded, still || !scene.started)
        settlePointer(minecraft, scene, elapsed)
        settleFocus(minecraft, scene, elapsed)
        // At full focus the parallax sway is halved (focusBlend 1 gives 0.5).
        val damp = 1.0 - 0.5 * focusBlend.value

        var distance = LobbyMth.lerp(decline, staging.craneDistance, staging.distance) + focusReach.value
        var pitch = LobbyMth.lerp(decline, staging.cranePitch, staging.pitch) + sin(time * 0.23 + 2.0) * 0.4 * glide + parallaxY.value * 0.45 * damp
        var yaw = staging.yaw + LobbyMth.lerp(decline, staging.craneOrbit, 0.0) + sin(time * 0.17) * 1.4 * glide + parallaxX.value * 1.6 * damp
        var aim: C_94584382 = staging.aim.m_88217972(C_94584382(focusAimX.value, focusAimY.value, focusAimZ.value))

        // Framing the local avatar pulls the camera in on it.
        val leap = LobbyFraming.frame(time, elapsed, decline, 5.0)
        // Only applies while framing is under way (leap > 0) and a local avatar exists.
        scene.avatars.firstOrNull { it.lobbyLocal() }?.takeIf { leap > 0.0 }?.let { star ->
            pitch += (9.0 - scene.stage.pitch) * leap
            distance += (6.2 - distance) * leap
            aim = lerp(aim, LobbyFraming.aim(star.rest.pos, yaw, pitch, 34.0, viewAspect(minecraft)), leap)
        }

        // Whoever speaks in the party is handed to the idle animation, unless something drives the camera.
        val speaker = if (driven == null) {
            val ids = PartyScene.speaking()
            scene.avatars.firstOrNull { ids.contains(it.m_90846921()) }
        } else null
        scene.avatars.forEach { idle(it, speaker, time, elapsed) }

        val portrait = LobbyWardrobe.amount
        val local = scene.avatars.firstOrNull { it.lobbyLocal() }
        for (avatar in scene.avatars) {
            if (!avatar.lobbyLocal()) avatar.fade(LobbyWardrobe.castFade)
        }
        if (time >= 2.5) {
            // Walked back to front so that, if leave drops an avatar from the list, the indices
            // still to visit do not shift.
            for (index in scene.avatars.size - 1 downTo 0) {
                val avatar = scene.avatars[index]
                avatar.settleProjection(elapsed)
                if (avatar.vanished) leave(scene, avatar)
            }
        }

        // The wardrobe portrait takes the camera over by its amount.
        if (portrait > 0.0 && local != null) {
            val worn = (local as Any as PlayerCosmeticsAccess).`polyplus$cosmeticEquipment`().equipped().map { it.cosmetic }
            val pose = LobbyWardrobe.pose(scene.portrait, local.rest.pos, worn, 34f, elapsed, time)
            aim = lerp(aim, pose.aim, portrait)
            distance = LobbyMth.lerp(portrait, distance, pose.distance)
            pitch = LobbyMth.lerp(portrait, pitch, pose.pitch)
            // Wrapped so the yaw turns the short way: from 170 toward −170 it moves +20, not −340.
            yaw += LobbyMth.wrapDegrees(pose.yaw - yaw) * portrait
            LobbyWardrobe.poseAvatar(local, scene.portrait, time)
        }
        currentFov = 34f

        // The departure pushes the camera in and widens the FOV; a return eases the push back out.
        var bow = 0.0
        if (departNanos != 0L) {
            // Read before departProgress is updated below, so the sky lift engages on the frame
            // after the departure has reached 1.
            val white = departProgress >= 1f
            // The departure runs 0.75 s. The push below eases in quadratically.
            val leaving = ((LobbyUtil.nanos - departNanos) / 1e9 / 0.75).coerceIn(0.0, 1.0)
            departProgress = leaving.toFloat()
            if (white && joinHeld && skyNanos == 0L) engageSky(scene)
            val eased = if (still) 0.0 else leaving * leaving
            bow = eased
            if (leaving >= 1.0) {
                // The completion callback is handed over once and cleared, so it cannot be
                // delivered twice.
                departed = departDone
                departDone = null
            }
        } else if (returnNanos != 0L) {
            val back = ((LobbyUtil.nanos - returnNanos) / 1e9 / (if (skyReturn) 0.75 else 0.6)).coerceIn(0.0, 1.0)
            // Smoothstep 3b² − 2b³ eases the push out. At back = 0.5 the factor is 0.5, so half of
            // returnPush remains.
            bow = if (still) 0.0 else returnPush * (1.0 - back * back * (3.0 - 2.0 * back))
            if (skyReturn) departProgress = (1.0 - back).toFloat()
            if (back >= 1.0) { returnNanos = 0L; skyReturn = false; departProgress = 0f; clearFocus() }
        }
        lastPush = bow
        // At full push the FOV reaches 96 and the camera sits 0.9 from the aim.
        if (bow > 0.0) { distance = LobbyMth.lerp(bow, distance, 0.9); currentFov = (34f + 62f * bow).toFloat() }

        // A non-finite pose would poison every position computed from it: fall back to the stage's own.
        if (!finite(aim) || !distance.isFinite() || !yaw.isFinite() || !pitch.isFinite() || !currentFov.isFinite()) {
            LOBBY_LOGGER.warn("Lobby camera pose was not finite, resetting it")
            calmCamera(); aim = staging.aim; distance = staging.distance; yaw = staging.yaw; pitch = staging.pitch; currentFov = 34f
        }

        val yawRadians = Math.toRadians(yaw); val pitchRadians = Math.toRadians(pitch)
        // Yaw 0 and pitch 0 look along +z. A positive pitch tips the look downward.
        var look = C_94584382(-sin(yawRadians) * cos(pitchRadians), -sin(pitchRadians), cos(yawRadians) * cos(pitchRadians))

        if (staging.interior) distance = wallClamp(scene, aim, look, distance, elapsed)
        val position = aim.m_70240096(scale(look, distance))

        // Turn the view to make room for the inset, less so under the portrait or the push.
        val turn = LobbyFraming.insetYaw(currentFov, viewAspect(minecraft), (1.0 - portrait) * (1.0 - bow))
        if (turn != 0.0) {
            yaw += turn
            val sounding = Math.toRadians(yaw)
            look = C_94584382(-sin(sounding) * cos(pitchRadians), -sin(pitchRadians), cos(sounding) * cos(pitchRadians))
        }

        // The sky lift rises slowly from its base while circling and looking down.
        var held: C_94584382 = position
        if (skyNanos != 0L) {
            val drift = if (still) 0.0 else (LobbyUtil.nanos - skyNanos) / 1e9
            // Rises toward 1.5 without reaching it: about 0.95 after 20 s. The sideways offset is
            // half the rise, along skyYaw.
            val lift = 1.5 * (1.0 - exp(-drift / 20.0))
            val angle = Math.toRadians(skyYaw)
            // Circles at 1.2 degrees per second while bobbing around a 58 degree downward tilt.
            yaw = skyYaw + drift * 1.2
            pitch = -58.0 + 1.5 * sin(drift * 0.25)
            held = skyBase.m_88858529(-sin(angle) * lift * 0.5, lift, cos(angle) * lift * 0.5)
            currentFov = 34f

            val ang = Math.toRadians(yaw)
            val upright = Math.toRadians(pitch)
            look = C_94584382(-sin(ang) * cos(upright), -sin(upright), cos(ang) * cos(upright))
        }

        // During the sky lift the reported distance stays at the stage's own, not the lifted pose.
        currentDistance = (if (skyNanos != 0L) staging.distance else distance).toFloat()
        settleLens(held, look, staging)
        // Overrides whatever settleLens chose while the sky lift runs.
        if (skyNanos != 0L) lensRange = 96.0

        LobbyWaveState.view(look, currentFov)
        LobbyFraming.viewed(held, look, currentFov, viewAspect(minecraft))
        setPos(rig as Any as C_42232651, held.f_96140729, held.f_95060918 - rig.m_75246573(), held.f_88390642)
        setYRot(rig as Any as C_42232651, yaw.toFloat()); setXRot(rig as Any as C_42232651, pitch.toFloat()); setOldPosAndRot(rig as Any as C_42232651)
        return look
    }

    /** Starts the sky lift from the resting camera, raised as far as the ceiling allows. */
    private fun engageSky(scene: Live) {
        val staging = scene.stage; val minecraft = Minecraft.m_20213497()

        // At time 5 the crane has fully settled (decline = 1), so the lift starts from the final
        // resting pose.
        val base = restingView(minecraft, staging, 5.0).camera
        val height = base.m_88858529(0.0, 4.9, 0.0)
        // The room above the base, less 1.5 and a 0.4 margin. With 4.9 clear overhead this gives
        // 3.0; with 2.0 it gives 0.1. Below zero it is raised by nothing.
        val clear = LobbyStage.reach(scene.level as C_46108969, base, height) - 1.5 - 0.4

        skyBase = base.m_88858529(0.0, clear.coerceIn(0.0, 3.0), 0.0); skyYaw = staging.yaw; skyNanos = LobbyUtil.nanos
    }

    /** Keeps the camera in front of the walls behind it, easing back out when the room opens. */
    private fun wallClamp(scene: Live, aim: C_94584382, look: C_94584382, distance: Double, deltaTime: Double): Double {
        val level = scene.level as C_46108969

        // Probe a little past the pose and keep that margin clear of the wall.
        val probe = aim.m_70240096(scale(look, distance + 0.4))
        // Never below 1.5, even when a wall is nearer than that.
        val allowed = (LobbyStage.reach(level, aim, probe) - 0.4).coerceAtLeast(1.5)

        // Closing in snaps; opening up eases.
        wallReach = if (allowed < wallReach || !wallReach.isFinite()) allowed
        else wallReach + (allowed - wallReach) * (deltaTime * 2.0).coerceIn(0.0, 1.0)
        return min(distance, wallReach)
    }

    /** Eases the parallax toward the pointer and releases a focus the pointer has moved off. */
    private fun settlePointer(minecraft: Minecraft, scene: Live, deltaTime: Double) {
        // The parallax holds where it was once the departure has begun.
        if (departNanos != 0L) return
        val inside = pointerInside(minecraft)

        // Pointer position mapped from 0..1 to -1..1.
        val targetX = if (inside) soften(pointerX(minecraft) * 2.0 - 1.0) else 0.0
        val targetY = if (inside) soften(pointerY(minecraft) * 2.0 - 1.0) else 0.0
        if (still()) {
            parallaxX.snap(0.0); parallaxY.snap(0.0)
        } else if (scene.started) { val rate = if (inside) 6.0 else 2.5; parallaxX.step(targetX, rate, deltaTime); parallaxY.step(targetY, rate, deltaTime) }
        else { parallaxX.snap(targetX); parallaxY.snap(targetY) }

        // A releasing focus clears when the pointer leaves or moves from where the focus was
        // taken.
        if (releasing && (!inside || pointer(minecraft) != focusPointer)) clearFocus()
    }

}

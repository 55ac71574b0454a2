package org.melmevik.polyplus.client.lobby

import net.minecraft.client.Minecraft
import net.minecraft.unmapped.C_03140863
import net.minecraft.unmapped.C_34399650
import net.minecraft.unmapped.C_46108969
import net.minecraft.unmapped.C_94584382
import kotlin.math.absoluteValue
import kotlin.math.cos
import kotlin.math.sin

object LobbyScene {

    /** The name labels published each frame for the screen-space name rendering. Read off the
     *  publishing thread, so it is volatile and a published list is never changed. */
    @Volatile
    private var labels: List<Label> = emptyList()

    /** How visible the 2-D overlay is, in [0, 1]: faded in after [overlayDelay] and faded out
     *  as the departure begins. */
    @Volatile
    private var overlayAlpha: Float = 0f

    /** How far the departure has played, in [0, 1]. */
    @Volatile
    private var departProgress: Float = 0f

    /** The live scene, or null. */
    private var live: Live? = null

    /** Whether the scene is swapped into the world; frames are only published while it is. */
    @Volatile
    private var swappedIn: Boolean = false

    /** The avatar the focus settles on, or null. */
    private var selected: LobbyAvatar? = null

    /** How far the view has turned toward the focused avatar, in [0, 1], eased each frame so a
     *  selection, a swap between avatars, and a release all glide instead of flashing. */
    private val focusBlend = LobbyEase()

    /** The focus shot's aim and reach, held as offsets from the stage's resting shot. */
    private val focusAimX = LobbyEase()
    private val focusAimY = LobbyEase()
    private val focusAimZ = LobbyEase()
    private val focusReach = LobbyEase()

    /** Where the focus shot's subject is. Kept after a release until [calmCamera] clears it. */
    private var focusSubject: C_94584382? = null

    /** How far from the lens the focus sits, blended from the stage anchor's depth to the focus
     *  subject's by [focusBlend]. */
    private var lensRange = 0.0

    /** The springs carrying the focus shot: aim x, aim y, aim z, reach. */
    private val focusEases: Array<LobbyEase> =
        arrayOf(focusAimX, focusAimY, focusAimZ, focusReach)

    /** The springs that pace the camera. */
    private val cameraEases: Array<LobbyEase> = arrayOf(
        LobbyDirector.Companion.cycleX, LobbyDirector.Companion.cycleY, LobbyDirector.Companion.cycleZ,
        LobbyDirector.Companion.pivotX, LobbyDirector.Companion.pivotZ,
        LobbyDirector.Companion.zoom, LobbyDirector.Companion.focus,
    )

    /** When the departure began, in [LobbyUtil.nanos], or 0 while there is no departure. */
    private var departNanos: Long = 0L

    /** The field of view the scene is rendered at. */
    private var currentFov: Float = 70f

    /** The camera's distance from its subject; the terrain fog and [aimDistance] are measured
     *  from the camera out beyond it. */
    private var currentDistance: Float = 8f

    /** How far the camera can reach before a wall; reset to infinity by [calmCamera]. */
    private var wallReach: Double = Double.POSITIVE_INFINITY

    /** Seconds before the overlay starts to fade in. */
    private var overlayDelay: Double = 0.0

    /** Whether the opening should be skipped as soon as the scene starts. */
    private var skipPending: Boolean = false

    /** The drive steering the scene, or null for a live lobby. */
    @Volatile
    private var driven: Driven? = null

    /** Projects world points to the screen; begun afresh each frame. */
    private val projector: Projector = Projector()

    private class Sight(val clear: Boolean, val invite: String?)

    /**
     * Ease the focus shot toward the selected avatar, or back to the stage's resting shot when
     * none is selected.
     */
    private fun settleFocus(mc: Minecraft, scene: Live, elapsed: Double) {
        // The focus offsets snap to zero with no glide; focusBlend is left to ease.
        if (still()) {
            for (ease in focusEases) {
                ease.snap(0.0)
            }
            return
        }
        val stage = scene.stage
        val avatar = selected
        val leaving = departNanos != 0L
        // The target is null when the avatar's position or the computed shot has a NaN or infinite
        // part, and the offsets then ease back to zero as if nothing were selected.
        val target = avatar
            ?.takeIf { finite(it.position()) }
            ?.let { LobbyFraming.shot(restingView(mc, stage, 5.0), it.position(), it.bbHeight, leaving) }
            ?.takeIf { finite(it.aim) && finite(it.subject) && it.distance.absoluteValue <= Double.MAX_VALUE }
        // A departure eases fastest, then a selection, then the return home.
        val homing = if (leaving) 9.0 else if (avatar != null) 5.5 else 4.2
        // The blend still heads to 1 for a selected avatar whose shot was rejected, so the lens
        // keeps the last focusSubject rather than jumping home.
        focusBlend.step(if (avatar != null) 1.0 else 0.0, homing, elapsed)
        // Offsets are taken from the stage's aim, so zero always means the resting shot.
        focusAimX.step(if (target != null) target.aim.f_96140729 - stage.aim.f_96140729 else 0.0, homing, elapsed)
        focusAimY.step(if (target != null) target.aim.f_95060918 - stage.aim.f_95060918 else 0.0, homing, elapsed)
        focusAimZ.step(if (target != null) target.aim.f_88390642 - stage.aim.f_88390642 else 0.0, homing, elapsed)
        focusReach.step(if (target != null) target.distance - stage.distance else 0.0, homing, elapsed)
        // Left unchanged when there is no target, so a release racks the lens back from the old
        // subject instead of cutting.
        if (target != null) {
            focusSubject = target.subject
        }
    }

    /**
     * Rack the lens focus between the stage anchor and the focus subject.
     */
    private fun settleLens(camera: C_94584382, look: C_94584382, stage: LobbyStage) {
        val rest = viewDepth(camera, look, stage.anchor)
        val subject = focusSubject?.let { viewDepth(camera, look, it) } ?: rest
        // For example, a rest depth of 6, a subject depth of 10 and a blend of 0.25 give a range
        // of 7.
        lensRange = LobbyMth.lerp(focusBlend.value, rest, subject)
    }

    private fun viewDepth(camera: C_94584382, look: C_94584382, point: C_94584382): Double {
        val depth = point.m_70240096(camera).m_99608463(look)
        // A NaN or infinite depth fails this check and falls back to 0.5, as does anything nearer
        // than half a block, so the lens never racks to zero or behind the camera.
        return if (depth.absoluteValue <= Double.MAX_VALUE) depth.coerceAtLeast(0.5) else 0.5
    }

    /** Whether every component of [point] is finite. */
    private fun finite(point: C_94584382): Boolean =
        point.f_96140729.absoluteValue <= Double.MAX_VALUE
            && point.f_95060918.absoluteValue <= Double.MAX_VALUE
            && point.f_88390642.absoluteValue <= Double.MAX_VALUE

    /** Snap the camera springs to rest and forget the wall and the focus subject. */
    private fun calmCamera() {
        for (ease in cameraEases) {
            ease.snap(0.0)
        }
        // An infinite reach places no wall limit on the camera.
        wallReach = Double.POSITIVE_INFINITY
        focusSubject = null
    }

    /**
     * Prepare the shown scene for a frame: sample the client, advance the scene and any drive,
     * and pose the camera rig.
     */
    @JvmStatic
    fun onRenderHead() {
        val scene = shown() ?: return
        val mc = Minecraft.m_20213497()
        val stage = "render"
        try {
            sample(mc)
            begin(scene)
            advanceDriven(mc, scene)
            mc.f_19113424.setRenderBlockOutline(false)
            scene.frameTime = elapsed()
            // Time and look are kept on the scene because publishFrame runs later, from
            // onLevelDrawn, and must use this frame's values.
            scene.frameLook = poseRig(scene, scene.frameTime)
            // Cleared here and set again by publishFrame, so published marks only a frame that
            // reached the publish step.
            scene.published = false
            scene.extracted = true
        } catch (error: Throwable) {
            // Out-of-memory and other virtual machine errors are rethrown; a stack overflow, like
            // any other failure, only abandons the scene, tagged with this stage's name.
            if (error is VirtualMachineError && error !is StackOverflowError) throw error
            abandon(stage, error)
        }
    }

    /**
     * Publish the frame once the level has been drawn.
     */
    @JvmStatic
    fun onLevelDrawn(renderer: C_03140863, drawn: Boolean) {
        val scene = live ?: return
        // Publishing needs both a frame prepared in onRenderHead and the scene swapped into the
        // world.
        if (scene.extracted && swappedIn) {
            val stage = "publish"
            try {
                val minecraft = Minecraft.m_20213497()
                publishFrame(minecraft, renderer, scene, scene.frameTime, scene.frameLook, drawn)
            } catch (error: Throwable) {
                // As in onRenderHead, only virtual machine errors other than a stack overflow
                // escape; everything else abandons the scene under the "publish" stage.
                if (error is VirtualMachineError && error !is StackOverflowError) throw error
                abandon(stage, error)
            }
        }
    }

    /** Mark the scene drawn once its terrain has been drawn. */
    @JvmStatic
    fun onTerrainDrawn() {
        val scene = live ?: return
        if (scene.extracted && swappedIn) scene.drawn = true
    }

    /**
     * Where the terrain fog starts, beyond the camera's distance; closer in the Nether and at night.
     */
    @JvmStatic
    fun terrainFogStart(): Float {
        val scene = live ?: return 0f
        // For example, at night 0.5 the overworld offset is 26, so with a distance of 8 the fog
        // starts at 34.
        return currentDistance + (if (scene.mood.realm == LobbyRealm.NETHER) 6f else LobbyMth.lerp(scene.mood.night, 34f, 18f))
    }

    /**
     * Where the terrain fog ends, beyond the camera's distance; closer in the Nether and at night.
     */
    @JvmStatic
    fun terrainFogEnd(): Float {
        val scene = live ?: return 0f
        // For example, at night 0.5 the overworld offset is 73, so with a distance of 8 the fog
        // ends at 81.
        return currentDistance + (if (scene.mood.realm == LobbyRealm.NETHER) 52f else LobbyMth.lerp(scene.mood.night, 82f, 64f))
    }

    /**
     * The camera's current distance from its subject.
     */
    @JvmStatic
    fun aimDistance(): Float {
        return currentDistance
    }

    /** Project one avatar's feet, head and side to the screen and hand them to the antics and
     * the grab. */
    private fun sightAvatar(avatar: LobbyAvatar, right: C_94584382, eye: C_94584382, yaw: Float) {
        val position = avatar.position()
        val mid = avatar.bbHeight / 2.0
        projector.project(position.f_96140729, position.f_95060918, position.f_88390642)
        val footX = projector.x
        val footY = projector.y
        projector.project(position.f_96140729, position.f_95060918 + avatar.bbHeight, position.f_88390642)
        val headX = projector.x
        val headY = projector.y
        // A point beside the body at mid height.
        projector.project(
            position.f_96140729 + right.f_96140729 * 0.4,
            position.f_95060918 + mid,
            position.f_88390642 + right.f_88390642 * 0.4,
        )
        // Antics see only landed avatars the grab is not handling, while the grab sees every
        // avatar passed in.
        if (avatar.arrival == LobbyAvatar.Arrival.LANDED && !LobbyGrab.handling(avatar))
            LobbyAntics.sight(avatar, footX, footY, headX, headY, projector.x)
        LobbyGrab.sight(avatar, footX, footY, headX, headY, projector.x, eye, yaw)
    }

    /** Whether the renderer has finished building the scene's sections. */
    private fun sectionsSettled(mc: Minecraft): Boolean = LobbyCompat.sectionsDone(mc)

    /**
     * Pose the rig, upload the sky, and publish this frame's name labels and overlay alpha.
     *
     * @param drawn whether the level was drawn this frame.
     */
    private fun publishFrame(mc: Minecraft, renderer: C_03140863, scene: Live, time: Double, look: C_94584382, drawn: Boolean = true) {
        val yaw = Math.toRadians(scene.rig.lobbyYRot().toDouble())
        // A horizontal vector built from the rig's yaw; a yaw of 0 gives (-1, 0, 0).
        val right = C_94584382(-cos(yaw), 0.0, -sin(yaw))
        LobbyCompat.pose(scene.rig, look, right, currentFov)
        // With a wardrobe amount of 0 this is the lens range; at 1 it is the camera's distance;
        // halfway between a range of 7 and a distance of 8 it is 7.5.
        val focusDistance = LobbyMth.lerp(LobbyWardrobe.amount, lensRange, currentDistance.toDouble()).toFloat()
        val cross = right.m_19123419(look)
        LobbySky.upload(mc, currentFov, look, right, cross, time.toFloat(), focusDistance, scene.mood)
        val eye = scene.rig.position().m_88858529(0.0, scene.rig.m_75246573(), 0.0)
        scene.sightEye = eye
        // Clear last frame's antics and grab sightings before new ones are taken.
        LobbyAntics.lose()
        LobbyGrab.lose()
        projector.begin(renderer, currentFov)
        val nameplates = run {
            var built: ArrayList<Label>? = null
            for (avatar in scene.avatars) {
                // Only landed avatars, or ones the grab is sending home, and never a dismissed one.
                if ((avatar.arrival != LobbyAvatar.Arrival.LANDED && !LobbyGrab.homeward(avatar)) || avatar.dismissed) continue
                if (!ahead(eye, look, avatar)) continue
                // A driven scene keeps no sight cache, so it traces afresh.
                val sight = (if (driven != null) null else scene.sight[avatar])
                    ?: survey(scene, eye, avatar)
                if (!sight.clear) continue
                // The label sits just above the head.
                val position = avatar.position()
                projector.project(
                    position.f_96140729,
                    position.f_95060918 + (avatar.bbHeight + 0.42),
                    position.f_88390642,
                )
                // Read the label's position now, because sightAvatar below reuses the same
                // projector and overwrites x and y.
                val x = projector.x.toFloat()
                val y = projector.y.toFloat()
                // Antics and grab sightings are taken only for local avatars in a live lobby, and
                // only once the avatar has passed the visibility checks.
                if (avatar.lobbyLocal() && driven == null) sightAvatar(avatar, right, eye, scene.rig.lobbyYRot())
                val label = Label(avatar.lobbyDisplayName(), x, y, avatar.lobbyLocal(), sight.invite, avatar.whereabouts)
                // The list is only built once there is a label to add.
                (built ?: ArrayList<Label>(scene.avatars.size).also { built = it }).add(label)
            }
            // An empty frame yields the shared empty list, which compares equal to the last one,
            // so no new list is published.
            built ?: emptyList()
        }
        // Replace the published labels only when they changed.
        if (nameplates != labels) labels = nameplates
        // The overlay fades in over 0.7 s after the delay and out over the first quarter of the
        // departure; 0.35 s past the delay with a departure at 0.125 gives 0.5 × 0.5 = 0.25.
        overlayAlpha = (((time - overlayDelay) / 0.7).toFloat()).coerceIn(0f, 1f) *
            (1f - departProgress * 4f).coerceIn(0f, 1f)
        scene.extracted = true
        scene.published = true
        if (drawn) scene.drawn = true
        // Start the story once the sections have settled after 30 frames, or regardless after
        // a few frames and four seconds since the scene was built.
        scene.frames++
        if (!scene.started && ((scene.frames > 30 && sectionsSettled(mc)) || (scene.frames > 2 && LobbyUtil.nanos - scene.builtNanos > 4_000_000_000))) {
            scene.started = true
            scene.startNanos = LobbyUtil.nanos
            // Restart the level's clock as the story starts.
            LobbyCompat.setGameTime(scene.level, 0)
            // The skip runs only once the story has a start time.
            if (skipPending) jumpOpening(scene)
        }
    }

    /** Whether [avatar] is out in front of the camera, to spare the trace a centre behind it. */
    private fun ahead(eye: C_94584382, look: C_94584382, avatar: LobbyAvatar): Boolean {
        val position = avatar.position()
        val toX = position.f_96140729 - eye.f_96140729
        // Aims at 0.9 of the height, the same point survey traces first.
        val toY = position.f_95060918 + avatar.bbHeight * 0.9 - eye.f_95060918
        val toZ = position.f_88390642 - eye.f_88390642
        return toX * look.f_96140729 + toY * look.f_95060918 + toZ * look.f_88390642 > 0.0
    }

    /** Trace whether [avatar] can be seen from [eye], note whether it rests in a background
     * slot, and cache the result for a live lobby. */
    private fun survey(scene: Live, eye: C_94584382, avatar: LobbyAvatar): Sight {
        val position = avatar.position()
        val level: C_34399650 = scene.level
        // Near the head first, then the middle of the body.
        val clear = unblocked(level, eye, position.m_88858529(0.0, avatar.bbHeight * 0.9, 0.0))
            || unblocked(scene.level, eye, position.m_88858529(0.0, avatar.bbHeight * 0.5, 0.0))
        val id = avatar.m_90846921().toString()
        // Compared by identity, so only the exact background slot object counts; the invite is the
        // avatar's id as a string.
        val invite = if (scene.stage.background.any { it === avatar.rest }) id else null
        val sight = Sight(clear, invite)
        if (driven == null) scene.sight[avatar] = sight
        return sight
    }

    /** Whether the trace from [eye] reaches [point], to within half a block. */
    private fun unblocked(level: C_34399650, eye: C_94584382, point: C_94584382): Boolean =
        LobbyStage.reach(level as C_46108969, eye, point) >= eye.m_74339345(point) - 0.5

    /** Re-trace every landed avatar from the last published eye and drop the rest from the
     * sight cache. */
    private fun refreshSight(scene: Live) {
        // A driven scene keeps no sight cache.
        if (driven != null) return
        // Nothing is re-traced before a frame has published an eye.
        val eye = scene.sightEye ?: return
        for (avatar in scene.avatars) {
            // Avatars that are not landed, or are dismissed, lose their cached sight rather than
            // being traced.
            if (avatar.arrival != LobbyAvatar.Arrival.LANDED || avatar.dismissed) { scene.sight.remove(avatar); continue }
            survey(scene, eye, avatar)
        }
    }

}

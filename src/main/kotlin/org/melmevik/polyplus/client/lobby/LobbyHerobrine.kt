package org.melmevik.polyplus.client.lobby

import com.mojang.authlib.GameProfile
import com.mojang.blaze3d.vertex.PoseStack
import java.util.UUID
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.math.tan
import kotlin.random.Random
import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.player.LocalPlayer
import net.minecraft.client.player.RemotePlayer
import net.minecraft.client.resources.DefaultPlayerSkin
import net.minecraft.client.resources.sounds.SimpleSoundInstance
import net.minecraft.core.Direction
import net.minecraft.core.particles.ParticleTypes
import net.minecraft.resources.Identifier
import net.minecraft.sounds.SoundEvents
import net.minecraft.tags.BlockTags
import net.minecraft.world.entity.player.Player
import net.minecraft.world.entity.player.PlayerSkin
import net.minecraft.world.phys.Vec3
import org.joml.Quaternionf
import org.melmevik.polyplus.client.PolyPlusConfig
import org.melmevik.polyplus.client.utils.Easing
import org.melmevik.polyplus.client.utils.rotateBy

/**
 * Occasionally puts a Herobrine figure into the lobby scene, standing off to the side of the
 * view or peeking out from behind cover, and takes it away again once the player looks around
 * or interacts.
 */
object LobbyHerobrine {

    private const val CHANCE = 0.04
    private const val FORCE_PROPERTY = "polyplus.herobrine"

    /**
     * Fixed id given to the figure in appear; shows, lean and tilt recognise him by it.
     */
    private const val ENTITY_ID = 1_213_350_433
    private const val NAME = "Herobrine"
    private const val TEAM = "lobby"

    private const val NEAR = 26.0
    private const val FAR = 44.0
    private const val DISTANCE_STEP = 1.5
    private const val MIN_TURN = 6.0
    private const val MAX_TURN = 22.0
    private const val TURN_STEP = 2.0
    private const val ASPECT = 1.6
    private const val MIN_SCREEN_X = 0.30
    private const val MAX_SCREEN_X = 0.72
    private const val REVEAL_GRACE_TICKS = 600
    private const val MAX_SIGHT_MISSES = 6
    private const val SIGHT_RETRY_TICKS = 40

    private const val WIDE_NEAR = 12.0
    private const val WIDE_FAR = 60.0
    private const val WIDE_MIN_TURN = 2.0
    private const val WIDE_MAX_TURN = 34.0
    private const val WIDE_MIN_SCREEN_X = 0.12
    private const val WIDE_MAX_SCREEN_X = 0.86
    private const val MAX_SCREEN_Y = 0.75

    private const val SCAN_UP = 10
    private const val SCAN_DOWN = 24
    private const val EYE = 1.62
    private const val HEAD_TOP = 1.80
    private const val SIGHT_SLACK = 0.35
    private const val CLEAR_OF_CAST = 5.0

    private const val MIN_DELAY_TICKS = 160
    private const val MAX_DELAY_TICKS = 520

    private const val MIN_STAY_TICKS = 60
    private const val MAX_STAY_TICKS = 120
    private const val LINGER_TICKS = 200

    private const val DRIFT_DEGREES = 0.9

    private const val UUID_HIGH = 5216701566097189230L
    private const val UUID_TRIES = 0x100L

    private const val EYES_IN = 0.90
    private const val FLICKER_RATE = 31.0
    private const val FLICKER_DEPTH = 0.35

    private const val BODY_FROM = 0.70
    private const val BODY_IN = 1.30
    private const val BODY_OUT = 1.10
    private const val EYES_LINGER = 0.45
    private const val EYES_OUT = 0.60

    private const val SOLID = 0.995f

    private const val WISP_CHANCE = 0.55
    private const val WISP_MIN_RADIUS = 0.15
    private const val WISP_MAX_RADIUS = 0.45
    private const val WISP_LIFT = 0.25
    private const val WISP_RISE = 0.012
    private const val ASH_SHARE = 0.6

    private const val NANOS = 1_000_000_000.0

    private const val LEAN_DEGREES = 19.0
    private const val HEAD_TILT_DEGREES = 12.0

    private const val PEEK_EYES_IN = 1.3
    private const val PEEK_BODY_FROM = 0.45

    private const val TUCK_BODY_OUT = 0.75
    private const val TUCK_EYES_FROM = 0.25

    // Seconds for the lean to ease in, and to ease out again when tucking or leaving.
    private const val LEAN_IN = 2.2
    private const val TUCK_OUT = 1.0
    private const val TUCK_MIN = 0.05f

    // Where the eyes sit on its own face, measured sideways from the axis of the body.
    private const val EYE_SIDE = 0.17
    // How far toward the viewer the sample points sit in front of the spot.
    private const val FACE_DEPTH = 0.25
    // Shoulder height and sideways offset for the shoulder test.
    private const val SHOULDER = 1.25
    private const val SHOULDER_SIDE = 0.32
    // A ray to the figure must stop within this distance short of it to count as blocked by cover.
    private const val COVER_GAP = 4.5
    private const val COVER_BONUS = 10.0
    private const val PEEK_EXTRA_TICKS = 60
    private const val PEEK_SLACK = 0.1

    private const val FORCED_NEAR = 6.0
    private const val FORCED_FAR = 52.0
    private const val FORCED_MAX_TURN = 28.0
    private const val FORCED_MAX_SCREEN_X = 0.92
    private const val FORCED_MAX_SCREEN_Y = 0.90
    private const val FORCED_CLEAR = 2.5
    private const val FORCED_STEP = 1.0

    private const val CAVE_PITCH = 1f
    private const val CAVE_VOLUME = 0.6f

    private val LEAN_RADIANS = Math.toRadians(LEAN_DEGREES)
    private val HEAD_TILT_RADIANS = Math.toRadians(HEAD_TILT_DEGREES)

    /** Texture of his eyes. */
    val EYES: Identifier =
        Identifier.fromNamespaceAndPath("polyplus", "textures/entity/herobrine_eyes.png")

    /**
     * The wide (Steve) default skin, and the profile it belongs to. Found once and cached.
     */
    private val profile: Pair<GameProfile, PlayerSkin>? by lazy {
        (0L until UUID_TRIES)
            .asSequence()
            .map { UUID(UUID_HIGH, it) }
            .firstNotNullOfOrNull { uuid ->
                val skin = defaultSkin(uuid)
                // Tries the 256 low halves with a fixed high half; null when none gives the wide
                // Steve skin, and show then gives up.
                if (isSteve(skin)) GameProfile(uuid, NAME) to skin else null
            }
    }

    private enum class State { IDLE, WAITING, STANDING, TUCKING, LEAVING, GONE }

    private var state = State.IDLE
    private var spot: Spot? = null
    private var peekDir: Vec3? = null
    private var tuckAt = 0L
    private var tuckFrom = 0f
    private var tuckBody = 0f
    private var tuckEyes = 0f
    private var leftLean = 0f
    private var sightMisses = 0
    private var figure: Figure? = null
    private var calmTicks = 0
    private var dueTicks = 0
    private var stayTicks = 0
    private var stayLimit = 0
    private var shownLook: Vec3? = null
    private var shownLast = false
    private var heldOff = false
    private var forced = false
    private var castCache: List<Vec3> = emptyList()
    private var researched = false
    private var warned = false
    private var shownAt = 0L
    private var leftAt = 0L
    private var leftBody = 0f
    private var leftEyes = 0f

    private class Spot(val feet: Vec3, val covered: Boolean)
    private class Candidate(val spot: Spot, val score: Double)
    private class Search(val spot: Spot?, val candidates: Int, val covered: Int)

    /**
     * One pass of the spot search. The passes differ in distance, how far off the camera's
     * heading a spot may sit and how much of the screen it may take. A pass without [peeks]
     * never takes covered spots.
     */
    private class Reach(
        val near: Double,
        val far: Double,
        val minTurn: Double,
        val maxTurn: Double,
        val minScreenX: Double,
        val maxScreenX: Double,
        val maxScreenY: Double = MAX_SCREEN_Y,
        val clear: Double = CLEAR_OF_CAST,
        val step: Double = DISTANCE_STEP,
        val peeks: Boolean = true,
    )

    private val reaches = listOf(
        Reach(NEAR, FAR, MIN_TURN, MAX_TURN, MIN_SCREEN_X, MAX_SCREEN_X),
        // Nearer, farther and wider, tried after the first.
        Reach(WIDE_NEAR, WIDE_FAR, WIDE_MIN_TURN, WIDE_MAX_TURN, WIDE_MIN_SCREEN_X, WIDE_MAX_SCREEN_X),
    )
    private val lastResort =
        Reach(FORCED_NEAR, FORCED_FAR, 0.0, FORCED_MAX_TURN, 0.0, FORCED_MAX_SCREEN_X, FORCED_MAX_SCREEN_Y, FORCED_CLEAR, FORCED_STEP, peeks = false)

    private fun defaultSkin(uuid: UUID): PlayerSkin = DefaultPlayerSkin.get(uuid)

    private fun isSteve(skin: PlayerSkin): Boolean =
        skin.body().texturePath().path.contains("wide/steve")

    /** The body texture of a skin. */
    private fun textureOf(skin: PlayerSkin): Identifier = skin.body().texturePath()

    /** Whether this entity id is his figure while it is on show. */
    fun shows(entityId: Int): Boolean =
        (state == State.STANDING || state == State.TUCKING || state == State.LEAVING) &&
            figure != null && entityId == ENTITY_ID

    fun skinTexture(): Identifier? = profile?.second?.let(::textureOf)

    /** Leans the figure out from behind its cover. */
    @JvmStatic
    fun lean(entityId: Int, poseStack: PoseStack) {
        val (dir, angle) = leaning(entityId) ?: return
        // The axis is horizontal and perpendicular to dir, so the body tips along dir instead of
        // twisting.
        poseStack.rotateBy(Quaternionf().rotationAxis(angle, dir.z.toFloat(), 0f, (-dir.x).toFloat()))
    }

    /** Sideways head tilt while leaning out from cover, in radians. */
    @JvmStatic
    fun tilt(entityId: Int): Float {
        val dir = leaning(entityId)?.first ?: return 0f
        val body = figure ?: return 0f
        val yaw = Math.toRadians(body.yBodyRot.toDouble())
        // (cos yaw, sin yaw) is the body's sideways axis for Minecraft yaw; the sign picks the
        // tilt side, and it is zero when dir lies along the facing.
        val side = Math.signum(dir.x * cos(yaw) + dir.z * sin(yaw))
        return (side * leanWeight().toDouble() * HEAD_TILT_RADIANS).toFloat()
    }

    /**
     * How far he has leaned out from behind a cover, as the axis to lean about and an angle
     * already faded with the rest of him. Both the lean and the head tilt read it from here.
     */
    private fun leaning(entityId: Int): Pair<Vec3, Float>? {
        if (!shows(entityId)) return null
        val dir = peekDir ?: return null
        val angle = (leanWeight() * LEAN_RADIANS).toFloat()
        // A zero angle returns null so callers skip the rotation.
        return if (angle > 0f) dir to angle else null
    }

    private fun leanWeight(): Float {
        if (peekDir == null) return 0f
        return when (state) {
            State.STANDING -> ease(since(shownAt) / LEAN_IN)
            // Starts from the lean captured at depart, so the tuck does not jump.
            State.TUCKING -> tuckFrom * (1f - ease(since(tuckAt) / TUCK_OUT))
            State.LEAVING -> leftLean * (1f - ease(since(leftAt) / TUCK_OUT))
            else -> 0f
        }
    }

    /**
     * A peeking figure starts showing sooner, and its body is fully shown when the lean is.
     */
    private fun bodyFrom() = if (peekDir != null) PEEK_BODY_FROM else BODY_FROM

    /**
     * While peeking, the body fades in from 0.45 s over 2.2 - 0.45 = 1.75 s, reaching full at 2.2
     * s, the same moment the lean reaches full.
     */
    private fun bodyIn() = if (peekDir != null) LEAN_IN - PEEK_BODY_FROM else BODY_IN

    private fun eyesIn() = if (peekDir != null) PEEK_EYES_IN else EYES_IN

    /** Opacity of the body, zero while it should not be seen. */
    fun bodyAlpha(): Float = when (state) {
        State.STANDING -> ease((since(shownAt) - bodyFrom()) / bodyIn())
        State.TUCKING -> tuckBody * (1f - ease(since(tuckAt) / TUCK_BODY_OUT))
        State.LEAVING -> leftBody * (1f - ease(since(leftAt) / BODY_OUT))
        else -> 0f
    }

    /** Zero while the eyes should not be burning. */
    fun eyesAlpha(): Float = when (state) {
        State.STANDING -> {
            val t = since(shownAt)
            val fadeIn = eyesIn()
            // The flicker dims the eyes by up to 35 % and its depth shrinks to nothing by the end
            // of the fade-in; at 0.45 s of a 0.9 s fade-in it dims by at most 17.5 %.
            val flicker = if (t < fadeIn) 1.0 - FLICKER_DEPTH * abs(sin(t * FLICKER_RATE)) * (1.0 - t / fadeIn) else 1.0
            ease(t / fadeIn) * flicker.toFloat()
        }
        // The eyes hold for 0.25 s and then fade over the remaining 0.75 s, so they are gone at
        // 1.0 s, when tuck vanishes him.
        State.TUCKING -> tuckEyes * (1f - ease((since(tuckAt) - TUCK_EYES_FROM) / (TUCK_OUT - TUCK_EYES_FROM)))
        // The body fades over 1.1 s, the eyes hold 0.45 s longer and then fade over 0.6 s, ending
        // at 2.15 s, the total used in leave.
        State.LEAVING -> leftEyes * (1f - ease((since(leftAt) - BODY_OUT - EYES_LINGER) / EYES_OUT))
        else -> 0f
    }

    /**
     * Seconds from a nanoTime stamp, so fades follow real time per frame rather than ticks.
     */
    private fun since(start: Long) = (System.nanoTime() - start) / NANOS

    private fun ease(progress: Double) = Easing.smoothstep(progress).toFloat()

    fun onSceneShown(level: ClientLevel, stage: LobbyStage) {
        try {
            show(level, stage)
        } catch (err: Throwable) {
            failed("prepare", err)
        }
    }

    private fun show(level: ClientLevel, stage: LobbyStage) {
        reset()
        // Forcing comes from the JVM system property being "true".
        forced = java.lang.Boolean.getBoolean(FORCE_PROPERTY)
        if (stage.interior) {
            note("gave up: interior scene")
            return
        }
        // shownLast is set only in appear, so he never appears in two scenes in a row.
        val repeat = shownLast
        shownLast = false
        if (onboardingNear()) {
            heldOff = true
        }
        // A 4 % chance per scene unless forced.
        if (!forced && (heldOff || repeat || Random.nextDouble() >= CHANCE)) {
            return
        }
        if (profile == null) {
            note("gave up: no default Steve skin found")
            return
        }
        val cast = castOf(stage)
        val search = search(level, stage.camera(), stage.yaw.toDouble(), stage.pitch.toDouble(), cast)
        val chosen = search.spot
        if (chosen == null) {
            note("no spot found (${search.candidates} candidates, ${search.covered} covered)")
            return
        }
        spot = chosen
        castCache = cast
        // A forced appearance waits only the shortest delay.
        dueTicks = if (forced) MIN_DELAY_TICKS else Random.nextInt(MIN_DELAY_TICKS, MAX_DELAY_TICKS)
        // 60 to 119 ticks, before any peek bonus.
        stayLimit = Random.nextInt(MIN_STAY_TICKS, MAX_STAY_TICKS)
        state = State.WAITING
        note("waiting for calm, ${describe(chosen)} picked from ${search.candidates} candidates (${search.covered} covered)")
    }

    fun tick(level: ClientLevel, rig: LocalPlayer, calm: Boolean) {
        try {
            if (onboardingNear()) heldOff = true
            when (state) {
                State.WAITING -> wait(level, rig, calm)
                State.STANDING -> stand(level, rig, calm)
                State.TUCKING -> tuck(level, rig, calm)
                State.LEAVING -> leave(level, rig)
                else -> Unit
            }
        } catch (err: Throwable) {
            failed("tick", err)
            vanish(level)
        }
    }

    fun stop() = reset()

    /** Onboarding holds him off, unless forced. */
    private fun held() = heldOff && !forced

    /** Chatter for a forced run only. Normal runs stay quiet. */
    private fun note(message: String) {
        if (forced) LOBBY_LOGGER.info("Herobrine: {}", message)
    }

    /** Logged only once. */
    private fun failed(step: String, err: Throwable) {
        // Every failure stops him; only the first is logged.
        state = State.GONE
        if (warned) return
        warned = true
        LOBBY_LOGGER.warn("Herobrine could not {}", step, err)
    }

    private fun describe(spot: Spot) =
        "${if (spot.covered) "covered" else "open"} spot at ${format(spot.feet)}"

    private fun format(point: Vec3) = "%.1f, %.1f, %.1f".format(point.x, point.y, point.z)

    private fun giveUp(reason: String) {
        state = State.GONE
        note("gave up: $reason")
    }

    private fun wait(level: ClientLevel, rig: LocalPlayer, calm: Boolean) {
        if (held()) return giveUp("onboarding is showing")
        if (!calm) {
            // Any interaction restarts the wait.
            calmTicks = 0
            return
        }
        calmTicks++
        if (calmTicks < dueTicks) return
        val chosen = spot ?: return giveUp("no spot")

        val feet = chosen.feet
        // Wait for the scene to reveal the spot, but not forever.
        if (LobbyScene.unrevealed(floor(feet.x).toInt(), floor(feet.z).toInt())) {
            if (calmTicks > dueTicks + REVEAL_GRACE_TICKS) {
                giveUp("spot at ${format(feet)} was never revealed")
            }
            return
        }
        val eye = eyeOf(rig)
        // A covered spot peeks only if it is still shielded from the player's actual eye;
        // otherwise it must pass the open sight test.
        val peek = if (chosen.covered && shielded(level, eye, feet)) peekSide(level, eye, feet) else null
        if (peek == null && !visible(level, eye, feet)) {
            sightMisses++
            // Retry a few times before giving up; a forced run may search once more from here.
            if (sightMisses < MAX_SIGHT_MISSES) {
                // Moves the count back so the next try comes after 40 more calm ticks.
                calmTicks = dueTicks - SIGHT_RETRY_TICKS
                return
            }
            if (forced && !researched) {
                researched = true
                // Searches again from the player's current eye and rotation rather than the stage
                // camera, at most once per scene.
                val search = search(level, eye, rig.yRot.toDouble(), rig.xRot.toDouble(), castCache)
                search.spot?.let { next ->
                    spot = next
                    sightMisses = 0
                    calmTicks = dueTicks - SIGHT_RETRY_TICKS
                    // `feet` still holds the lost spot here.
                    note("spot at ${format(feet)} lost sight, retrying with ${describe(next)}")
                    return
                }
            }
            return giveUp("spot at ${format(feet)} out of sight after $sightMisses tries")
        }

        appear(level, feet, eye, lookOf(rig), peek)
        note("appeared at ${format(feet)}${if (peek != null) ", peeking" else ""}")
    }

    private fun stand(level: ClientLevel, rig: LocalPlayer, calm: Boolean) {
        val body = figure ?: return vanish(level)
        val look = lookOf(rig)
        // Whether the view has turned since he appeared.
        val moved = shownLook?.let { it.dot(look) < cos(Math.toRadians(DRIFT_DEGREES)) } != false
        stayTicks++
        if (!calm || held() || (stayTicks >= stayLimit && moved) || stayTicks >= stayLimit + LINGER_TICKS) {
            // Tucks back only on a calm exit; an interaction makes him fade where he stands.
            depart(calm && !held())
            return
        }
        face(body, eyeOf(rig))
        // Wisps while the body fades in.
        if (since(shownAt) in bodyFrom()..(bodyFrom() + bodyIn())) wisp(body.position())
    }

    /** Tucks back behind the cover when allowed and still leaning out, otherwise fades. */
    private fun depart(tuck: Boolean) {
        val lean = leanWeight()
        // A lean under 0.05 is too small to tuck, so he fades instead.
        if (tuck && lean > TUCK_MIN) {
            tuckFrom = lean
            tuckBody = bodyAlpha()
            tuckEyes = eyesAlpha()
            tuckAt = System.nanoTime()
            state = State.TUCKING
            return
        }
        fade()
    }

    private fun tuck(level: ClientLevel, rig: LocalPlayer, calm: Boolean) {
        val body = figure ?: return vanish(level)
        val t = since(tuckAt)
        if (t >= TUCK_OUT) return vanish(level)
        // An interaction during a tuck switches to a fade from the current values.
        if (!calm || held()) {
            fade()
            return
        }
        face(body, eyeOf(rig))
        if (t <= TUCK_BODY_OUT && tuckBody > 0f) wisp(body.position())
    }

    private fun fade() {
        // Captures the current lean and opacities so the fade continues from them instead of
        // jumping to full.
        leftLean = leanWeight()
        leftBody = bodyAlpha()
        leftEyes = eyesAlpha()
        leftAt = System.nanoTime()
        state = State.LEAVING
    }

    private fun leave(level: ClientLevel, rig: LocalPlayer) {
        val body = figure ?: return vanish(level)
        val t = since(leftAt)
        val total = BODY_OUT + EYES_LINGER + EYES_OUT
        if (t >= total) return vanish(level)
        face(body, eyeOf(rig))
        if (t <= BODY_OUT && leftBody > 0f) wisp(body.position())
    }

    private fun wisp(feet: Vec3) {
        // 55 % chance each call, and none when the scene disallows particles.
        if (Random.nextDouble() >= WISP_CHANCE || !LobbyScene.particlesAllowed()) return
        val angle = Random.nextDouble(2 * PI)
        val radius = Random.nextDouble(WISP_MIN_RADIUS, WISP_MAX_RADIUS)
        val x = feet.x + cos(angle) * radius
        val y = feet.y + Random.nextDouble(WISP_LIFT)
        val z = feet.z + sin(angle) * radius
        // Mostly ash, drifting slowly upward.
        val ash = Random.nextDouble() < ASH_SHARE
        runCatching {
            Minecraft.getInstance().particleEngine.createParticle(
                if (ash) ParticleTypes.ASH else ParticleTypes.SMOKE,
                x, y, z, 0.0, WISP_RISE, 0.0,
            )
        }
    }

    private fun appear(level: ClientLevel, feet: Vec3, eye: Vec3, look: Vec3, peek: Vec3?) {
        val (profileInfo, skin) = profile ?: return
        val body = Figure(level, profileInfo, skin)
        body.id = ENTITY_ID
        body.isSilent = true
        LobbyCompat.snapEntity(body, feet, 0f)
        face(body, eye)
        level.addEntity(body)
        val team = level.scoreboard.getPlayerTeam(TEAM)
        if (team != null) level.scoreboard.addPlayerToTeam(body.scoreboardName, team)
        figure = body
        shownLook = look
        // A peeking figure stays a little longer.
        peekDir = peek
        // A peeking figure stays 60 ticks longer.
        if (peek != null) stayLimit += PEEK_EXTRA_TICKS
        stayTicks = 0
        shownAt = System.nanoTime()
        state = State.STANDING
        shownLast = true
        rumble()
    }

    /** Cave ambience, played once when he appears. */
    private fun rumble() {
        runCatching {
            Minecraft.getInstance().soundManager.play(
                SimpleSoundInstance.forUI(SoundEvents.AMBIENT_CAVE.value(), CAVE_PITCH, CAVE_VOLUME),
            )
        }
    }

    private fun vanish(level: ClientLevel) {
        // Removal errors are ignored; the figure is dropped and the state set to GONE regardless.
        figure?.let {
            runCatching {
                LobbyCompat.removeEntity(level, it)
                level.scoreboard.removePlayerFromTeam(it.scoreboardName)
            }
        }
        figure = null
        state = State.GONE
    }

    /**
     * shownLast, heldOff, forced and warned are not cleared here, so the no-repeat rule and the
     * single warning carry across scenes.
     */
    private fun reset() {
        state = State.IDLE
        spot = null
        peekDir = null
        sightMisses = 0
        researched = false
        figure = null
        calmTicks = 0
        stayTicks = 0
        shownLook = null
    }

    /** Onboarding on screen now, or not completed yet. */
    private fun onboardingNear() = LobbyFraming.onboarding || !PolyPlusConfig.onboardingCompleted

    private fun face(body: Figure, eye: Vec3) {
        val head = body.position().add(0.0, EYE, 0.0)
        // Chooses the yaw whose forward (-sin, cos) points at the eye; the pitch is negative when
        // the eye is above, since Minecraft pitch is positive looking down.
        val yaw = Math.toDegrees(atan2(-(eye.x - head.x), eye.z - head.z)).toFloat()
        val pitch = (-Math.toDegrees(atan2(eye.y - head.y, hypot(eye.x - head.x, eye.z - head.z)))).toFloat()
        // Previous values are set too, so interpolation between frames does not swing from an old
        // angle.
        body.yRot = yaw
        body.yRotO = yaw
        body.xRot = pitch
        body.xRotO = pitch
        body.yHeadRot = yaw
        body.yHeadRotO = yaw
        body.yBodyRot = yaw
        body.yBodyRotO = yaw
    }

    private fun eyeOf(rig: LocalPlayer) = rig.position().add(0.0, rig.eyeHeight.toDouble(), 0.0)

    private fun lookOf(rig: LocalPlayer) = lookOf(rig.yRot.toDouble(), rig.xRot.toDouble())

    /** Look vector for a yaw and pitch in degrees, as Minecraft measures them. */
    private fun lookOf(yaw: Double, pitch: Double): Vec3 {
        val yawRad = Math.toRadians(yaw)
        val pitchRad = Math.toRadians(pitch)
        // Yaw 0, pitch 0 gives +Z; pitch 90 gives straight down.
        return Vec3(
            -sin(yawRad) * cos(pitchRad),
            -sin(pitchRad),
            cos(yawRad) * cos(pitchRad),
        )
    }

    /** Whether the figure's head can be seen from the eye. */
    private fun visible(level: ClientLevel, eye: Vec3, feet: Vec3): Boolean {
        val head = feet.add(0.0, EYE, 0.0)
        // Visible when the ray gets within 0.35 of the head.
        return LobbyStage.reach(level, eye, head) >= eye.distanceTo(head) - SIGHT_SLACK
    }

    private fun castOf(stage: LobbyStage): List<Vec3> =
        stage.slots.map { it.pos } + stage.background.map { it.pos }

    /**
     * Takes the best covered spot of the first pass that has one, otherwise the best spot of the
     * first pass that has any. A forced run that still has none tries a last-resort pass.
     */
    private fun search(level: ClientLevel, camera: Vec3, yaw: Double, pitch: Double, cast: List<Vec3>): Search {
        val passes = reaches.map { scan(level, camera, yaw, pitch, cast, it) }
        // A covered spot from any pass wins over an open spot from the first pass, and a pass is
        // only used for open spots when no pass has a covered one.
        var found = passes.firstNotNullOfOrNull { pass -> pass.filter { it.spot.covered }.maxByOrNull { it.score }?.spot }
        if (found == null) found = passes.firstNotNullOfOrNull { pass -> pass.maxByOrNull { it.score }?.spot }
        val total = passes.sumOf { it.size }
        val covered = passes.sumOf { pass -> pass.count { it.spot.covered } }
        // Unforced runs never try the last-resort pass.
        if (found != null || !forced) return Search(found, total, covered)

        val rest = scan(level, camera, yaw, pitch, cast, lastResort)
        val fallback = rest.maxByOrNull { it.score }?.spot
        if (fallback != null) note("only the last-resort search found a spot")
        // The covered count is unchanged because the last-resort pass does not peek.
        return Search(fallback, total + rest.size, covered)
    }

    /** Runs one pass, treating a failure as no candidates. */
    private fun scan(
        level: ClientLevel,
        camera: Vec3,
        yaw: Double,
        pitch: Double,
        cast: List<Vec3>,
        reach: Reach,
    ): List<Candidate> = try {
        candidates(level, camera, yaw, pitch, cast, reach)
    } catch (err: Throwable) {
        failed("search for a spot", err)
        emptyList()
    }

    private fun candidates(
        level: ClientLevel,
        camera: Vec3,
        yaw: Double,
        pitch: Double,
        cast: List<Vec3>,
        reach: Reach,
    ): List<Candidate> {
        val look = lookOf(yaw, pitch)
        val right = look.cross(Vec3(0.0, 1.0, 0.0)).normalize()
        val up = right.cross(look)
        // Treated as half the vertical field of view; ASPECT widens it horizontally so 1.0 on
        // either screen axis is the edge.
        val tanHalf = tan(Math.toRadians(17.0))

        // Both the feet and the top of the head must fall inside the pass's part of the screen.
        fun framed(feet: Vec3): Boolean {
            for (point in listOf(feet, feet.add(0.0, HEAD_TOP, 0.0))) {
                val offset = point.subtract(camera)
                val depth = offset.dot(look)
                // Points within a block of the camera or behind it are rejected, which also keeps
                // the division below away from zero.
                if (depth <= 1.0) return false
                // Absolute values make both halves of the screen count alike, so MIN_SCREEN_X
                // keeps him out of a central band on either side.
                val screenX = abs(offset.dot(right) / (depth * tanHalf * ASPECT))
                val screenY = abs(offset.dot(up) / (depth * tanHalf))
                if (screenX > reach.maxScreenX || screenX < reach.minScreenX || screenY > reach.maxScreenY) return false
            }
            return true
        }

        val found = mutableListOf<Candidate>()
        for (side in listOf(-1.0, 1.0)) {
            var turn = reach.minTurn
            while (turn <= reach.maxTurn) {
                val heading = Math.toRadians(yaw + side * turn)
                var distance = reach.near
                while (distance <= reach.far) {
                    // Minecraft's forward at yaw 0 is +Z.
                    val x = camera.x - sin(heading) * distance
                    val z = camera.z + cos(heading) * distance
                    // The distance is advanced before any `continue` below, so a rejected column
                    // still moves the loop on instead of retrying the same distance forever.
                    distance += reach.step
                    val feet = ground(level, x, z, camera.y) ?: continue
                    // Must stay clear of every cast member and fit the pass's screen region.
                    if (cast.any { it.distanceTo(feet) < reach.clear } || !framed(feet)) continue
                    // Covered spots he can lean out from score above any open spot.
                    if (reach.peeks && shielded(level, camera, feet) && peekSide(level, camera, feet) != null) {
                        // COVER_BONUS of 10 puts every covered spot above any open one, since an
                        // open score is at most 1.5 from cover plus a random part below 1.
                        val score = COVER_BONUS + cover(level, camera, feet) + shoulders(level, camera, feet) + Random.nextDouble()
                        found.add(Candidate(Spot(feet, true), score))
                        continue
                    }
                    if (!visible(level, camera, feet)) continue
                    found.add(Candidate(Spot(feet, false), cover(level, camera, feet) + Random.nextDouble()))
                }
                turn += TURN_STEP
            }
        }
        return found
    }

    /**
     * Horizontal forward and sideways axes from the eye to the spot, or null when they are less
     * than a block apart.
     */
    private fun axes(from: Vec3, feet: Vec3): Pair<Vec3, Vec3>? {
        val dx = feet.x - from.x
        val dz = feet.z - from.z
        val length = hypot(dx, dz)
        if (length < 1.0) return null
        // The sideways axis is forward turned 90° in the horizontal plane.
        return Vec3(dx / length, 0.0, dz / length) to Vec3(-dz / length, 0.0, dx / length)
    }

    /** A point on the figure, in front of the spot rather than in it. */
    private fun offset(feet: Vec3, toward: Vec3, side: Vec3, across: Double, lift: Double) = Vec3(
        feet.x + side.x * across - toward.x * FACE_DEPTH,
        feet.y + lift,
        feet.z + side.z * across - toward.z * FACE_DEPTH,
    )

    /** Whether something stops the ray clearly before the point. */
    private fun hidden(level: ClientLevel, from: Vec3, point: Vec3): Boolean =
        LobbyStage.reach(level, from, point) < from.distanceTo(point) - SIGHT_SLACK

    /**
     * Uses a tighter slack than hidden, so a leaned-out eye must be almost fully in view.
     */
    private fun exposed(level: ClientLevel, from: Vec3, point: Vec3): Boolean =
        LobbyStage.reach(level, from, point) >= from.distanceTo(point) - PEEK_SLACK

    /**
     * Whether the rays to the middle of his face and to both eyes are all stopped by cover
     * shortly in front of him.
     */
    private fun shielded(level: ClientLevel, from: Vec3, feet: Vec3): Boolean {
        val (toward, side) = axes(from, feet) ?: return false
        for (across in listOf(0.0, EYE_SIDE, -EYE_SIDE)) {
            val point = offset(feet, toward, side, across, EYE)
            val clampedAt = from.distanceTo(point)
            val reach = LobbyStage.reach(level, from, point)
            // Counts as covered only when the ray stops between 0.35 and 4.5 blocks short of the
            // face point, so a blocker close to the viewer, or no blocker at all, fails the test.
            if (reach >= clampedAt - SIGHT_SLACK || reach <= clampedAt - COVER_GAP) return false
        }
        return true
    }

    /** How many of his shoulders are hidden from view. */
    private fun shoulders(level: ClientLevel, from: Vec3, feet: Vec3): Double {
        val (toward, side) = axes(from, feet) ?: return 0.0
        return listOf(SHOULDER_SIDE, -SHOULDER_SIDE).count { hidden(level, from, offset(feet, toward, side, it, SHOULDER)) }.toDouble()
    }

    /**
     * Which way to lean: a side, picked at random when both work, where both eyes are in the open
     * once leaned out, or null when neither is.
     */
    private fun peekSide(level: ClientLevel, from: Vec3, feet: Vec3): Vec3? {
        val (toward, side) = axes(from, feet) ?: return null
        // Tipped by 19°, the eye height of 1.62 moves about 0.53 sideways and drops to about 1.53,
        // so the two eyes land near 0.36 and 0.70 to the side.
        val lean = EYE * sin(LEAN_RADIANS)
        val lift = EYE * cos(LEAN_RADIANS)
        // Shuffled so one side is chosen at random when both work.
        for (dir in listOf(side, Vec3(-side.x, 0.0, -side.z)).shuffled()) {
            if (listOf(lean - EYE_SIDE, lean + EYE_SIDE).all { exposed(level, from, offset(feet, toward, dir, it, lift)) }) return dir
        }
        return null
    }

    /** How many of two low points on the figure are hidden; both hidden counts as 1.5. */
    private fun cover(level: ClientLevel, camera: Vec3, feet: Vec3): Double {
        var blocked = 0
        for (height in listOf(0.3, 0.9)) {
            val point = feet.add(0.0, height, 0.0)
            if (LobbyStage.reach(level, camera, point) < camera.distanceTo(point) - SIGHT_SLACK) blocked++
        }
        // Both hidden scores 1.5 rather than 2.
        return if (blocked == 2) 1.5 else blocked.toDouble()
    }

    /**
     * The highest place to stand in the column at x, z, scanning down from above the camera, or
     * null when there is none or it stands on leaves, a fence or a wall.
     */
    private fun ground(level: ClientLevel, x: Double, z: Double, cameraY: Double): Vec3? {
        val top = LobbyCompat.blockAt(x, cameraY + SCAN_UP, z)
        // Scans 35 rows, from 10 above the camera down to 24 below.
        for (drop in 0 until SCAN_DOWN + SCAN_UP + 1) {
            val pos = top.below(drop)
            if (!LobbyStage.canStand(level, pos)) continue
            val below = pos.below()
            val ground = level.getBlockState(below)
            // The first standable block over leaves, a fence or a wall rejects the whole column
            // rather than looking lower.
            if (ground.`is`(BlockTags.LEAVES) || ground.`is`(BlockTags.FENCES) || ground.`is`(BlockTags.WALLS)) return null
            // Stands on the top of the collision shape, so partial blocks are stood on at their
            // real height.
            val floor = below.y + ground.getCollisionShape(level, below).max(Direction.Axis.Y)
            return Vec3(pos.x + 0.5, floor, pos.z + 0.5)
        }
        return null
    }

    /**
     * A client-side player entity wearing the given skin, invisible until the body has faded in.
     */
    private class Figure(level: ClientLevel, profile: GameProfile, private val skin: PlayerSkin) :
        RemotePlayer(level, profile) {
        override fun getSkin(): PlayerSkin = skin

        /**
         * Counts as invisible until the body opacity reaches 0.995, so through the whole fade-in
         * and fade-out.
         */
        override fun isInvisible() = bodyAlpha() < SOLID

        /**
         * Every viewer gets the same answer.
         */
        override fun isInvisibleTo(player: Player) = isInvisible()
    }
}

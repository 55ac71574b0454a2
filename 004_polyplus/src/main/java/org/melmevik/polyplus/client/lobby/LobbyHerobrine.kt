package org.melmevik.polyplus.client.lobby

import com.mojang.authlib.GameProfile
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.math.tan
import kotlin.random.Random
import net.minecraft.client.Minecraft
import net.minecraft.unmapped.C_24605386 as DefaultSkins
import net.minecraft.unmapped.C_22168528 as Texture
import net.minecraft.unmapped.C_28786548.C_08529626 as Axis
import net.minecraft.unmapped.C_34399650 as Level
import net.minecraft.unmapped.C_37925375 as Pose
import net.minecraft.unmapped.C_40996800 as Player
import net.minecraft.unmapped.C_53395757 as ParticleKinds
import net.minecraft.unmapped.C_54810664 as PlayerBase
import net.minecraft.unmapped.C_57778754 as Rig
import net.minecraft.unmapped.C_64041439 as ClientLevel
import net.minecraft.unmapped.C_94584382 as Vec3
import org.melmevik.oneconfig.internal.legacy.PlayerSkin
import org.melmevik.oneconfig.internal.legacy.SimpleSoundInstance
import org.melmevik.polyplus.client.PolyPlusConfig
import org.melmevik.polyplus.client.utils.Easing
import java.util.UUID
import kotlin.jvm.JvmStatic

/**
 * A rare stranger in the lobby scene: a default-skinned figure that appears at a
 * spot half hidden from the camera once the menu has been calm for a while,
 * looks at the player, and fades away again.
 */
object LobbyHerobrine {

    /**
     * The chance per eligible scene, about one in 25.
     */
    private const val CHANCE = 0.04

    /** System property that forces an appearance on every scene and enables logging. */
    private const val FORCE_PROPERTY = "polyplus.herobrine"

    /** Client-side id of the figure. */
    private const val ENTITY_ID = 1213350433

    private const val NAME = "Herobrine"

    private const val TEAM = "lobby"

    /** First search band: far from the camera, off to one side of the view. */
    private const val NEAR = 26.0
    private const val FAR = 44.0
    private const val DISTANCE_STEP = 1.5
    private const val MIN_TURN = 6.0
    private const val MAX_TURN = 22.0
    private const val TURN_STEP = 2.0
    private const val ASPECT = 1.6
    private const val MIN_SCREEN_X = 0.3
    private const val MAX_SCREEN_X = 0.72

    /** How long past the due time a spot may stay unrevealed before giving up. */
    private const val REVEAL_GRACE_TICKS = 600

    /** Sight checks that may fail before the spot is abandoned, and how soon each retry comes. */
    private const val MAX_SIGHT_MISSES = 6
    private const val SIGHT_RETRY_TICKS = 40

    /** Second search band: wider in distance, turn and screen position. */
    private const val WIDE_NEAR = 12.0
    private const val WIDE_FAR = 60.0
    private const val WIDE_MIN_TURN = 2.0
    private const val WIDE_MAX_TURN = 34.0
    private const val WIDE_MIN_SCREEN_X = 0.12
    private const val WIDE_MAX_SCREEN_X = 0.86

    private const val MAX_SCREEN_Y = 0.75

    /** Ground is looked for from this far above the camera to this far below it. */
    private const val SCAN_UP = 10
    private const val SCAN_DOWN = 24

    private const val EYE = 1.62
    private const val HEAD_TOP = 1.8
    private const val SIGHT_SLACK = 0.35
    private const val CLEAR_OF_CAST = 5.0

    private const val MIN_DELAY_TICKS = 160
    private const val MAX_DELAY_TICKS = 520
    private const val MIN_STAY_TICKS = 60
    private const val MAX_STAY_TICKS = 120

    /** How long he may stay past his limit while the view holds still. */
    private const val LINGER_TICKS = 200

    /** How far the view may turn before it counts as moved. */
    private const val DRIFT_DEGREES = 0.9

    private const val UUID_HIGH = 5216701566097189230L
    /**
     * If none of these 256 UUIDs gives the Steve skin, the profile is null and he never appears.
     */
    private const val UUID_TRIES = 256L

    private const val EYES_IN = 0.9
    private const val FLICKER_RATE = 31.0
    private const val FLICKER_DEPTH = 0.35
    private const val BODY_FROM = 0.7
    private const val BODY_IN = 1.3
    private const val BODY_OUT = 1.1
    private const val EYES_LINGER = 0.45
    private const val EYES_OUT = 0.6

    /** Body alpha below which the figure is drawn translucent. */
    private const val SOLID = 0.995f

    private const val WISP_CHANCE = 0.55
    private const val WISP_MIN_RADIUS = 0.15
    private const val WISP_MAX_RADIUS = 0.45
    private const val WISP_LIFT = 0.25
    private const val WISP_RISE = 0.012
    private const val ASH_SHARE = 0.6

    private const val NANOS = 1e9

    private const val LEAN_DEGREES = 19.0
    private const val HEAD_TILT_DEGREES = 12.0
    private const val PEEK_EYES_IN = 1.3
    private const val PEEK_BODY_FROM = 0.45
    private const val TUCK_BODY_OUT = 0.75
    private const val TUCK_EYES_FROM = 0.25
    private const val LEAN_IN = 2.2
    private const val TUCK_OUT = 1.0
    private const val TUCK_MIN = 0.05f
    private const val EYE_SIDE = 0.17
    private const val FACE_DEPTH = 0.25
    private const val SHOULDER = 1.25
    private const val SHOULDER_SIDE = 0.32
    private const val COVER_GAP = 4.5
    private const val COVER_BONUS = 10.0
    private const val PEEK_EXTRA_TICKS = 60
    private const val PEEK_SLACK = 0.1

    /** Last-resort band, only used for forced runs. */
    private const val FORCED_NEAR = 6.0
    private const val FORCED_FAR = 52.0
    private const val FORCED_MAX_TURN = 28.0
    private const val FORCED_MAX_SCREEN_X = 0.92
    private const val FORCED_MAX_SCREEN_Y = 0.9
    private const val FORCED_CLEAR = 2.5
    private const val FORCED_STEP = 1.0

    private const val CAVE_PITCH = 1.0f
    private const val CAVE_VOLUME = 0.6f

    private val LEAN_RADIANS = Math.toRadians(LEAN_DEGREES)
    private val HEAD_TILT_RADIANS = Math.toRadians(HEAD_TILT_DEGREES)

    val EYES = Texture("polyplus", "textures/entity/herobrine_eyes.png")

    // region SKIN

    /** The first of a fixed run of UUIDs whose default skin is Steve. */
    private val profile: Pair<GameProfile, PlayerSkin>? by lazy {
        (0L until UUID_TRIES)
            .asSequence()
            .map { UUID(UUID_HIGH, it) }
            .firstNotNullOfOrNull { uuid ->
                defaultSkin(uuid).takeIf { skin -> isSteve(skin) }?.let { skin ->
                    GameProfile(uuid, NAME) to skin
                }
            }
    }

    private fun defaultSkin(uuid: UUID): PlayerSkin =
        PlayerSkin(DefaultSkins.m_86876235(uuid))

    /** Matches the texture path, never the file behind it. */
    private fun isSteve(skin: PlayerSkin): Boolean =
        skin.texture().m_88974028().endsWith("/steve.png")

    private fun textureOf(skin: PlayerSkin): Texture = skin.texture()

    // endregion
    // region BODY

    /** A client-side player body that is never sent anywhere; it only lives in the lobby level. */
    private class Figure(level: Level, profile: GameProfile, private val skin: PlayerSkin) :
        PlayerBase(level as ClientLevel, profile) {
        override fun m_68930603(): Texture = skin.texture()

        override fun m_63406370(): String = "default"

        override fun m_86683302(): Boolean = true

        /** Translucent while fading. */
        override fun m_69151229(): Boolean = bodyAlpha() < SOLID

        override fun m_92789396(player: Player): Boolean = m_69151229()
    }

    // endregion
    // region STATE

    private enum class State {
        /** Nothing chosen yet. */
        IDLE,

        /** A spot is chosen; waiting for the menu to stay calm. */
        WAITING,

        /** Shown and fading in. */
        STANDING,

        /** Leaning back behind cover before leaving. */
        TUCKING,

        /** Fading out. */
        LEAVING,

        /** Done for this scene. */
        GONE,
    }

    private class Candidate(val spot: Spot, val score: Double)

    private class Spot(
        val feet: Vec3,
        /** Hidden behind cover he can peek around. */
        val covered: Boolean,
    )

    private class Search(
        val spot: Spot?,
        val candidates: Int,
        val covered: Int,
    )

    private var state = State.IDLE
    private var spot: Spot? = null

    /** The side he leans out to when peeking, or null when standing in the open. */
    private var peekDir: Vec3? = null
    private var tuckAt = 0L
    private var tuckFrom = 0f
    private var tuckBody = 0f
    private var tuckEyes = 0f
    private var leftLean = 0f
    private var sightMisses = 0
    private var figure: Figure? = null

    /** Consecutive ticks the menu has been calm. */
    private var calmTicks = 0

    /** How long the menu must stay calm before he appears. */
    private var dueTicks = 0

    /** Ticks he has been shown. */
    private var stayTicks = 0

    /** How long he stays once shown, randomized per appearance. */
    private var stayLimit = 0

    /** The view direction at the moment he appeared. */
    private var shownLook: Vec3? = null

    /** Whether the previous scene showed him; the next one never does. */
    private var shownLast = false

    /** Set once onboarding has been near; never cleared. */
    private var heldOff = false

    /** Forced through [FORCE_PROPERTY]. */
    private var forced = false
    private var castCache: List<Vec3> = emptyList()
    private var researched = false
    private var warned = false
    private var shownAt = 0L
    private var leftAt = 0L
    private var leftBody = 0f
    private var leftEyes = 0f

    // endregion
    // region SEARCH SETTINGS

    private class Reach(
        val near: Double,
        val far: Double,
        val minTurn: Double,
        val maxTurn: Double,
        val minScreenX: Double,
        val maxScreenX: Double,
        /** Max fraction of the view height the figure may take. */
        val maxScreenY: Double = MAX_SCREEN_Y,
        /** How far the spot must stay from every cast member. */
        val clear: Double = CLEAR_OF_CAST,
        /** Radial sample spacing. */
        val step: Double = DISTANCE_STEP,
        val peeks: Boolean = true,
    )

    /** Searched in order; the [lastResort] is consulted only for forced runs when all of them find nothing. */
    private val reaches = listOf(
        Reach(NEAR, FAR, MIN_TURN, MAX_TURN, MIN_SCREEN_X, MAX_SCREEN_X),
        Reach(WIDE_NEAR, WIDE_FAR, WIDE_MIN_TURN, WIDE_MAX_TURN, WIDE_MIN_SCREEN_X, WIDE_MAX_SCREEN_X),
    )

    /**
     * With a minimum turn and screen offset of 0 this band allows the middle of the view. It never
     * peeks.
     */
    private val lastResort =
        Reach(
            FORCED_NEAR, FORCED_FAR, 0.0, FORCED_MAX_TURN,
            0.0, FORCED_MAX_SCREEN_X,
            maxScreenY = FORCED_MAX_SCREEN_Y,
            clear = FORCED_CLEAR,
            step = FORCED_STEP,
            peeks = false,
        )

    // endregion
    // region LOOKING

    /** Whether the given entity id is the figure while it is shown. */
    fun shows(entityId: Int): Boolean =
        (state == State.STANDING || state == State.TUCKING || state == State.LEAVING) &&
            figure != null && entityId == ENTITY_ID

    fun skinTexture(): Texture? = profile?.second?.let(::textureOf)

    // endregion
    // region LEANING

    /** Rolls the body sideways around its feet while peeking. */
    @JvmStatic
    fun lean(entityId: Int) {
        // The axis is dir turned a quarter in the ground plane, so the roll tips the body within
        // the plane of dir and the vertical.
        val (dir, angle) = leaning(entityId) ?: return
        Pose.m_51248307(Math.toDegrees(angle.toDouble()).toFloat(), dir.f_88390642.toFloat(), 0f, (-dir.f_96140729).toFloat())
    }

    /** Tilts the head against the lean, signed by which side of the body the lean goes. */
    @JvmStatic
    fun tilt(entityId: Int): Float {
        val (dir) = leaning(entityId) ?: return 0f
        val body = figure ?: return 0f
        val yaw = Math.toRadians(body.yBodyRot.toDouble())
        // This is the sign of dir along the body's sideways axis. If dir points straight along the
        // facing the sign is 0 and the head does not tilt.
        val side = Math.signum(dir.f_96140729 * cos(yaw) + dir.f_88390642 * sin(yaw))
        return (side * leanWeight() * HEAD_TILT_RADIANS).toFloat()
    }

    /** The direction of the peek and its current angle, or null when not leaning. */
    private fun leaning(entityId: Int): Pair<Vec3, Float>? {
        if (!shows(entityId)) return null
        val dir = peekDir ?: return null
        val angle = (leanWeight() * LEAN_RADIANS).toFloat()
        // A zero angle returns null, so no rotation is applied at the very start of a lean.
        return if (angle > 0f) dir to angle else null
    }

    /** How far around the side he has leaned, from 0 to 1. */
    private fun leanWeight(): Float {
        if (peekDir == null) return 0f
        return when (state) {
            State.STANDING -> ease(since(shownAt) / LEAN_IN)
            State.TUCKING -> tuckFrom * (1f - ease(since(tuckAt) / TUCK_OUT))
            State.LEAVING -> leftLean * (1f - ease(since(leftAt) / TUCK_OUT))
            else -> 0f
        }
    }

    private fun bodyFrom(): Double = if (peekDir != null) PEEK_BODY_FROM else BODY_FROM
    /**
     * With a peek, the body starts at 0.45 s and fades in over 1.75 s, so it is fully shown at 2.2
     * s, the moment the lean completes.
     */
    private fun bodyIn(): Double = if (peekDir != null) LEAN_IN - PEEK_BODY_FROM else BODY_IN
    private fun eyesIn(): Double = if (peekDir != null) PEEK_EYES_IN else EYES_IN

    /** The body's presence: fades in, holds, and fades out from wherever it was. */
    fun bodyAlpha(): Float = when (state) {
        // The body starts after bodyFrom, so the eyes lead. In the open it begins at 0.7 s and is
        // full at 0.7 + 1.3 = 2.0 s.
        State.STANDING -> ease((since(shownAt) - bodyFrom()) / bodyIn())
        State.TUCKING -> tuckBody * (1f - ease(since(tuckAt) / TUCK_BODY_OUT))
        State.LEAVING -> leftBody * (1f - ease(since(leftAt) / BODY_OUT))
        else -> 0f
    }

    /** The eyes' presence: they flicker while fading in and go last when leaving. */
    fun eyesAlpha(): Float = when (state) {
        State.STANDING -> {
            val elapsed = since(shownAt)
            val fadeIn = eyesIn()
            // The flicker depth shrinks linearly to nothing by the end of the fade-in. At half of
            // a 0.9 s fade the eyes dip to at most 1 - 0.35 * 0.5 = 0.825. `abs(sin(31 t))` dips
            // about every 0.1 s.
            val flicker =
                if (elapsed < fadeIn) 1.0 - FLICKER_DEPTH * abs(sin(elapsed * FLICKER_RATE)) * (1.0 - elapsed / fadeIn) else 1.0
            ease(elapsed / fadeIn) * flicker.toFloat()
        }

        // The eyes hold for the first 0.25 s of the tuck and fade over the remaining 0.75 s. The
        // body is gone after 0.75 s, and the eyes follow at 1.0 s, when `tuck` vanishes him.
        State.TUCKING -> tuckEyes * (1f - ease((since(tuckAt) - TUCK_EYES_FROM) / (TUCK_OUT - TUCK_EYES_FROM)))
        // The eyes wait until the body has faded (1.1 s), linger 0.45 s, then fade over 0.6 s,
        // ending at 2.15 s.
        State.LEAVING ->
            leftEyes * (1f - ease((since(leftAt) - BODY_OUT - EYES_LINGER) / EYES_OUT))

        else -> 0f
    }

    /**
     * Fades and leans run on wall-clock seconds, while calm, delay and stay are counted in ticks.
     */
    private fun since(start: Long): Double = (System.nanoTime() - start) / NANOS

    private fun ease(progress: Double): Float = Easing.smoothstep(progress).toFloat()

    // endregion
    // region LIFECYCLE

    /** Rolls for an appearance in a freshly shown scene and picks its spot. */
    fun onSceneShown(level: Level, stage: LobbyStage) {
        runCatching { show(level, stage) }.onFailure { failed("prepare", it) }
    }

    private fun show(level: Level, stage: LobbyStage) {
        reset()
        forced = java.lang.Boolean.getBoolean(FORCE_PROPERTY)
        if (stage.interior) {
            note("gave up: interior scene")
            return
        }
        // The previous result is read and cleared together, so only the scene right after an
        // appearance is skipped.
        val repeat = shownLast
        shownLast = false
        if (onboardingNear()) {
            heldOff = true
        }
        // A forced run ignores onboarding, the repeat rule and the 4% roll.
        if (!forced && (heldOff || repeat || Random.nextDouble() >= CHANCE)) return
        if (profile == null) {
            note("gave up: no default Steve skin found")
            return
        }

        val cast = castOf(stage)
        val search = search(level, stage.camera(), stage.yaw, stage.pitch, cast)
        val chosen = search.spot
        if (chosen == null) {
            note("no spot found (${search.candidates} candidates, ${search.covered} covered)")
            return
        }
        spot = chosen
        castCache = cast
        // `nextInt` excludes the upper bound: the delay is 160..519 calm ticks, and the stay below
        // is 60..119 ticks.
        dueTicks = if (forced) MIN_DELAY_TICKS else Random.nextInt(MIN_DELAY_TICKS, MAX_DELAY_TICKS)
        stayLimit = Random.nextInt(MIN_STAY_TICKS, MAX_STAY_TICKS)
        state = State.WAITING
        note("waiting for calm, ${describe(chosen)} picked from ${search.candidates} candidates (${search.covered} covered)")
    }

    fun tick(level: Level, rig: Rig, calm: Boolean) {
        runCatching {
            // This latches even while he is shown, making him leave on this tick.
            if (onboardingNear()) heldOff = true
            when (state) {
                State.STANDING -> stand(level, rig, calm)
                State.TUCKING -> tuck(level, rig, calm)
                State.LEAVING -> leave(level, rig)
                State.WAITING -> wait(level, rig, calm)
                else -> {}
            }
        }.onFailure { fault ->
            failed("tick", fault)
            // A failing tick also removes the figure from the level.
            vanish(level)
        }
    }

    fun stop() {
        reset()
    }

    private fun held(): Boolean = heldOff && !forced

    /** Logged only for forced runs. */
    private fun note(message: String) {
        if (forced) {
            LOBBY_LOGGER.info("Herobrine: {}", message)
        }
    }

    /** Stops him for this scene; warns only the first time. */
    private fun failed(step: String, error: Throwable) {
        state = State.GONE
        // `warned` is never cleared, so only the first failure is logged.
        if (warned) return
        warned = true
        LOBBY_LOGGER.warn("Herobrine could not {}", step, error)
    }

    private fun describe(spot: Spot): String =
        (if (spot.covered) "covered" else "open") + " spot at " + format(spot.feet)

    private fun format(point: Vec3): String = String.format("%.1f, %.1f, %.1f", point.f_96140729, point.f_95060918, point.f_88390642)

    private fun giveUp(reason: String) {
        state = State.GONE
        note("gave up: $reason")
    }

    // endregion
    // region STALKING

    /** Waits for the menu to have been calm long enough, then shows him if the spot can still be seen. */
    private fun wait(level: Level, rig: Rig, calm: Boolean) {
        if (held()) return giveUp("onboarding is showing")
        if (!calm) {
            // Any restless tick restarts the count from zero.
            calmTicks = 0
            return
        }
        calmTicks++
        if (calmTicks < dueTicks) return

        val chosen = spot ?: return giveUp("no spot")
        val feet = chosen.feet
        // The ground under him must have been revealed before he may stand on it.
        if (LobbyScene.unrevealed(floor(feet.f_96140729).toInt(), floor(feet.f_88390642).toInt())) {
            // Each calm tick keeps waiting for the reveal until 600 ticks past the due time.
            if (calmTicks > dueTicks + REVEAL_GRACE_TICKS) {
                giveUp("spot at ${format(feet)} was never revealed")
            }
            return
        }
        val eye = eyeOf(rig)
        // A covered spot peeks only if its cover still hides his face from the current eye.
        // Otherwise it must pass the plain open-sight check.
        val peek = if (chosen.covered && shielded(level, eye, feet)) peekSide(level, eye, feet) else null
        if (peek == null && !visible(level, eye, feet)) {
            // Something may have stepped in the way; retry a few times first.
            sightMisses++
            if (sightMisses < MAX_SIGHT_MISSES) {
                // This rewinds the calm count so the next sight check comes SIGHT_RETRY_TICKS
                // later instead of after the whole delay. Six misses cost about 5 * 40 = 200 calm
                // ticks.
                calmTicks = dueTicks - SIGHT_RETRY_TICKS
                return
            }
            // A forced run searches once more from where the player is now.
            if (forced && !researched) {
                researched = true
                // The new search uses the current eye and view angles but the cast captured when
                // the scene was shown. `researched` limits this to one search per scene.
                val search = search(level, eye, rig.lobbyYRot(), rig.lobbyXRot(), castCache)
                val next = search.spot
                if (next != null) {
                    spot = next
                    sightMisses = 0
                    calmTicks = dueTicks - SIGHT_RETRY_TICKS
                    note("spot at ${format(feet)} lost sight, retrying with ${describe(next)}")
                    return
                }
            }
            return giveUp("spot at ${format(feet)} out of sight after $sightMisses tries")
        }
        appear(level, feet, eye, lookOf(rig), peek)
        note("appeared at ${format(feet)}" + if (peek != null) ", peeking" else "")
    }

    /** Keeps facing the player until his time is up and the view moves, or the menu stops being calm. */
    private fun stand(level: Level, rig: Rig, calm: Boolean) {
        val body = figure ?: return vanish(level)
        val look = lookOf(rig)
        // Both vectors are unit length, so the dot product is the cosine of the turn. A missing
        // shownLook counts as moved.
        val moved = shownLook?.let { it.m_99608463(look) < cos(Math.toRadians(DRIFT_DEGREES)) } ?: true
        stayTicks++
        if (calm && !held() && (stayTicks < stayLimit || !moved) && stayTicks < stayLimit + LINGER_TICKS) {
            face(body, eyeOf(rig))
            if (since(shownAt) in bodyFrom()..(bodyFrom() + bodyIn())) {
                wisp(body.position())
            }
            return
        }
        // Running out of time while still calm tucks him back behind cover. A disturbance or
        // onboarding makes him fade instead.
        depart(calm && !held())
    }

    /** Tucks back behind cover when leaning out and allowed to, otherwise fades. */
    private fun depart(tuck: Boolean) {
        val lean = leanWeight()
        // A lean of at most 5% is not worth tucking, and an open spot always has a lean of 0, so
        // those fade instead.
        if (tuck && lean > TUCK_MIN) {
            tuckFrom = lean
            // The current alphas are captured so the tuck fades from where they are, with no jump.
            tuckBody = bodyAlpha()
            tuckEyes = eyesAlpha()
            tuckAt = System.nanoTime()
            state = State.TUCKING
            return
        }
        fade()
    }

    private fun tuck(level: Level, rig: Rig, calm: Boolean) {
        val body = figure ?: return vanish(level)
        val elapsed = since(tuckAt)
        if (elapsed >= TUCK_OUT) {
            vanish(level)
            return
        }
        if (calm && !held()) {
            face(body, eyeOf(rig))
            if (elapsed <= TUCK_BODY_OUT && tuckBody > 0f) {
                wisp(body.position())
            }
            return
        }
        // A disturbance mid-tuck switches to fading out from the current lean and alphas.
        fade()
    }

    private fun fade() {
        leftLean = leanWeight()
        leftBody = bodyAlpha()
        leftEyes = eyesAlpha()
        leftAt = System.nanoTime()
        state = State.LEAVING
    }

    private fun leave(level: Level, rig: Rig) {
        val body = figure ?: return vanish(level)
        val elapsed = since(leftAt)
        // 1.1 + 0.45 + 0.6 = 2.15 s, the moment `eyesAlpha` reaches zero in LEAVING.
        if (elapsed >= BODY_OUT + EYES_LINGER + EYES_OUT) {
            vanish(level)
            return
        }
        face(body, eyeOf(rig))
        if (elapsed <= BODY_OUT && leftBody > 0f) wisp(body.position())
    }

    /** Now and then a rising puff of ash or flame around his feet. */
    private fun wisp(feet: Vec3) {
        // This passes about 55% of the time, each time it is called.
        if (Random.nextDouble() >= WISP_CHANCE || !LobbyScene.particlesAllowed()) return
        val angle = Random.nextDouble(Math.PI * 2)
        val radius = Random.nextDouble(WISP_MIN_RADIUS, WISP_MAX_RADIUS)
        val x = feet.f_96140729 + cos(angle) * radius
        val y = feet.f_95060918 + Random.nextDouble(WISP_LIFT)
        val z = feet.f_88390642 + sin(angle) * radius
        // About 60% of the puffs are ash.
        val ash = Random.nextDouble() < ASH_SHARE
        // A particle failure is ignored.
        runCatching {
            val engine = Minecraft.m_20213497().particleEngine
            engine.m_10518121((if (ash) ParticleKinds.f_55905662 else ParticleKinds.f_48004966).m_95688027(), x, y, z, 0.0, WISP_RISE, 0.0)
        }
    }

    private fun appear(level: Level, feet: Vec3, eye: Vec3, look: Vec3, peek: Vec3?) {
        // `show` has already checked the profile, and a lazy value never changes once computed.
        val (gameProfile, skin) = profile ?: return
        val body = Figure(level, gameProfile, skin)
        // This fixed id is how `shows` recognises him.
        body.id = ENTITY_ID
        body.m_83288865(true)
        LobbyCompat.snapEntity(body, feet, 0f)
        face(body, eye)
        level.m_34714727(body.id, body)
        level.m_63054104().m_25588812(body.m_98997855(), TEAM)
        figure = body
        shownLook = look
        peekDir = peek
        // A peek stays a little longer.
        if (peek != null) stayLimit += PEEK_EXTRA_TICKS
        stayTicks = 0
        shownAt = System.nanoTime()
        state = State.STANDING
        // Marks this scene so the next one skips him.
        shownLast = true
        rumble()
    }

    /** A quiet cave sound as he appears. */
    private fun rumble() {
        runCatching {
            Minecraft
                .m_20213497()
                .m_08508000()
                .m_76360080(SimpleSoundInstance.forUI(Texture("ambient.cave.cave"), CAVE_PITCH, CAVE_VOLUME))
        }
    }

    private fun vanish(level: Level) {
        figure?.let { body ->
            runCatching {
                LobbyCompat.removeEntity(level, body)
                // This removes the team entry that `appear` added. A failure here or in the
                // removal is ignored, and the figure is still dropped.
                level.m_63054104().m_24765557(body.m_98997855())
            }
        }
        figure = null
        state = State.GONE
    }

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

    /**
     * True while onboarding is showing or has not been completed.
     */
    private fun onboardingNear(): Boolean = LobbyFraming.onboarding || !PolyPlusConfig.onboardingCompleted

    // endregion
    // region AIMING

    /** Turns body, head and eyes toward the given eye position, previous-frame values included. */
    private fun face(body: Figure, eye: Vec3) {
        val head = body.position().m_88858529(0.0, EYE, 0.0)
        // This inverts `lookOf`: yaw is atan2(-dx, dz), and the pitch is negative when the eye is
        // above his head.
        val yaw = Math.toDegrees(atan2(-(eye.f_96140729 - head.f_96140729), eye.f_88390642 - head.f_88390642)).toFloat()
        val pitch = (-Math.toDegrees(atan2(eye.f_95060918 - head.f_95060918, hypot(eye.f_96140729 - head.f_96140729, eye.f_88390642 - head.f_88390642)))).toFloat()
        body.lobbyPutYRot(yaw)
        // Previous-frame angles match the new ones, so frames between ticks do not blend from an
        // older angle.
        body.yRotO = yaw
        body.lobbyPutXRot(pitch)
        body.xRotO = pitch
        body.yHeadRot = yaw
        body.yHeadRotO = yaw
        body.yBodyRot = yaw
        body.yBodyRotO = yaw
    }

    private fun eyeOf(rig: Rig): Vec3 = rig.position().m_88858529(0.0, rig.m_75246573(), 0.0)

    private fun lookOf(rig: Rig): Vec3 = lookOf(rig.lobbyYRot(), rig.lobbyXRot())

    /** The view direction for the given yaw and pitch in degrees. */
    private fun lookOf(yaw: Double, pitch: Double): Vec3 {
        val yawRad = Math.toRadians(yaw)
        val pitchRad = Math.toRadians(pitch)
        // At yaw 0, pitch 0 this is (0, 0, 1); at yaw 90 it is (-1, 0, 0); a positive pitch points
        // down.
        return Vec3(-sin(yawRad) * cos(pitchRad), -sin(pitchRad), cos(yawRad) * cos(pitchRad))
    }

    /** Whether a ray from the eye reaches his head at the given feet. */
    private fun visible(level: Level, eye: Vec3, feet: Vec3): Boolean {
        val head = feet.m_88858529(0.0, EYE, 0.0)
        // Visible when the ray's reach falls no more than SIGHT_SLACK (0.35) short of the head.
        return LobbyStage.reach(level, eye, head) >= eye.m_74339345(head) - SIGHT_SLACK
    }

    // endregion
    // region THE SPOT

    /** Everyone standing in the scene, whom he must keep clear of. */
    private fun castOf(stage: LobbyStage): List<Vec3> =
        stage.slots.map { it.pos } + stage.background.map { it.pos }

    /**
     * Walks the bands in order; a covered spot from any band beats an open one,
     * and the best score wins within a band.
     */
    private fun search(
        level: Level,
        camera: Vec3,
        yaw: Double,
        pitch: Double,
        cast: List<Vec3>,
    ): Search {
        // Every band is scanned even when an early one yields spots. A band that throws calls
        // `failed`, which sets GONE, but `show` still sets WAITING afterward if another band found
        // a spot, so only the warning remains.
        val passes = reaches.map { scan(level, camera, yaw, pitch, cast, it) }
        // A covered spot from a later band is preferred over an open spot from an earlier band.
        // Open spots are considered only when no band has a covered one.
        val spot =
            passes.firstNotNullOfOrNull { pass -> pass.filter { it.spot.covered }.maxByOrNull { it.score }?.spot }
                ?: passes.firstNotNullOfOrNull { pass -> pass.maxByOrNull { it.score }?.spot }
        val total = passes.sumOf { it.size }
        val covered = passes.sumOf { pass -> pass.count { it.spot.covered } }
        if (spot == null && forced) {
            val rest = scan(level, camera, yaw, pitch, cast, lastResort)
            val fallback = rest.maxByOrNull { it.score }?.spot
            if (fallback != null) {
                note("only the last-resort search found a spot")
            }
            return Search(fallback, total + rest.size, covered)
        }
        return Search(spot, total, covered)
    }

    /** A band that throws yields no candidates. */
    private fun scan(
        level: Level,
        camera: Vec3,
        yaw: Double,
        pitch: Double,
        cast: List<Vec3>,
        reach: Reach,
    ): List<Candidate> =
        runCatching { candidates(level, camera, yaw, pitch, cast, reach) }
            .onFailure { failed("search for a spot", it) }
            .getOrDefault(emptyList())

    /** Samples ground positions on both sides of the view within the band and scores those that fit. */
    private fun candidates(level: Level, camera: Vec3, yaw: Double, pitch: Double, cast: List<Vec3>, reach: Reach): List<Candidate> {
        val look = lookOf(yaw, pitch)
        val right = look.m_19123419(Vec3(0.0, 1.0, 0.0)).m_46481716()
        val up = right.m_19123419(look)
        // Half of the vertical field of view assumed for the scene camera.
        val tanHalf = tan(Math.toRadians(17.0))
        val found = ArrayList<Candidate>()
        // In the first band each side has turns 6..22 in steps of 2 (9) and distances 26..44 in
        // steps of 1.5 (13), so 2 * 9 * 13 = 234 columns are tried.
        for (side in listOf(-1.0, 1.0)) {
            var turn = reach.minTurn
            while (turn <= reach.maxTurn) {
                // This uses the same yaw convention as `lookOf`, so `side` swings the heading to
                // the left or right of the view.
                val heading = Math.toRadians(yaw + side * turn)
                var distance = reach.near
                while (distance <= reach.far) {
                    val x = camera.f_96140729 - sin(heading) * distance
                    val z = camera.f_88390642 + cos(heading) * distance
                    // The step advances before the ground lookup, so a `continue` on any failed
                    // check still moves outward and the loop always ends.
                    distance += reach.step
                    val feet = ground(level, x, z, camera.f_95060918) ?: continue
                    // Spots closer than `reach.clear` (5 blocks, or 2.5 in the last resort) to
                    // anyone in the cast are skipped.
                    if (cast.any { it.m_74339345(feet) < reach.clear }) continue
                    if (!framed(feet, camera, look, right, up, tanHalf, reach)) continue
                    // A covered spot scores COVER_BONUS (10) plus cover (up to 1.5), shoulders (up
                    // to 2) and a random part below 1. An open spot scores at most 2.5, so any
                    // covered candidate outranks any open one.
                    if (reach.peeks && shielded(level, camera, feet) && peekSide(level, camera, feet) != null) {
                        found.add(
                            Candidate(
                                Spot(feet, true),
                                COVER_BONUS + cover(level, camera, feet) + shoulders(level, camera, feet) + Random.nextDouble(),
                            ),
                        )
                        // Skipping here keeps a covered spot from being added a second time as an
                        // open one.
                        continue
                    }
                    if (visible(level, camera, feet)) {
                        found.add(Candidate(Spot(feet, false), cover(level, camera, feet) + Random.nextDouble()))
                    }
                }
                turn += TURN_STEP
            }
        }
        return found
    }

    /** The flat direction from the viewer toward the feet and the sideways axis beside it. */
    private fun axes(from: Vec3, feet: Vec3): Pair<Vec3, Vec3>? {
        val dx = feet.f_96140729 - from.f_96140729
        val dz = feet.f_88390642 - from.f_88390642
        val length = hypot(dx, dz)
        // Too close to tell a direction.
        if (length < 1.0) return null
        // The second axis is the first turned a quarter within the ground plane.
        return Vec3(dx / length, 0.0, dz / length) to Vec3(-dz / length, 0.0, dx / length)
    }

    /** A point on his body, shifted sideways and up and set slightly into his face. */
    private fun offset(feet: Vec3, toward: Vec3, side: Vec3, across: Double, lift: Double): Vec3 = Vec3(
        feet.f_96140729 + side.f_96140729 * across - toward.f_96140729 * FACE_DEPTH,
        feet.f_95060918 + lift,
        feet.f_88390642 + side.f_88390642 * across - toward.f_88390642 * FACE_DEPTH,
    )

    private fun hidden(level: Level, from: Vec3, point: Vec3): Boolean = LobbyStage.reach(level, from, point) < from.m_74339345(point) - SIGHT_SLACK

    /** Whether a ray reaches the point almost exactly. */
    private fun exposed(level: Level, from: Vec3, point: Vec3): Boolean =
        LobbyStage.reach(level, from, point) >= from.m_74339345(point) - PEEK_SLACK

    /** Whether his face is hidden by cover standing close in front of him. */
    private fun shielded(level: Level, from: Vec3, feet: Vec3): Boolean {
        val (toward, side) = axes(from, feet) ?: return false
        // All three face points must be blocked, and the blocker must be within COVER_GAP (4.5) of
        // the point, so distant terrain does not count as cover.
        return listOf(0.0, EYE_SIDE, -EYE_SIDE).all { across ->
            val point = offset(feet, toward, side, across, EYE)
            val distance = from.m_74339345(point)
            val reached = LobbyStage.reach(level, from, point)
            reached < distance - SIGHT_SLACK && reached > distance - COVER_GAP
        }
    }

    /** How many of his shoulders are hidden. */
    private fun shoulders(level: Level, from: Vec3, feet: Vec3): Double {
        val (toward, side) = axes(from, feet) ?: return 0.0
        return listOf(SHOULDER_SIDE, -SHOULDER_SIDE).count {
            hidden(level, from, offset(feet, toward, side, it, SHOULDER))
        }.toDouble()
    }

    /** A random side he can lean out to with his whole face in view, or null if neither works. */
    private fun peekSide(level: Level, from: Vec3, feet: Vec3): Vec3? {
        val (toward, side) = axes(from, feet) ?: return null
        // Leaning 19 degrees at the feet moves the eyes about 1.62 * sin 19° = 0.53 sideways and
        // lowers them to about 1.53. Both eye points, 0.36 and 0.70 out, must be reachable.
        val lean = EYE * sin(LEAN_RADIANS)
        val lift = EYE * cos(LEAN_RADIANS)
        // The shuffle keeps either side from being favoured when both are open.
        return listOf(side, Vec3(-side.f_96140729, 0.0, -side.f_88390642)).shuffled().firstOrNull { dir ->
            listOf(lean - EYE_SIDE, lean + EYE_SIDE).all { across ->
                exposed(level, from, offset(feet, toward, dir, across, lift))
            }
        }
    }

    /** Whether both his feet and the top of his head fall inside the band's part of the screen. */
    private fun framed(feet: Vec3, camera: Vec3, look: Vec3, right: Vec3, up: Vec3, tanHalf: Double, reach: Reach): Boolean =
        listOf(feet, feet.m_88858529(0.0, HEAD_TOP, 0.0)).all { point ->
            val offset = point.m_70240096(camera)
            val depth = offset.m_99608463(look)
            // Points less than 1 unit in front of the camera are rejected before dividing by the
            // depth.
            if (depth <= 1.0) false else {
                // 0 is the middle of the screen and 1 the side edge. At depth 30 the half-width is
                // 30 * tan 17° * 1.6 ≈ 14.7, so a point 7.3 to the side gives 0.5.
                val screenX = abs(offset.m_99608463(right) / (depth * tanHalf * ASPECT))
                val screenY = abs(offset.m_99608463(up) / (depth * tanHalf))
                screenX in reach.minScreenX..reach.maxScreenX && screenY <= reach.maxScreenY
            }
        }

    /** How hidden his lower body is; both heights hidden count as 1.5. */
    private fun cover(level: Level, camera: Vec3, feet: Vec3): Double {
        val hidden = listOf(0.3, 0.9).count { lift ->
            val point = feet.m_88858529(0.0, lift, 0.0)
            LobbyStage.reach(level, camera, point) < camera.m_74339345(point) - SIGHT_SLACK
        }
        // Both heights hidden count 1.5 instead of 2.
        return if (hidden == 2) 1.5 else hidden.toDouble()
    }

    /** The first standable ground below the column, unless it is leaves, a fence or a wall. */
    private fun ground(level: Level, x: Double, z: Double, cameraY: Double): Vec3? {
        val top = LobbyCompat.blockAt(x, cameraY + SCAN_UP, z)
        // There are SCAN_UP + SCAN_DOWN + 1 = 35 positions, from 10 above the camera to 24 below.
        for (drop in 0..SCAN_UP + SCAN_DOWN) {
            val pos = top.below(drop)
            // Only the highest standable position is considered. If its ground is leaves, a fence
            // or a wall, the whole column is rejected rather than searched lower.
            if (LobbyStage.canStand(level, pos)) {
                val below = pos.below()
                val ground = level.m_77852500(below)
                if (!ground.`is`(LobbyBlockTags.LEAVES) &&
                    !ground.`is`(LobbyBlockTags.FENCES) &&
                    !ground.`is`(LobbyBlockTags.WALLS)
                ) {
                    // Feet rest on top of the ground's collision shape, so a partial block gives a
                    // lower floor than a full one.
                    val floor = below.m_62825721() + ground.getCollisionShape(level, below).max(Axis.f_23042298)
                    return Vec3(pos.m_32364273() + 0.5, floor, pos.m_23514936() + 0.5)
                }
                return null
            }
        }
        return null
    }

    // endregion
}

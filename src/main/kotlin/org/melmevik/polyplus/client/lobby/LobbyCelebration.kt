/*
 * Plays lobby celebrations as chimes and particles, driven one client tick at a time. anticipate
 * starts a charge around an origin, and tick then plays its rising notes and motes until the
 * Anticipation ends it or calm, forget or start clears it. celebrate sets up a burst, either a
 * gift burst from an origin or a cheer around the avatar, and tick advances it one step per call
 * until its last tick or a wall-clock limit. chargeAt and charging hold the charge state, while
 * step, startedAt, origin, crown and reduced hold the burst state. Sounds are played as UI sounds,
 * and every particle is added with addAlwaysVisibleParticle.
 */
package org.melmevik.polyplus.client.lobby

import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random
import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.resources.sounds.SimpleSoundInstance
import net.minecraft.core.particles.ParticleTypes
import net.minecraft.sounds.SoundEvents
import net.minecraft.world.entity.Pose
import net.minecraft.world.phys.Vec3
import org.melmevik.design.ui.a11y.Motion
import org.melmevik.polyplus.client.cosmetics.access.PlayerEmotesAccess

/**
 * Lobby celebration: chimes and particles, either around the avatar or as a burst from an origin point.
 * A charge-up phase can run before the burst while the target is being aimed at.
 */
internal object LobbyCelebration {
    /** minimum gap between celebrations; one triggered inside it is dropped, not queued. */
    private const val WINDOW_NANOS: Long = 2_500_000_000L

    /** a burst older than this ends even if ticks remain. */
    private const val STALE_NANOS: Long = 5_000_000_000L
    /**
     * handed to the charge's Anticipation as its limit; at 20 seconds it is four times the burst's
     * STALE_NANOS.
     */
    private const val CHARGE_STALE_NANOS: Long = 20_000_000_000L
    /**
     * compared against a squared distance, so two points count as the same spot when they are less
     * than 0.1 blocks apart.
     */
    private const val SAME_SPOT: Double = 0.01

    /** the one emote an avatar may be playing and still count as settled. */
    private const val WAVE_ID: String = "polyplus:lobby/wave"
    /**
     * pitch and volume for the twinkle note that burst plays on each TWINKLE cue of an avatar
     * cheer.
     */
    private const val TWINKLE_PITCH: Float = 1.1f
    private const val TWINKLE_VOLUME: Float = 0.3f

    // sparks ringing the avatar's head.
    private const val SPARK_HEIGHT: Double = 1.8
    private const val SPARK_RING: Double = 0.35
    private const val SPARK_SPREAD_MIN: Double = 0.05
    private const val SPARK_SPREAD_MAX: Double = 0.12
    private const val SPARK_LIFT_MIN: Double = 0.16
    private const val SPARK_LIFT_MAX: Double = 0.26

    // totems and gleams around the avatar's body.
    private const val TOTEM_HEIGHT: Double = 1.0
    private const val CONFETTI_SPREAD_MIN: Double = 0.06
    private const val TOTEM_SPREAD: Double = 0.15
    private const val TOTEM_LIFT_MIN: Double = 0.35
    private const val TOTEM_LIFT_MAX: Double = 0.5
    private const val GLEAM_RING: Double = 0.6
    private const val GLEAM_LOW: Double = 0.2
    private const val GLEAM_HIGH: Double = 2.0

    // the crown above a gift burst.
    private const val CROWN_SPEED: Double = 0.09
    private const val GLINT_BOX: Double = 0.3

    /**
     * start asks it to accept the current time, and a celebration it rejects never begins.
     */
    private val gate = CelebrationGate(WINDOW_NANOS)
    private val charging = Anticipation(CHARGE_STALE_NANOS)
    /**
     * the origin the charge is aimed at; build reads it every tick to place the motes.
     */
    private var chargeAt: Vec3? = null // null when not charging
    /**
     * the index of the next burst tick that burst will run; start sets it to 0.
     */
    private var step = -1 // -1 when the burst is done
    /**
     * when the burst began, checked against STALE_NANOS on every tick.
     */
    private var startedAt = 0L
    /**
     * null means a cheer around the avatar; set means a gift burst from this point.
     */
    private var origin: Vec3? = null
    /**
     * where CROWN and GLINT cues draw; without it those cues do nothing.
     */
    private var crown: Vec3? = null
    /**
     * copied from Motion.reduced in start so that the notes and cues keep one setting even if it
     * changes mid-burst.
     */
    private var reduced = false

    /**
     * cheers around the avatar rather than bursting from a point.
     */
    fun celebrate() = start(null, null)

    /**
     * bursts from origin; passing crown also adds the crown cues above it.
     */
    fun celebrate(origin: Vec3, crown: Vec3? = null) = start(origin, crown)

    /**
     * starts or restarts the charge only while the lobby scene is showing and its reveal has
     * begun.
     */
    fun anticipate(origin: Vec3) {
        if (!LobbyScene.showing() || !LobbyScene.revealStarted()) return
        // aiming again within 0.1 blocks of the active charge keeps it running, so repeated calls
        // for the same target don't restart the rise every time.
        if (charging.active && chargeAt?.let { it.near(origin) } == true) return
        // stopping first makes start count from a fresh time even when a charge at another spot
        // was still running.
        charging.stop()
        charging.start(System.nanoTime())
        chargeAt = origin
        LobbyFlare.charge(origin)
    }

    /** stops a running charge and dims the flare. */
    fun calm() {
        // with no charge there is nothing to stop, and the flare is left as it is.
        if (chargeAt == null) return
        charging.stop()
        chargeAt = null
        LobbyFlare.dim()
    }

    /** clears charge and burst state and the flare. */
    fun forget() {
        // unlike calm, this also ends any running burst and resets the flare instead of dimming
        // it.
        charging.stop()
        chargeAt = null
        step = -1
        origin = null
        crown = null
        LobbyFlare.forget()
    }

    /**
     * any charge ends here whether or not the burst is accepted, because the burst replaces it.
     */
    private fun start(from: Vec3?, star: Vec3?) {
        val wasCharging = chargeAt != null
        charging.stop()
        chargeAt = null
        val now = System.nanoTime()
        // because of short-circuiting, the gate is only consulted once the scene can show the
        // celebration.
        if (LobbyScene.showing() && LobbyScene.revealStarted() && gate.accept(now)) {
            startedAt = now
            step = 0
            origin = from
            crown = star
            reduced = Motion.reduced // latched for the whole burst.
            // a gift pulses the flare at its origin; a cheer only dims the flare that a charge
            // left lit.
            if (from != null) LobbyFlare.pulse(from, reduced) else if (wasCharging) LobbyFlare.dim()
            // tick 0's notes sound at once on the call itself, which is why burst skips notes at
            // step 0.
            for (note in notes(0, from != null)) play(note)
        } else if (wasCharging) {
            LobbyFlare.dim()
        }
    }

    /**
     * call once per client tick. with no [origin] the cheer plays around the avatar; with one it bursts from the
     * origin.
     */
    fun tick(level: ClientLevel, avatar: LobbyAvatar?, particles: Boolean) {
        // charge first, then the flare, then the burst, so a start made during the tick sees the
        // flare already updated.
        build(level, particles)
        LobbyFlare.tick(level)
        burst(level, avatar, particles)
    }

    private fun build(level: ClientLevel, particles: Boolean) {
        // does nothing while no charge is set.
        val from = chargeAt ?: return
        // returns this tick's step of the charge, or null once the charge is over, which drops the
        // charge and dims the flare.
        val at = charging.next(System.nanoTime())
        if (at == null) {
            chargeAt = null
            LobbyFlare.dim()
            return
        }
        for (note in ChimePlan.rise(at)) play(note)
        val reducedMotion = Motion.reduced
        // motes circle the origin; each one's angle, radius and height form the offset that glyph
        // adds to the position.
        for ((index, mote) in AnticipationPlan.motes(at, reducedMotion, particles).withIndex()) {
            val dx = cos(mote.angle)
            val dz = sin(mote.angle)
            glyph(level, from.x, from.y + 0.1, from.z, dx * mote.radius, mote.height, dz * mote.radius)
            // on even steps the first mote also sheds a rod with velocity (-dz, dx), at right
            // angles to its radius, so it drifts around the ring while it rises.
            if (index == 0 && at % 2 == 0) {
                rod(level, from.x + dx * mote.radius, from.y + mote.height - 0.45, from.z + dz * mote.radius, -dz * 0.035, 0.035, dx * 0.035)
            }
        }
    }

    /**
     * runs one step of the burst and advances step until the burst ends.
     */
    private fun burst(level: ClientLevel, avatar: LobbyAvatar?, particles: Boolean) {
        val at = step
        if (at < 0) return
        val from = origin
        // a gift runs through tick 34 and a cheer through tick 22, or through ChimePlan.LAST_TICK
        // if that is later; for example, with LAST_TICK at 30 a gift plays ticks 0..34 and a cheer
        // plays ticks 0..30.
        val last = if (from != null) maxOf(34, ChimePlan.LAST_TICK) else maxOf(22, ChimePlan.LAST_TICK)
        // the 5-second wall-clock limit also ends a burst whose ticks are called too slowly.
        if (at > last || System.nanoTime() - startedAt > STALE_NANOS) {
            step = -1
            origin = null
            crown = null
            return
        }

        // advanced before the cues run, so the next call moves on even if this one returns early.
        step = at + 1

        // the avatar waves only on the first tick, and only when it is settled.
        if (at == 0 && avatar != null && avatar.settled) LobbyEntrance.wave(avatar)

        // the first tick's notes were already played by start.
        if (at > 0) for (note in notes(at, from != null)) play(note)

        if (from != null) {
            // a gift plays only burst cues, and the avatar cheer is skipped.
            for (cue in BurstPlan.at(at, reduced, crown != null, particles)) cue(level, from, cue)
            return
        }

        for (cue in CelebrationPlan.at(at, reduced)) {
            // twinkles sound even with particles off, while the other beats need both particles
            // and an avatar.
            if (cue.kind == CelebrationBeat.TWINKLE) play(ChimeNote(at, ChimeSound.TWINKLE, TWINKLE_PITCH, TWINKLE_VOLUME)) else if (particles && avatar != null) cheer(level, avatar.position(), cue)
        }
    }

    /** the melody at [tick]: the burst melody for a gift, the arpeggio otherwise. */
    private fun notes(tick: Int, gift: Boolean): List<ChimeNote> = if (gift) ChimePlan.burst(tick, reduced) else ChimePlan.arpeggio(tick)

    /**
     * squared distance against SAME_SPOT, with no square root taken.
     */
    private fun Vec3.near(other: Vec3): Boolean {
        val x = x - other.x
        val y = y - other.y
        val z = z - other.z
        return x * x + y * y + z * z < SAME_SPOT
    }

    /** the body finished arriving and is standing quiet, playing no emote other than the wave. */
    private val LobbyAvatar.settled: Boolean get() {
        if (arrival != LobbyAvatar.Arrival.LANDED || pose != Pose.STANDING || spectral || dismissed) return false
        // an avatar with no emote playing counts as settled.
        val playing = (this as PlayerEmotesAccess).`polyplus$emoteController`().playing ?: return true
        return playing.id.toString() == WAVE_ID
    }

    /**
     * draws one burst cue around the origin lid.
     */
    private fun cue(level: ClientLevel, lid: Vec3, cue: BurstCue) {
        when (cue.kind) {
            // rods start within 0.12 blocks of the origin and rise at 0.2 to 0.32 per tick with
            // little sideways drift.
            BurstBeat.COLUMN -> repeat(cue.count) {
                rod(
                    level,
                    lid.x + Random.nextDouble(-0.12, 0.12), lid.y, lid.z + Random.nextDouble(-0.12, 0.12),
                    Random.nextDouble(-0.015, 0.015), Random.nextDouble(0.2, 0.32), Random.nextDouble(-0.015, 0.015),
                )
            }

            BurstBeat.SHOWER -> shower(level, lid.x, lid.y + 0.2, lid.z, cue.count, Random.nextDouble(0.1, 0.17))

            // confetti uses totem particles fanned outward at 0.06 to 0.2 and lifted at 0.35 to
            // 0.65.
            BurstBeat.CONFETTI -> repeat(cue.count) {
                val angle = Random.nextDouble(0.0, Math.PI * 2)
                val spread = Random.nextDouble(0.06, 0.2)
                spawn(
                    level,
                    CelebrationBeat.TOTEMS,
                    lid.x,
                    lid.y + 0.2,
                    lid.z,
                    cos(angle) * spread,
                    Random.nextDouble(0.35, 0.65),
                    sin(angle) * spread,
                )
            }

            // evenly spaced on a ring of 0.75, each jittered by up to 0.5 radians, at heights from
            // 0.3 below the origin to 1.3 above it.
            BurstBeat.GLEAMS -> repeat(cue.count) {
                val angle = Math.PI * 2 * it / cue.count + Random.nextDouble(-0.5, 0.5)
                gleam(level, lid.x + cos(angle) * 0.75, lid.y - 0.3 + Random.nextDouble(0.0, 1.6), lid.z + sin(angle) * 0.75)
            }

            BurstBeat.CROWN -> {
                val star = crown ?: return
                shower(level, star.x, star.y, star.z, cue.count, CROWN_SPEED)
                // integer division gives one glint for every three sparks, so a count below 3 adds
                // no glints.
                repeat(cue.count / 3) {
                    glint(
                        level,
                        star.x + Random.nextDouble(-GLINT_BOX, GLINT_BOX),
                        star.y + Random.nextDouble(-GLINT_BOX, GLINT_BOX),
                        star.z + Random.nextDouble(-GLINT_BOX, GLINT_BOX),
                    )
                }
            }

            BurstBeat.GLINT -> {
                val star = crown ?: return
                repeat(cue.count) {
                    glint(
                        level,
                        star.x + Random.nextDouble(-GLINT_BOX, GLINT_BOX),
                        star.y + Random.nextDouble(-GLINT_BOX, GLINT_BOX),
                        star.z + Random.nextDouble(-GLINT_BOX, GLINT_BOX),
                    )
                }
            }
        }
    }

    /** fires sparks spread evenly over a sphere along a golden-angle spiral. */
    private fun shower(level: ClientLevel, x: Double, y: Double, z: Double, count: Int, speed: Double) {
        // the golden angle, π(3−√5), about 2.4 radians between successive sparks.
        val golden = Math.PI * (3.0 - sqrt(5.0))
        repeat(count) {
            // the vertical part runs from near 1 down to near -1; with count 4 it is 0.75, 0.25,
            // -0.25 and -0.75.
            val rise = 1.0 - 2.0 * (it + 0.5) / count
            // the horizontal radius that makes each direction a unit vector before speed is
            // applied.
            val ring = sqrt(1.0 - rise * rise)
            val angle = golden * it + Random.nextDouble(0.0, 0.3)
            // each spark's speed varies by up to 15% either way.
            val jitter = speed * Random.nextDouble(0.85, 1.15)
            spark(
                level,
                x,
                y,
                z,
                cos(angle) * ring * jitter,
                rise * jitter,
                sin(angle) * ring * jitter,
            )
        }
    }

    /** spreads the cue's particles in a ring around the avatar standing at [feet]. */
    private fun cheer(level: ClientLevel, feet: Vec3, cue: CelebrationCue) {
        // with a count of 0 the loop never runs, so the division in the angle is never reached.
        repeat(cue.count) {
            // points evenly spaced around the circle, each moved by up to 0.4 radians.
            val angle = Math.PI * 2 * it / cue.count + Random.nextDouble(-0.4, 0.4)
            val dx = cos(angle)
            val dz = sin(angle)
            when (cue.kind) {
                CelebrationBeat.SPARKS -> {
                    val spread = Random.nextDouble(SPARK_SPREAD_MIN, SPARK_SPREAD_MAX)
                    spawn(
                        level,
                        cue.kind,
                        feet.x + dx * SPARK_RING,
                        feet.y + SPARK_HEIGHT,
                        feet.z + dz * SPARK_RING,
                        dx * spread,
                        Random.nextDouble(SPARK_LIFT_MIN, SPARK_LIFT_MAX),
                        dz * spread,
                    )
                }

                // totems start in a 0.6-block square at body height and fly outward while rising.
                CelebrationBeat.TOTEMS -> {
                    spawn(
                        level,
                        cue.kind,
                        feet.x + Random.nextDouble(-0.3, 0.3),
                        feet.y + TOTEM_HEIGHT,
                        feet.z + Random.nextDouble(-0.3, 0.3),
                        dx * TOTEM_SPREAD,
                        Random.nextDouble(TOTEM_LIFT_MIN, TOTEM_LIFT_MAX),
                        dz * TOTEM_SPREAD,
                    )
                }

                // gleams stand still on a 0.6 ring at heights from 0.2 to 2.0.
                CelebrationBeat.GLEAMS -> {
                    spawn(level, cue.kind, feet.x + dx * GLEAM_RING, feet.y + Random.nextDouble(GLEAM_LOW, GLEAM_HIGH), feet.z + dz * GLEAM_RING, 0.0, 0.0, 0.0)
                }

                // a twinkle has no particles; burst plays it as a sound.
                CelebrationBeat.TWINKLE -> {}
            }
        }
    }

    private fun spawn(level: ClientLevel, kind: CelebrationBeat, x: Double, y: Double, z: Double, vx: Double, vy: Double, vz: Double) {
        // GLEAMS, and anything else not listed, fall through to happy villager particles.
        val type = when (kind) {
            CelebrationBeat.SPARKS -> ParticleTypes.FIREWORK
            CelebrationBeat.TOTEMS -> ParticleTypes.TOTEM_OF_UNDYING
            else -> ParticleTypes.HAPPY_VILLAGER
        }
        level.addAlwaysVisibleParticle(type, x, y, z, vx, vy, vz)
    }

    // the velocity is used as an offset here; the glyph itself only drifts slowly upward.
    private fun glyph(level: ClientLevel, x: Double, y: Double, z: Double, vx: Double, vy: Double, vz: Double) {
        // the glyph appears at the offset position and then only drifts upward at 0.01.
        level.addAlwaysVisibleParticle(ParticleTypes.WAX_ON, x + vx, y + vy, z + vz, 0.0, 0.01, 0.0)
    }

    private fun rod(level: ClientLevel, x: Double, y: Double, z: Double, vx: Double, vy: Double, vz: Double) {
        // unlike glyph, the rod uses its vector as a real velocity.
        level.addAlwaysVisibleParticle(ParticleTypes.WAX_OFF, x, y, z, vx, vy, vz)
    }

    private fun spark(level: ClientLevel, x: Double, y: Double, z: Double, vx: Double, vy: Double, vz: Double) {
        level.addAlwaysVisibleParticle(ParticleTypes.FIREWORK, x, y, z, vx, vy, vz)
    }

    private fun gleam(level: ClientLevel, x: Double, y: Double, z: Double) {
        level.addAlwaysVisibleParticle(ParticleTypes.HAPPY_VILLAGER, x, y, z, 0.0, 0.0, 0.0)
    }

    private fun glint(level: ClientLevel, x: Double, y: Double, z: Double) {
        level.addAlwaysVisibleParticle(ParticleTypes.WAX_ON, x, y, z, 0.0, 0.0, 0.0)
    }

    /**
     * maps each chime sound to a note block or firework sound.
     */
    private fun play(note: ChimeNote) {
        val event = when (note.sound) {
            ChimeSound.BELL -> SoundEvents.NOTE_BLOCK_BELL.value()
            ChimeSound.CHIME -> SoundEvents.NOTE_BLOCK_CHIME.value()
            ChimeSound.BLAST -> SoundEvents.FIREWORK_ROCKET_BLAST
            ChimeSound.TWINKLE -> SoundEvents.FIREWORK_ROCKET_TWINKLE
        }
        // forUI plays the sound without a world position, so its volume does not depend on where
        // the camera is.
        Minecraft.getInstance().soundManager.play(SimpleSoundInstance.forUI(event, note.pitch, note.volume))
    }
}

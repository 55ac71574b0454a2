/*
 * Computes per-player state signals on the client, such as sneaking, rain, biome temperature and
 * dimension, and stores them in PlayerSignalRecord objects kept per UUID for render states to
 * read. Render extraction calls extract, which prefers a preview record and otherwise calls
 * sample; sample refreshes a record through tick only when isTracking reports false, then
 * interpolates it with the partial tick. Swing starts add to a swing count and may raise an
 * attack-swing event after a cone test against nearby living entities. A tick-end handler feeds
 * jump detection for players that already have records, and readers fall back to NEUTRAL when no
 * record exists.
 */
package org.melmevik.polyplus.client.cosmetics.signals

import java.util.HashMap
import java.util.UUID
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.core.BlockPos
import net.minecraft.resources.ResourceKey
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.player.Player
import net.minecraft.world.level.Level
import net.minecraft.world.level.biome.Biome
import net.minecraft.world.level.biome.Biomes
import net.minecraft.world.phys.AABB
import org.melmevik.oneconfig.api.event.v1.events.TickEvent
import org.melmevik.oneconfig.api.event.v1.invoke.EventHandler
import org.melmevik.polyplus.client.cosmetics.access.PlayerEmotesAccess
import org.melmevik.polyplus.client.gui.preview.PreviewTryOn

object PlayerSignals {
    /**
     * Slot indices into a record; SIGNAL_NAMES must list the names in this same order.
     */
    const val IS_SNEAKING: Int = 0
    const val IS_SPRINTING: Int = 1
    const val IS_SWIMMING: Int = 2
    const val IS_IN_WATER: Int = 3
    const val IS_IN_RAIN: Int = 4
    const val IS_IN_SNOW: Int = 5
    const val IS_ON_FIRE: Int = 6
    const val IS_HURT: Int = 7
    const val IS_GLIDING: Int = 8
    const val IS_FLYING: Int = 9
    const val IS_FALLING: Int = 10
    const val IS_ON_GROUND: Int = 11
    const val IS_RIDING: Int = 12
    const val IS_SLEEPING: Int = 13
    const val IS_EMOTING: Int = 14
    const val IS_IN_COMBAT: Int = 15
    const val IS_MOVING: Int = 16
    const val GROUND_SPEED: Int = 17
    const val VERTICAL_SPEED: Int = 18
    const val TIME_OF_DAY: Int = 19
    const val BIOME_TEMPERATURE: Int = 20
    const val IS_IN_OCEAN: Int = 21
    const val DIMENSION: Int = 22
    const val SIGNAL_COUNT: Int = 23

    /**
     * YAW_SPEED reuses index 23 because it is a query past the last signal, so QUERY_NAMES has one
     * more entry than SIGNAL_NAMES.
     */
    const val YAW_SPEED: Int = 23
    const val QUERY_COUNT: Int = 24

    /**
     * Each event constant is a distinct power of two, so each one occupies its own bit.
     */
    const val EVENT_HURT: Int = 1
    const val EVENT_ATTACK_SWING: Int = 2
    const val EVENT_DEATH: Int = 4
    const val EVENT_RESPAWN: Int = 8
    const val EVENT_DIMENSION_CHANGE: Int = 16
    const val EVENT_SLEEP: Int = 32
    const val EVENT_JUMP: Int = 64

    const val READER_COSMETICS: Int = 0
    const val READER_NAMEPLATES: Int = 1
    const val READER_PETS: Int = 2
    const val READER_HANDS: Int = 3
    const val READERS: Int = 4

    const val TICKS_PER_SECOND: Double = 20.0

    /**
     * REACH sets both the half-size of the search box and the distance limit in inCone, which
     * compares it squared (20.25).
     */
    private const val REACH = 4.5
    // cos(30°): half-angle of the attack cone
    private const val CONE_COS = 0.8660254037844387
    /**
     * Distances below EPSILON count as zero, which means the eye lies on or inside the target box.
     */
    private const val EPSILON = 1.0e-6

    /**
     * Thresholds used by finish: flying needs at least 10 air ticks with |vertical| <= 0.1, and
     * falling needs at least 4 air ticks with vertical < -0.5.
     */
    private const val FLYING_AIR_TICKS = 10
    private const val FALLING_AIR_TICKS = 4
    private const val HOVER_SPEED = 0.1f
    private const val FALL_SPEED = -0.5f
    private const val MOVING_SPEED = 0.05f
    private const val DAY_TICKS = 24_000L
    private const val NEUTRAL_TIME_OF_DAY = 0.25f
    private const val NEUTRAL_TEMPERATURE = 0.8f

    /**
     * Pruning runs at most once every 10 s and drops records not seen for 60 s.
     */
    private const val PRUNE_MILLIS = 10_000L
    private const val STALE_MILLIS = 60_000L

    @JvmField
    val SIGNAL_NAMES: Array<String> = arrayOf(
        "is_sneaking", "is_sprinting", "is_swimming", "is_in_water", "is_in_rain",
        "is_in_snow", "is_on_fire", "is_hurt", "is_gliding", "is_flying",
        "is_falling", "is_on_ground", "is_riding", "is_sleeping", "is_emoting",
        "is_in_combat", "is_moving", "ground_speed", "vertical_speed",
        "time_of_day", "biome_temperature", "is_in_ocean", "dimension",
    )

    @JvmField
    val QUERY_NAMES: Array<String> = SIGNAL_NAMES + "yaw_speed"

    /**
     * Maps each query name to its position in QUERY_NAMES.
     */
    private val queryIndices: MutableMap<String, Int> = HashMap<String, Int>().also {
        QUERY_NAMES.forEachIndexed { index, name -> it.put(name, index) }
    }

    /**
     * Returns -1 for unknown names; for example, "yaw_speed" gives 23 and "is_sneaking" gives 0.
     */
    fun queryIndex(name: String): Int {
        val integer = queryIndices.get(name)
        return integer?.toInt() ?: -1
    }

    /**
     * One shared instance is returned by every fallback, so writing to it would change what every
     * reader sees.
     */
    @JvmField
    val NEUTRAL: PlayerSignalRecord = PlayerSignalRecord().apply {
        set(IS_ON_GROUND, true)
        set(TIME_OF_DAY, NEUTRAL_TIME_OF_DAY)
        set(BIOME_TEMPERATURE, NEUTRAL_TEMPERATURE)
    }

    private val records: HashMap<UUID, PlayerSignalRecord> = HashMap<UUID, PlayerSignalRecord>()
    private var lastPrune: Long = 0L

    /**
     * Registers the tick-end handler when the object is first initialised; returning false from
     * handle does not cancel the event.
     */
    init {
        object : EventHandler<TickEvent.End>() {
            override fun handle(event: TickEvent.End): Boolean {
                tickJumps()
                return false
            }

            override fun getEventClass(): Class<TickEvent.End> = TickEvent.End::class.java
        }.register()
    }

    @JvmStatic
    fun of(state: Any?): PlayerSignalRecord {
        val access = state as? PlayerSignalsRenderAccess
        if (access != null) {
            val record = access.`polyplus$signals`()
            if (record != null) {
                return record
            }
        }
        return NEUTRAL
    }

    /**
     * Prunes before the lookup and refreshes seen afterwards, so a record in active use is never
     * removed. Because lastPrune starts at 0, the first call always prunes.
     */
    private fun record(id: UUID): PlayerSignalRecord {
        val now = System.currentTimeMillis()
        if (now - lastPrune > PRUNE_MILLIS) {
            lastPrune = now
            records.values.removeIf { now - it.seen > STALE_MILLIS }
        }
        val record = records.getOrPut(id) { PlayerSignalRecord() }
        record.seen = now
        return record
    }

    /**
     * Every swing is counted, but the attack-swing event is raised only when a target lies in the
     * cone.
     */
    private fun queueSwing(id: UUID, attack: Boolean) {
        val record = record(id)
        record.swings++
        if (attack) record.raise(EVENT_ATTACK_SWING)
    }

    @JvmStatic
    fun onSwingStart(entity: LivingEntity) {
        // Ignores non-players and entities that belong to a level other than the current client
        // level.
        if (entity !is Player) return
        val level = Minecraft.getInstance().level ?: return
        if (entity.level() !== level) return
        queueSwing(entity.getUUID(), hasTargetInCone(entity, level))
    }

    /**
     * Only players that already have records, created by sample or queueSwing, get takeoff
     * updates. Flying is known only for the local player, and free excludes water, riding, lava,
     * climbing, elytra and creative flight.
     */
    private fun tickJumps() {
        if (records.isEmpty()) return
        val mc = Minecraft.getInstance()
        val level = mc.level ?: return
        for (player in level.players()) {
            val record = records.get(player.getUUID()) ?: continue
            val flying = player === mc.player && player.getAbilities().flying
            val free = !player.isInWater() && !player.isPassenger() && !player.isInLava() &&
                    !player.onClimbable() && !player.isFallFlying() && !flying
            record.takeoff(player, player.tickCount, player.getY(), player.onGround(), free)
        }
    }

    @JvmStatic
    fun extract(entity: Entity, state: PlayerSignalsRenderAccess, partialTick: Float) {
        // A record from the preview takes precedence; non-player entities get NEUTRAL.
        val record = PreviewTryOn.lobbySignals(entity)
            ?: if (entity is Player) sample(entity, partialTick) else NEUTRAL
        state.`polyplus$setSignals`(record)
    }

    @JvmStatic
    fun sample(player: Player, partialTick: Float): PlayerSignalRecord {
        val level = Minecraft.getInstance().level ?: return NEUTRAL
        // Returns NEUTRAL when there is no level or when this object is not the live entity
        // registered under its id in the current level.
        if (player.level() !== level || level.getEntity(player.getId()) !== player) return NEUTRAL

        val record = record(player.getUUID())
        // tick runs only when isTracking returns false for this tickCount, while interpolation
        // runs on every call.
        if (!record.isTracking(player, player.tickCount)) tick(record, player, level)
        record.interpolate(partialTick)
        return record
    }

    private fun tick(record: PlayerSignalRecord, player: Player, level: ClientLevel) {
        // begin must run first: its returned elapsed value feeds both timeOfDay and airborne
        // below.
        val elapsed = record.begin(player, level, player.tickCount, player.getX(), player.getY(), player.getZ(), player.getYRot())
        record.edges(player.hurtTime, player.deathTime, player.isSleeping())

        val feet = player.blockPosition()
        // The block at the top of the bounding box is checked as well, so rain counts when either
        // the feet or the head position is rained on.
        val head = BlockPos.containing(player.getX(), player.getBoundingBox().maxY, player.getZ())
        val biome = level.getBiome(feet)
        val inWater = player.isInWater()
        val riding: Boolean = player.isPassenger()
        val onGround = player.onGround()

        record[IS_SNEAKING] = player.isCrouching()
        record[IS_SPRINTING] = player.isSprinting()
        record[IS_SWIMMING] = player.isSwimming()
        record[IS_IN_WATER] = inWater
        record[IS_IN_RAIN] = level.isRainingAt(feet) || level.isRainingAt(head)
        record[IS_IN_SNOW] = snowsAt(level, head)
        record[IS_ON_FIRE] = player.displayFireAnimation()
        record[IS_HURT] = player.hurtTime > 0
        record[IS_SLEEPING] = player.isSleeping()
        record[IS_EMOTING] = emoting(player)
        record[BIOME_TEMPERATURE] = biome.value().getBaseTemperature()
        // True when the biome at the feet matches any of the nine ocean keys.
        record[IS_IN_OCEAN] = OCEANS.any { biome.`is`(it) }
        record[DIMENSION] = dimension(level).toFloat()

        record.timeOfDay(dayFraction(dayTime(level)), elapsed)

        // localFlying stays null for remote players, so finish has to infer flight from air time
        // and vertical speed.
        val airborne = !onGround && !inWater && !riding && !player.isInLava() && !player.onClimbable()
        val localFlying = if (player === Minecraft.getInstance().player) player.getAbilities().flying else null
        finish(record, elapsed, onGround, airborne, localFlying, player.isFallFlying(), riding)
    }

    private val OCEANS: Array<ResourceKey<Biome>> = arrayOf(
        Biomes.OCEAN, Biomes.DEEP_OCEAN, Biomes.WARM_OCEAN, Biomes.LUKEWARM_OCEAN,
        Biomes.DEEP_LUKEWARM_OCEAN, Biomes.COLD_OCEAN, Biomes.DEEP_COLD_OCEAN,
        Biomes.FROZEN_OCEAN, Biomes.DEEP_FROZEN_OCEAN,
    )

    /**
     * Encodes the overworld as 0, the nether as 1 and the end as 2; any other dimension gives -1.
     */
    private fun dimension(level: ClientLevel): Int {
        val key = level.dimension()
        return when {
            key == Level.OVERWORLD -> 0
            key == Level.NETHER -> 1
            key == Level.END -> 2
            else -> -1
        }
    }

    /**
     * False when the player lacks the access interface or has no emote controller.
     */
    private fun emoting(player: Player?): Boolean {
        val access = player as? PlayerEmotesAccess
        if (access != null) {
            val controller = access.`polyplus$emoteController`()
            if (controller != null) {
                return controller.isActive
            }
        }
        return false
    }

    /**
     * floorMod keeps negative times in range: 6000 gives 0.25, and -6000 gives 18000 / 24000 =
     * 0.75.
     */
    private fun dayFraction(time: Long) = Math.floorMod(time, DAY_TICKS).toFloat() / DAY_TICKS

    private fun finish(
        record: PlayerSignalRecord,
        elapsed: Int,
        onGround: Boolean,
        airborne: Boolean,
        localFlying: Boolean?,
        gliding: Boolean,
        riding: Boolean,
    ) {
        record.airborne(airborne, elapsed)
        val vertical = record.verticalSpeed
        // For example, 12 air ticks with vertical 0.05, while neither gliding nor riding, gives
        // flying = true.
        val flying = localFlying ?: (record.airTicks >= FLYING_AIR_TICKS && !gliding && !riding && abs(vertical) <= HOVER_SPEED)
        // For example, 5 air ticks with vertical -0.8 counts as falling, unless the player is
        // gliding or flying.
        val falling = record.airTicks >= FALLING_AIR_TICKS && vertical < FALL_SPEED && !gliding && !flying

        record[IS_ON_GROUND] = onGround
        record[IS_RIDING] = riding
        record[IS_GLIDING] = gliding
        record[IS_FLYING] = flying
        record[IS_FALLING] = falling
        record[IS_IN_COMBAT] = false
        // Moving means a ground speed above 0.05.
        record[IS_MOVING] = record.groundSpeed > MOVING_SPEED
    }

    private fun dayTime(level: ClientLevel): Long = level.getDefaultClockTime()

    private fun snowsAt(level: ClientLevel, pos: BlockPos): Boolean {
        return level.precipitationAt(pos) == Biome.Precipitation.SNOW
    }

    /**
     * Searches a cube of side 9 centred on the player's X, eye Y and Z. It skips the player
     * itself, removed, spectating and dying entities, and its own passengers or vehicle, and aims
     * with the head yaw.
     */
    private fun hasTargetInCone(player: Player, level: ClientLevel): Boolean {
        val eyeX = player.getX()
        val eyeY = player.getEyeY()
        val eyeZ = player.getZ()
        val box = AABB(eyeX - REACH, eyeY - REACH, eyeZ - REACH, eyeX + REACH, eyeY + REACH, eyeZ + REACH)
        for (target in level.getEntitiesOfClass<LivingEntity?>(LivingEntity::class.java, box)) {
            if (target === player || target!!.isRemoved() || target.isSpectator() || target.deathTime > 0) continue
            if (player.hasPassenger(target) || player.getVehicle() === target) continue

            val targetBox = target.getBoundingBox()
            if (inCone(
                    eyeX, eyeY, eyeZ,
                    player.yHeadRot, player.getXRot(),
                    targetBox.minX, targetBox.minY, targetBox.minZ,
                    targetBox.maxX, targetBox.maxY, targetBox.maxZ,
                )
            ) {
                return true
            }
        }
        return false
    }

    // Within reach, and either the nearest point or the centre of the box lies inside the look cone
    private fun inCone(
        eyeX: Double, eyeY: Double, eyeZ: Double,
        yawDegrees: Float, pitchDegrees: Float,
        minX: Double, minY: Double, minZ: Double,
        maxX: Double, maxY: Double, maxZ: Double,
    ): Boolean {
        // Clamping the eye into the box gives the box's nearest point, and subtracting the eye
        // gives the offset to it.
        val nearX = eyeX.coerceIn(minX, maxX) - eyeX
        val nearY = eyeY.coerceIn(minY, maxY) - eyeY
        val nearZ = eyeZ.coerceIn(minZ, maxZ) - eyeZ
        val near = nearX * nearX + nearY * nearY + nearZ * nearZ
        // A nearest point at offset (3, 0, 4) has a squared distance of 25, which exceeds 20.25,
        // so that target is rejected.
        if (near > REACH * REACH) return false
        if (near < EPSILON) return true

        val yaw = Math.toRadians(yawDegrees.toDouble())
        val pitch = Math.toRadians(pitchDegrees.toDouble())
        // Yaw 0 with pitch 0 gives a look vector of (0, 0, 1); pitch 90 gives (0, -1, 0), which
        // points straight down.
        val lookX = -sin(yaw) * cos(pitch)
        val lookY = -sin(pitch)
        val lookZ = cos(yaw) * cos(pitch)

        // The box centre is tried as a second direction, so a wide target whose nearest point lies
        // off-axis can still count.
        return facing(lookX, lookY, lookZ, nearX, nearY, nearZ) ||
                facing(
                    lookX, lookY, lookZ,
                    (minX + maxX) / 2 - eyeX,
                    (minY + maxY) / 2 - eyeY,
                    (minZ + maxZ) / 2 - eyeZ,
                )
    }

    /**
     * Compares the cosine of the angle between the unit look vector and the offset with cos 30°.
     * Looking along (0, 0, 1), an offset of (0, 0, 2) gives 1 and passes, while (2, 0, 2) gives
     * about 0.707 and fails.
     */
    private fun facing(lookX: Double, lookY: Double, lookZ: Double, x: Double, y: Double, z: Double): Boolean {
        val length = sqrt(x * x + y * y + z * z)
        return length < EPSILON || (lookX * x + lookY * y + lookZ * z) / length >= CONE_COS
    }
}

// Stand-in for Minecraft's client-side world (host class, not rebuilt): its chunks (and the blocks
// placed where none is loaded), its entities, its clocks, a ray clipped against its blocks, and
// plain light and chunk stand-ins; a world joined from its save has the ground of its superflat layers
// (the stand-in's server generates no other terrain), from the level's floor up, in every chunk.
package net.minecraft.client.multiplayer

import java.util.UUID
import java.util.function.Predicate
import kotlin.math.abs
import kotlin.math.floor
import net.minecraft.client.player.AbstractClientPlayer
import net.minecraft.core.BlockPos
import net.minecraft.core.particles.ParticleOptions
import net.minecraft.core.Direction
import net.minecraft.core.SectionPos
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.player.Player
import net.minecraft.world.level.Level
import net.minecraft.world.level.ClipContext
import net.minecraft.world.level.LightLayer
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.level.chunk.PalettedContainerFactory
import net.minecraft.world.level.lighting.LevelLightEngine
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.BlockHitResult
import net.minecraft.world.phys.Vec3
import net.minecraft.world.phys.shapes.VoxelShape

class ClientLevel() : Level() {
    private val blocks = HashMap<BlockPos, BlockState>()
    private val entities = ArrayList<Entity>()
    var gameTime = 0L
        private set
    val lightEngine = LevelLightEngine(MIN_SECTION + SECTIONS + 1)
    val chunkSource = ClientChunkCache(this)
    private val containers = PalettedContainerFactory()
    private var dimension: net.minecraft.resources.ResourceKey<Level> = Level.OVERWORLD
    private var dimensionType: net.minecraft.core.Holder<net.minecraft.world.level.dimension.DimensionType>? = null
    var levelData = ClientLevelData(net.minecraft.world.Difficulty.NORMAL, false, false)
        private set
    private val clockManager = net.minecraft.client.ClientClockManager { gameTime }
    private val tickRateManager = net.minecraft.world.TickRateManager()

    /** A level for [connection]'s world, as the game makes one on joining (or the lobby does for its scene). */
    constructor(
        connection: ClientPacketListener,
        data: ClientLevelData,
        dimension: net.minecraft.resources.ResourceKey<Level>,
        dimensionType: net.minecraft.core.Holder<net.minecraft.world.level.dimension.DimensionType>,
        viewDistance: Int,
        simulationDistance: Int,
        extractor: net.minecraft.client.renderer.extract.LevelExtractor,
        isDebug: Boolean,
        biomeZoomSeed: Long,
        seaLevel: Int,
    ) : this() {
        this.levelData = data
        this.dimension = dimension
        this.dimensionType = dimensionType
        // OneConfig's world load, which its hook on this constructor posts.
        org.melmevik.oneconfig.api.event.v1.EventManager.post(org.melmevik.oneconfig.api.event.v1.events.WorldEvent.Load)
    }

    /** The blocks of the ground's column, bottom first; none for a level the server sends chunk by chunk. */
    private var ground: List<BlockState> = emptyList()

    /** A joined world's level, its ground laid out by [flat]. */
    constructor(flat: net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings) : this() {
        ground = flat.getLayers()
    }

    /** The chunk at [x], [z] of the ground, as the world's server generates and sends it; null without a ground. */
    internal fun groundChunk(x: Int, z: Int): net.minecraft.world.level.chunk.LevelChunk? {
        if (ground.isEmpty()) return null
        val pos = net.minecraft.world.level.ChunkPos(x, z)
        val chunk = net.minecraft.world.level.chunk.LevelChunk(
            this, pos, net.minecraft.world.level.chunk.UpgradeData.EMPTY, net.minecraft.world.ticks.LevelChunkTicks(),
            net.minecraft.world.ticks.LevelChunkTicks(), 0L, Array(SECTIONS) { net.minecraft.world.level.chunk.LevelChunkSection(containers) }, null, null,
        )
        for (type in net.minecraft.world.level.levelgen.Heightmap.Types.values()) chunk.heightmaps[type] = net.minecraft.world.level.levelgen.Heightmap(chunk, type)
        for ((index, state) in ground.withIndex()) for (bx in 0..15) for (bz in 0..15) {
            chunk.setBlockState(BlockPos(pos.getMinBlockX() + bx, minY + index, pos.getMinBlockZ() + bz), state)
        }
        return chunk
    }

    /** The level's settings as the server sent them. */
    class ClientLevelData(val difficulty: net.minecraft.world.Difficulty, val isHardcore: Boolean, val isFlat: Boolean) {
        var isDifficultyLocked = false
    }

    val difficulty: net.minecraft.world.Difficulty get() = levelData.difficulty

    fun enabledFeatures(): net.minecraft.world.flag.FeatureFlagSet = net.minecraft.world.flag.FeatureFlags.DEFAULT_FLAGS

    fun clockManager(): net.minecraft.client.ClientClockManager = clockManager

    fun tickRateManager(): net.minecraft.world.TickRateManager = tickRateManager

    /** The time of the dimension's default clock: the game time until the server sets the clock. */
    @get:JvmName("defaultClockTimeProperty")
    val defaultClockTime: Long
        get() = dimensionType().defaultClock().orElse(null)?.let { clockManager.getTotalTicks(it) } ?: gameTime

    fun getDefaultClockTime(): Long = defaultClockTime

    /** How much the sky is darkened (0 at noon, 11 at midnight), from the default clock's time of day. */
    override val skyDarken: Int
        get() {
            val angle = (((defaultClockTime % 24000L + 24000L) % 24000L) / 24000.0 - 0.25).let { it - kotlin.math.floor(it) }
            val celestial = (angle * 2.0 + (0.5 - kotlin.math.cos(angle * Math.PI) / 2.0)) / 3.0
            val light = 1.0 - (kotlin.math.cos(celestial * Math.PI * 2.0) * 2.0 + 0.5).coerceIn(0.0, 1.0)
            return (light * 11.0).toInt()
        }

    /** The stand-in has no weather. */
    fun isRainingAt(pos: BlockPos): Boolean = false

    fun precipitationAt(pos: BlockPos): net.minecraft.world.level.biome.Biome.Precipitation = net.minecraft.world.level.biome.Biome.Precipitation.NONE

    fun isTickingEntity(entity: Entity): Boolean = !entity.isRemoved()

    /** One tick of [entity] that rides nothing. */
    fun tickNonPassenger(entity: Entity) {
        entity.setOldPosAndRot()
        entity.tickCount++
        entity.tick()
    }

    /** One tick of the level: the game time advances while [hasTimeLeft] allows. */
    fun tick(hasTimeLeft: java.util.function.BooleanSupplier) {
        if (hasTimeLeft.asBoolean && tickRateManager.runsNormally()) {
            gameTime++
            clockManager.tick()
        }
    }

    /** The block entities of the stand-in do nothing by ticks. */
    fun tickBlockEntities() {}

    /** Per-frame upkeep; the stand-in has no queued work. */
    fun update() {}

    fun close() {
        entities.clear()
    }

    fun hasChunk(x: Int, z: Int): Boolean = chunkSource.hasChunk(x, z)

    /** The height [type] gives at [x], [z]: from the loaded chunk's heightmap, the level's bottom where none is loaded. */
    fun getHeight(type: net.minecraft.world.level.levelgen.Heightmap.Types, x: Int, z: Int): Int =
        chunkSource.getChunk(x shr 4, z shr 4, net.minecraft.world.level.chunk.status.ChunkStatus.FULL, false)
            ?.let { it.getHeight(type, x and 15, z and 15) + 1 } ?: minY

    val minSectionY: Int get() = MIN_SECTION

    val maxSectionY: Int get() = MIN_SECTION + SECTIONS - 1

    fun setTimeFromServer(gameTime: Long) {
        this.gameTime = gameTime
    }

    fun palettedContainerFactory(): PalettedContainerFactory = containers

    fun getSectionYFromSectionIndex(index: Int): Int = MIN_SECTION + index

    fun setBlock(pos: BlockPos, state: BlockState, flags: Int): Boolean {
        val chunk = chunkAt(pos)
        if (chunk != null) chunk.setBlockState(pos, state) else blocks[pos.immutable()] = state
        return true
    }

    private fun chunkAt(pos: BlockPos) = chunkSource.getChunk(pos.x shr 4, pos.z shr 4, net.minecraft.world.level.chunk.status.ChunkStatus.FULL, false)

    /** The block in a loaded chunk, else one set while no chunk held its place, else air. */
    override fun getBlockState(pos: BlockPos): BlockState = chunkAt(pos)?.getBlockState(pos) ?: blocks[pos] ?: AIR

    /** The number of 16-block sections in a column. */
    val sectionsCount: Int get() = SECTIONS

    fun getSectionIndexFromSectionY(sectionY: Int): Int = sectionY - MIN_SECTION

    val seaLevel: Int get() = 63

    val scoreboard = net.minecraft.world.scores.Scoreboard()

    fun entitiesForRendering(): Iterable<Entity> = entities.toList()

    fun registryAccess(): net.minecraft.core.RegistryAccess = net.minecraft.core.RegistryAccess.Builtin

    /** The overworld, lit by the sky. */
    fun dimension(): net.minecraft.resources.ResourceKey<Level> = dimension

    fun dimensionType(): net.minecraft.world.level.dimension.DimensionType = dimensionType?.value() ?:
        registryAccess().lookupOrThrow(net.minecraft.core.registries.Registries.DIMENSION_TYPE)
            .getOrThrow(net.minecraft.world.level.dimension.BuiltinDimensionTypes.OVERWORLD).value()

    /** Plains everywhere: the stand-in generates no biomes. */
    fun getBiome(pos: BlockPos): net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> =
        registryAccess().lookupOrThrow(net.minecraft.core.registries.Registries.BIOME).getOrThrow(net.minecraft.world.level.biome.Biomes.PLAINS)

    fun addAlwaysVisibleParticle(options: net.minecraft.core.particles.ParticleOptions, x: Double, y: Double, z: Double, dx: Double, dy: Double, dz: Double) {
        net.minecraft.client.Minecraft.getInstance().particleEngine.createParticle(options, x, y, z, dx, dy, dz)
    }

    /** The collision shapes, in place, of the blocks whose cells [box] meets. */
    fun getBlockCollisions(entity: Entity?, box: AABB): List<VoxelShape> =
        BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ), BlockPos.containing(box.maxX, box.maxY, box.maxZ))
            .map { getBlockState(it).getCollisionShape(this, it).move(it.x.toDouble(), it.y.toDouble(), it.z.toDouble()) }
            .filterNot { it.isEmpty }

    /** The light of [layer] at [pos] as the light engine holds it: full sky and no block light where it holds none. */
    fun getBrightness(layer: LightLayer, pos: BlockPos): Int {
        val section = SectionPos(pos.x shr 4, pos.y shr 4, pos.z shr 4)
        val data = lightEngine.getLayerListener(layer).getDataLayerData(section)
            ?: return if (layer == LightLayer.SKY) 15 else 0
        return data.get(pos.x and 15, pos.y and 15, pos.z and 15)
    }

    fun addEntity(entity: Entity) {
        entity.setLevel(this)
        entities.add(entity)
    }

    fun removeEntity(id: Int, reason: Entity.RemovalReason) {
        entities.firstOrNull { it.id == id }?.let {
            it.remove(reason)
            entities.remove(it)
        }
    }

    /** The players in this world. */
    fun players(): List<Player> = entities.filterIsInstance<Player>()

    fun getEntity(id: Int): Entity? = entities.firstOrNull { it.id == id }

    fun getPlayerByUUID(uuid: UUID): Player? = players().firstOrNull { it.getUUID() == uuid }

    /** The entities of [type] whose boxes meet [box]. */
    fun <T : Entity?> getEntitiesOfClass(type: Class<out T>, box: AABB): List<T> =
        entities.filter { type.isInstance(it) && it.getBoundingBox().intersects(box) }.map { type.cast(it) }

    /** The lowest block height: sections start at [MIN_SECTION]. */
    override val minY: Int get() = MIN_SECTION * 16

    override val height: Int get() = SECTIONS * 16

    /** The particles spawned lately (the newest 256): no particle engine draws them here. */
    val particles = ArrayDeque<Pair<ParticleOptions, Vec3>>()

    fun addParticle(options: ParticleOptions, x: Double, y: Double, z: Double, vx: Double, vy: Double, vz: Double) {
        if (particles.size == 256) particles.removeFirst()
        particles.addLast(options to Vec3(x, y, z))
    }

    /** Whether the chunk at [pos] is loaded: every chunk this level holds is. */
    fun isLoaded(pos: BlockPos): Boolean = true

    /** The entities other than [except] whose boxes meet [box] and that pass [filter]. */
    fun getEntities(except: Entity?, box: AABB, filter: Predicate<in Entity>): List<Entity> =
        entities.filter { it !== except && it.getBoundingBox().intersects(box) && filter.test(it) }


    /** Intermediary names of [clip], [getEntities] and [getBlockState]. */
    fun method_17742(context: ClipContext): BlockHitResult = clip(context)
    fun method_8333(except: Entity?, box: AABB, filter: Predicate<in Entity>): List<Entity> = getEntities(except, box, filter)
    fun method_8320(pos: BlockPos): BlockState = getBlockState(pos)
    fun method_8469(id: Int): Entity? = getEntity(id)
    fun method_53875(entity: Entity) = addEntity(entity)
    fun method_18470(uuid: UUID): Player? = getPlayerByUUID(uuid)
    fun method_18456(): List<AbstractClientPlayer> = players().filterIsInstance<AbstractClientPlayer>()
    /** Legacy (hashed) name of the players list. */
    val f_51003174: List<AbstractClientPlayer> get() = method_18456()
    fun method_8510(): Long = gameTime
    fun method_8335(except: Entity?, box: AABB): List<Entity> = getEntities(except, box) { true }
    fun method_27983(): net.minecraft.resources.ResourceKey<Level> = dimension()
    fun method_54719(): net.minecraft.world.TickRateManager = tickRateManager()
    fun method_8316(pos: BlockPos): net.minecraft.world.level.material.FluidState = getBlockState(pos).getFluidState()
    fun method_22340(pos: BlockPos): Boolean = isLoaded(pos)
    fun method_8406(options: ParticleOptions, x: Double, y: Double, z: Double, vx: Double, vy: Double, vz: Double) =
        addParticle(options, x, y, z, vx, vy, vz)
    fun method_8494(options: ParticleOptions, x: Double, y: Double, z: Double, vx: Double, vy: Double, vz: Double) =
        addAlwaysVisibleParticle(options, x, y, z, vx, vy, vz)
    fun method_8652(pos: BlockPos, state: BlockState, flags: Int): Boolean = setBlock(pos, state, flags)
    fun method_22336(): LevelLightEngine = lightEngine
    fun method_18113(x: Int, y: Int, z: Int) = setSectionDirtyWithNeighbors(x, y, z)

    /** Marks the section at [x], [y], [z] and its neighbours for redrawing: the stand-in keeps no drawn sections. */
    fun setSectionDirtyWithNeighbors(x: Int, y: Int, z: Int) {}

    companion object {
        val DEFAULT_QUIT_MESSAGE: net.minecraft.network.chat.Component = net.minecraft.network.chat.Component.translatable("multiplayer.status.quitting")

        private const val MIN_SECTION = -4
        private const val SECTIONS = 24
        private val AIR = Blocks.AIR.defaultBlockState()

    }

    /** Closes the connection to the world's server with [reason]; the stand-in world has no connection. */
    fun disconnect(reason: net.minecraft.network.chat.Component) {}

    /** The sky's colour seen from [cameraPos] (ARGB): the stand-in's world keeps a clear midday sky. */
    fun getSkyColor(cameraPos: net.minecraft.world.phys.Vec3, partialTick: Float): Int = 0xFF78A7FF.toInt()

    /** Intermediary name of [getSkyColor]. */
    fun method_23777(cameraPos: net.minecraft.world.phys.Vec3, partialTick: Float): Int = getSkyColor(cameraPos, partialTick)

    /** Legacy (hashed) name of [disconnect], with the quitting message. */
    fun m_99760164() = disconnect(DEFAULT_QUIT_MESSAGE)
}

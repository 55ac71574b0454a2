package org.melmevik.polyplus.client.lobby

import com.mojang.blaze3d.pipeline.RenderTarget
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.Executor
import net.minecraft.SharedConstants
import net.minecraft.client.Camera
import net.minecraft.client.DeltaTracker
import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.renderer.GameRenderer
import net.minecraft.client.renderer.extract.LevelExtractor
import net.minecraft.client.renderer.state.GameRenderState
import net.minecraft.core.BlockPos
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.Connection
import net.minecraft.network.protocol.PacketFlow
import net.minecraft.world.entity.Entity
import net.minecraft.world.level.ChunkPos
import net.minecraft.world.level.block.entity.BlockEntity
import net.minecraft.world.level.chunk.LevelChunkSection
import net.minecraft.world.level.chunk.status.ChunkStatus
import net.minecraft.world.phys.Vec3
import org.melmevik.polyplus.mixin.client.access.ConnectionAccessor

internal object LobbyCompat {

	fun feet(entity: Entity): BlockPos = entity.blockPosition()

	/**
	 * Volatile so a read on another thread sees the latest value. A nested quietly sets it back to
	 * false when the inner block ends, even though the outer block is still running.
	 */
	@Volatile
	private var quiet = false

	/** Whether a [quietly] block is currently running. */
	@JvmStatic
	fun quietConnection(): Boolean = quiet

	/** Runs [block] with the quiet flag set true, then restored to false. */
	fun <T> quietly(block: () -> T): T {
		quiet = true
		// The reset sits in finally so a block that throws never leaves the flag set.
		try {
			return block()
		} finally {
			quiet = false
		}
	}

	/** Client-bound connection with a loopback address set. */
	fun offlineConnection(): Connection = Connection(PacketFlow.CLIENTBOUND).also {
		(it as ConnectionAccessor).`polyplus$setAddress`(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
	}

	/** Block containing a world point. */
	fun blockAt(point: Vec3): BlockPos = BlockPos.containing(point)

	/** Block containing a (double) coordinate triple. */
	fun blockAt(x: Double, y: Double, z: Double): BlockPos = BlockPos.containing(x, y, z)

	/** Iterates every block position in the inclusive box spanned by [from] and [to]. */
	fun between(from: BlockPos, to: BlockPos): Iterable<BlockPos> = BlockPos.betweenClosed(from, to)

	/** Executor that runs work on the client thread. */
	fun mainExecutor(mc: Minecraft): Executor = mc

	/** Current world game time. */
	fun gameTime(level: ClientLevel): Long = level.gameTime

	/** Removes [entity] from [level] as discarded. */
	fun removeEntity(level: ClientLevel, entity: Entity) {
		// Removal goes by the entity's id.
		level.removeEntity(entity.id, Entity.RemovalReason.DISCARDED)
	}

	/** Raw cursor X coordinate. */
	fun mouseX(mc: Minecraft): Double = mc.mouseHandler.xpos()

	/** Raw cursor Y coordinate. */
	fun mouseY(mc: Minecraft): Double = mc.mouseHandler.ypos()

	/** True once all sections are rendered and at least one section was drawn. */
	fun sectionsDone(mc: Minecraft): Boolean =
		mc.levelRenderer.hasRenderedAllSections() && levelSink(mc).countRenderedSections() > 0

	/** Number of sections rendered by the level extractor. */
	fun renderedSections(mc: Minecraft): Int = levelSink(mc).countRenderedSections()

	// Upper bound on light update passes per drain.
	private const val MAX_LIGHT_PASSES = 64

	private const val SODIUM_HAS_LIGHT_DATA = 2 // Sodium's light-data status flag

	/**
	 * Looked up once, on first use. This stays null when the Sodium classes or methods can't be
	 * found, and lightReady then skips it.
	 */
	private val sodiumTracker by lazy {
		runCatching {
			val holder = Class.forName("net.caffeinemc.mods.sodium.client.render.chunk.map.ChunkTrackerHolder")
			val tracker = Class.forName("net.caffeinemc.mods.sodium.client.render.chunk.map.ChunkTracker")
			// Int::class.java is the primitive int type, so this matches an (int, int, int)
			// signature.
			holder.getMethod("get", ClientLevel::class.java) to
					tracker.getMethod("onChunkStatusAdded", Int::class.java, Int::class.java, Int::class.java)
		}.getOrNull()
	}

	// Runs pending light updates, capped at MAX_LIGHT_PASSES passes.
	fun drainLight(level: ClientLevel) {
		val lightEngine = level.lightEngine
		var passes = 0
		// hasLightWork is checked before the counter moves, so only real passes count. That allows
		// at most 64 calls of runLightUpdates, and any work left after that stays pending.
		while (lightEngine.hasLightWork() && passes++ < MAX_LIGHT_PASSES) {
			lightEngine.runLightUpdates()
		}
	}

	/**
	 * Re-marks the loaded chunks around the center as added and re-reports the
	 * emptiness of each of their sections.
	 */
	fun requeueChunks(mc: Minecraft, level: ClientLevel, centerX: Int, centerZ: Int, radius: Int) {
		val cache = level.chunkSource
		// Covers a (2 * radius + 1) square of chunks, e.g. radius 2 gives 25. A negative radius
		// gives an empty range and does nothing.
		for (x in centerX - radius..centerX + radius) for (z in centerZ - radius..centerZ + radius) {
			// false means nothing is loaded here: a chunk not already held at FULL status comes
			// back null and is skipped.
			val chunk = cache.getChunk(x, z, ChunkStatus.FULL, false) ?: continue
			cache.addedLoadedChunks().add(LobbyCompat.chunkKey(x, z))
			// report every section's current emptiness to the cache
			chunk.sections.forEachIndexed { i, s ->
				cache.onSectionEmptinessChanged(x, level.getSectionYFromSectionIndex(i), z, s.hasOnlyAir())
			}
		}
	}

	private const val VULKANMOD_LIGHT_READY: Byte = 2 // VulkanMod's light-ready status

	/**
	 * Same one-time lookup for VulkanMod, null when the class, field or method is absent. INSTANCE
	 * is read as a static field.
	 */
	private val vulkanModStatus by lazy {
		runCatching {
			val map = Class.forName("net.vulkanmod.render.chunk.ChunkStatusMap")
			val field = map.getField("INSTANCE")
			// Byte::class.java is primitive byte, which is why VULKANMOD_LIGHT_READY is typed
			// Byte.
			field to map.getMethod("setChunkStatus", Int::class.java, Int::class.java, Byte::class.java)
		}.getOrNull()
	}


	/**
	 * Flags a chunk column's light data as ready in Sodium or VulkanMod, whichever
	 * is installed; does nothing when neither is present.
	 */
	fun lightReady(level: ClientLevel, x: Int, z: Int) {
		// Both hooks run when both mods are present. Exceptions from the reflective calls are not
		// caught here and reach the caller.
		sodiumTracker?.let { (onGet, added) ->
			added.invoke(onGet.invoke(null, level), x, z, SODIUM_HAS_LIGHT_DATA)
		}
		vulkanModStatus?.let { (instance, set) ->
			set.invoke(instance.get(null), x, z, VULKANMOD_LIGHT_READY)
		}
	}

	/** Container codecs and factories of [level]. */
	fun containers(level: ClientLevel): LobbyContainers = LobbyContainers(level.palettedContainerFactory())

	fun copySection(section: LevelChunkSection): LevelChunkSection = section.copy()


	/** The client's level extractor. */
	fun levelSink(mc: Minecraft): LevelExtractor =
		mc.levelExtractor

	fun camera(renderer: GameRenderer): Camera = renderer.mainCamera()

	fun renderState(renderer: GameRenderer): GameRenderState =
		renderer.gameRenderState()

	fun mainTarget(renderer: GameRenderer): RenderTarget =
		renderer.mainRenderTarget()

	/** Runs vanilla level extraction. */
	fun extractLevel(
		mc: Minecraft, deltaTracker: DeltaTracker, camera: Camera, partialTicks: Float,
	) {
		mc.levelExtractor.extract(deltaTracker, camera, partialTicks)
	}

	/** Applies [time] to [level] as if it came from the server. */
	fun setGameTime(level: ClientLevel, time: Long) {
		level.setTimeFromServer(time)
	}

	/** Default clock time of [level]. */
	fun clockTime(level: ClientLevel): Long = level.defaultClockTime


	fun chunkOf(pos: BlockPos): ChunkPos = ChunkPos.containing(pos)

	/**
	 * Same packed key that LobbyCopyView and requeueChunks use, so lookups by it agree.
	 */
	fun chunkKey(x: Int, z: Int): Long = ChunkPos.pack(x, z)

	fun blockEntityPos(chunk: ChunkPos, tag: CompoundTag): BlockPos =
		BlockEntity.getPosFromTag(chunk, tag)

	/** Moves [entity] to [pos] with [yaw] and zero pitch. */
	fun snapEntity(entity: Entity, pos: Vec3, yaw: Float) {
		entity.snapTo(pos.x, pos.y, pos.z, yaw, 0f)
	}

	fun dataVersion(): Int = SharedConstants.getCurrentVersion().dataVersion().version

	fun protocolVersion(): Int = SharedConstants.getCurrentVersion().protocolVersion()

	fun project(renderer: GameRenderer, point: Vec3, fov: Float): Vec3 =
		renderer.projectPointToScreen(point)

	fun cameraPosition(renderer: GameRenderer): Vec3 = camera(renderer).position()

}

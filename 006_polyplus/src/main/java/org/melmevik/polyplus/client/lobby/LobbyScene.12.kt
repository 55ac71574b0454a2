package org.melmevik.polyplus.client.lobby

import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import java.util.UUID
import kotlin.Pair
import net.minecraft.client.CameraType
import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.multiplayer.ClientPacketListener
import net.minecraft.client.multiplayer.MultiPlayerGameMode
import net.minecraft.client.particle.ParticleEngine
import net.minecraft.client.player.LocalPlayer
import net.minecraft.client.renderer.GameRenderer
import net.minecraft.core.BlockPos
import net.minecraft.nbt.CompoundTag
import net.minecraft.util.Util
import net.minecraft.world.entity.Entity
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.phys.Vec3
import org.joml.Matrix4f
import org.joml.Vector3f
import org.melmevik.polyplus.client.cosmetics.runtime.AttachedCosmetic

internal object LobbyScene {
    /** Load lifecycle of the scene. */
    enum class Phase { IDLE, LOADING, READY, FAILED }

    /** Holds the level that was bound before the scene's level. */
    private class Binding(val previous: ClientLevel?)

    /** The built scene while it is shown. */
    private class Live(
        val listener: ClientPacketListener,
        val level: ClientLevel,
        val gameMode: MultiPlayerGameMode,
        val rig: LocalPlayer,
        val stage: LobbyStage,
        val portrait: LobbyShot,
        val avatars: List<LobbyAvatar>,
        var mood: LobbyMood,
        val captured: Long,
        val posts: List<Pair<BlockPos, BlockState>>,
    ) {
        /** Next unused avatar entity id, starting past the stage's own avatars. */
        var nextAvatarId = 0x504C415A + avatars.size
        var friendTicks = 0
        var extracted = false
        var started = false
        var startNanos = 0L
        /** Build time, in nanos. */
        val builtNanos = Util.getNanos()
        /** Frame count. */
        var frames = 0L
        var published = false
        /** Whether a frame has been drawn. */
        var drawn = false
        /** Ticks spent without the scene starting. */
        var unstartedTicks = 0
        var frameTime = 0.0
        var frameLook = Vec3(0.0, 0.0, 0.0)
        /** Cosmetics attached per player. */
        val worn = HashMap<UUID, List<AttachedCosmetic>>()
        val requestedCosmetics = HashSet<Int>()
        var requestTicks = 0

        /** Simulation tick clock. */
        var simTick = 0L
        /** Each friend's join tick. */
        val joined = HashMap<UUID, Long>()
        /** Per-avatar sight verdicts. */
        val sight = HashMap<LobbyAvatar, Sight>()
        /** The eye position the sight verdicts were last cast from. */
        var sightEye: Vec3? = null
        /** Scene particle engine. */
        var particles: ParticleEngine? = null
        /** Extra scene entities. */
        val props = ArrayList<Entity>()
    }

    /** Whether an avatar has a clear line of sight, and its invite. */
    private class Sight(val clear: Boolean, val invite: String?)

    /** A name label projected to screen space. */
    internal data class Label(
        val name: String,
        val x: Float,
        val y: Float,
        val isLocal: Boolean,
        val invite: String? = null,
        val whereabouts: String? = null,
    )

    /**
     * This is null whenever no scene is shown.
     */
    private var live: Live? = null

    /** Bumped per load; results from an older load are dropped. */
    private var loadGeneration = 0

    /** The scene's level, readable from other threads. */
    @Volatile
    private var sceneLevel: ClientLevel? = null

    /** A loaded scene entry with its NBT root and registries. */
    private class Loaded(val entry: LobbySceneEntry, val root: CompoundTag, val registries: LobbyRegistries)

    /**
     * Handles a finished load: drops it if a newer load started, otherwise enters the scene, detaching and failing if entering throws.
     */
    private fun onLoaded(generation: Int, entry: LobbySceneEntry, mc: Minecraft, loaded: Loaded?, error: Throwable?) {
        /**
         * A load that finished after a newer one started is ignored, so only the latest load can
         * enter the scene.
         */
        if (generation != loadGeneration) {
            LOBBY_LOGGER.debug("Scene {} load abandoned", entry.id)
            return
        }
        /**
         * A failed load reports its error and never enters.
         */
        if (error != null) { fail(entry, error); return }
        /**
         * If the load produced neither a result nor an error, the null assertion throws inside
         * runCatching and takes the same failure path as a throwing enter.
         */
        runCatching { enter(mc, loaded!!) }.onFailure { error ->
            sceneLevel = live?.level
            // sceneLevel is set from whatever live holds before detaching, so it names the partly
            // built level, or null if none was built.
            detach(mc)
            fail(entry, error)
        }
    }

    /** What the client had before the scene took over, restored when it leaves. */
    private class Saved(
        val scene: ClientLevel,
        val level: ClientLevel?,
        val player: LocalPlayer?,
        val gameMode: MultiPlayerGameMode?,
        val camera: Entity?,
        val reach: Int,
    ) {
        /**
         * This is filled in after construction rather than passed to the constructor.
         */
        var particles: ParticleEngine? = null
        /** The previous camera view. */
        var view: CameraType? = null
    }

    /**
     * Projects world positions into normalized device coordinates from the frame's matrices. Buffers are reused across frames.
     */
    private class Projector {
        /**
         * A single matrix and vector are reused for every projection, so one Projector must not be
         * shared by concurrent callers.
         */
        private val matrix = Matrix4f()
        private val point = Vector3f()
        private var originX = 0.0
        private var originY = 0.0
        private var originZ = 0.0
        /**
         * x and y hold only the most recent project call and are overwritten by the next one, so
         * read them before projecting again.
         */
        var x = 0.0
        var y = 0.0

        /** Captures the frame's view-projection and the camera position points are made relative to. */
        fun begin(renderer: GameRenderer, fov: Float) {
            val camera = LobbyCompat.camera(renderer)
            camera.getViewRotationProjectionMatrix(matrix)
            val origin = camera.position()
            originX = origin.x
            originY = origin.y
            originZ = origin.z
        }

        fun project(px: Double, py: Double, pz: Double) {
            // The camera origin is subtracted in double before narrowing to float, which keeps
            // precision for points far from the world origin. transformProject applies the
            // perspective divide, so on-screen points land in the -1 to 1 range.
            matrix.transformProject(point.set((px - originX).toFloat(), (py - originY).toFloat(), (pz - originZ).toFloat()))
            x = point.x.toDouble()
            y = point.y.toDouble()
        }

    }

    /**
     * Inputs frozen for one frame.
     */
    private class Driven(
        val elapsed: Double, val clock: Long, val mouseX: Float, val mouseY: Float,
        val aspect: Double,
        val cast: LobbyCast,
        val reveal: LobbyReveal,
    )

}

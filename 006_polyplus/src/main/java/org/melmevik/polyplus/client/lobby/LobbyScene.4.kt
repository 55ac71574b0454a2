package org.melmevik.polyplus.client.lobby

import kotlin.math.abs
import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.multiplayer.ClientPacketListener
import net.minecraft.client.multiplayer.MultiPlayerGameMode
import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.BlockPos
import net.minecraft.nbt.CompoundTag
import net.minecraft.world.clock.ClockNetworkState
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.phys.Vec3

object LobbyScene {

    /** A loaded scene: its entry, the saved root tag and its registries. */
    private class Loaded(
        val entry: LobbySceneEntry,
        val root: CompoundTag,
        val registries: LobbyRegistries
    )

    /** Set while a scene is driven from outside; supplies its cast and clock. */
    @Volatile
    private var driven: Driven? = null

    /**
     * Builds the live scene for [loaded] in [level] at [anchor], with [rig] standing
     * in as the player while it runs.
     */
    private fun finishBuild(
        mc: Minecraft,
        loaded: Loaded,
        listener: ClientPacketListener,
        level: ClientLevel,
        gameMode: MultiPlayerGameMode,
        rig: LocalPlayer,
        anchor: BlockPos
    ): Live {
        return standingIn(mc, rig) build@{
            sample(mc)
            val root = loaded.root
            // A saved stage is restored as it was; otherwise one is built at the anchor.
            val stage = (optCompound(root, "stage")
                ?.let { LobbyStage.restore(level, it) }
                ?: LobbyStage.build(level, anchor))
                ?: error("Scene ${loaded.entry.id} has no place for the party")

            // The clock the scene was captured at; 0 when the save stored none.
            val captured = root.getLongOr("time", 0L)
            val mood = LobbyMood.of(
                level, LobbyCompat.blockAt(stage.aim), sceneClock(captured),
                stage.interior, realm = loaded.entry.realm
            )
            applyTime(level, mood)
            LobbySky.setMood(mood)
            val posts = dress(level, stage, mood)

            val cast = driven?.cast ?: LobbyFriends.cast()
            val avatars = spawnAvatars(mc, level, listener, stage, cast)
            val summon = avatars.filterNot { it.spectral }
            // Spectral avatars are placed but not summoned in the entrance.
            LobbyEntrance.plan(level, summon, avatars) { finishBuildView(mc, stage, it) }
            val scene = Live(
                listener, level, gameMode,
                rig, stage, stage.portraitShot(level),
                avatars, mood, captured, posts
            )
            // Entities stored with the scene become its props; a failed load adds none.
            val staged = runCatching { LobbyEntities.load(level, root, stage) }
                .getOrElse { emptyList() }
            // Props are added after the scene exists, so a failed entity load leaves the rest
            // intact.
            scene.props += staged

            // A failure here does not stop the scene from showing.
            runCatching { LobbyHerobrine.onSceneShown(level, stage) }

            scene
        }
    }

    /**
     * Runs [block] with [rig] standing in as the player when there is none, and
     * clears the slot again afterwards unless something else took it meanwhile.
     */
    private inline fun <T> standingIn(mc: Minecraft, rig: LocalPlayer, block: () -> T): T {
        // With a real player present the rig is never installed, and the slot is left alone.
        if (mc.player != null) return block()
        mc.player = rig
        return try {
            block()
        } finally {
            if (mc.player == rig) mc.player = null
        }
    }

    /**
     * The clock the scene runs at: the driven one if set, otherwise the captured
     * clock as moved on by the lobby antics.
     */
    private fun sceneClock(captured: Long): Long {
        // Read the volatile field once, so the null check and the clock come from the same value.
        val driven = driven
        return if (driven != null) driven.clock else LobbyAntics.clock(LobbyTime.clock(captured))
    }

    /** Moves a running scene's mood to the current clock, rehanging the lanterns when night turns. */
    private fun syncTime(scene: Live) {
        // Only overworld scenes follow the clock; other realms keep their first mood.
        if (scene.mood.realm != LobbyRealm.OVERWORLD) return
        val clock = sceneClock(scene.captured)
        if (clock == scene.mood.clock) return
        val level = scene.level
        // The lantern count is only re-rolled when the night turns.
        val lanterns = if (LobbyMood.darkAt(clock) == scene.mood.dark) scene.mood.lanterns else null
        val next = if (scene.stage.interior) {
            // Indoors only the clock changes.
            scene.mood.copy(clock = clock)
        } else {
            LobbyMood.of(level, LobbyCompat.blockAt(scene.stage.aim), clock, lanterns = lanterns)
        }
        // While dark is unchanged the old lantern count is kept, so the mood always matches the
        // posts actually hung.
        val mood = if (next.dark == scene.mood.dark) next.copy(lanterns = scene.mood.lanterns) else next
        if (next.dark != scene.mood.dark) {
            // Restored newest first, so if one position was recorded twice its earliest saved
            // block is written back last and the original block returns.
            for ((pos, state) in scene.posts.asReversed()) level.setBlock(pos, state, 18)
            scene.posts.clear()
            scene.posts += hang(level, scene.stage, mood.lanterns)
            // Same steps as dress, so the new line's surroundings and light match a fresh build.
            clearForeground(level, scene.stage)
            relight(level)
        }
        applyTime(level, mood)
        LobbySky.setMood(mood)
        scene.mood = mood
    }

    /** Puts [mood]'s clock on the level; overworld scenes only. */
    private fun applyTime(level: ClientLevel, mood: LobbyMood) {
        if (mood.realm != LobbyRealm.OVERWORLD) return
        // The hour goes to the default clock of this level's dimension.
        val clock = level.dimensionType().defaultClock().orElse(null) ?: return
        // Level time is zeroed and the clock update is sent at tick 0, so the hour comes only from
        // the mood's clock.
        level.setTimeFromServer(0L)
        level.clockManager()
            .handleUpdates(0L, mapOf(clock to ClockNetworkState(mood.clock, 0.0f, 0.0f)))
    }

    /** Hangs the lantern line for [mood] and brings the scene's light up to it. */
    private fun dress(
        level: ClientLevel,
        stage: LobbyStage,
        mood: LobbyMood
    ): MutableList<Pair<BlockPos, BlockState>> {
        val posts = hang(level, stage, mood.lanterns)
        clearForeground(level, stage)
        relight(level)
        return posts
    }

    /**
     * Sets up to [count] of the stage's lantern posts, returning each position
     * with the block that stood there before.
     */
    private fun hang(level: ClientLevel, stage: LobbyStage, count: Int): MutableList<Pair<BlockPos, BlockState>> {
        val posts = mutableListOf<Pair<BlockPos, BlockState>>()
        val fence = Blocks.SPRUCE_FENCE.defaultBlockState()
        // A count of zero hangs nothing; a count above the stage's spots hangs them all.
        for (spot in stage.lanterns.take(count)) {
            place(level, spot, fence, posts)
            place(level, spot.above(), fence, posts)
            place(level, spot.above(2), Blocks.LANTERN.defaultBlockState(), posts)
        }
        return posts
    }

    /** Processes the level's pending light updates. */
    private fun relight(level: ClientLevel) {
        LobbyCompat.drainLight(level)
    }

    /** Clears plants in front of the stage and around each of its slots. */
    private fun clearForeground(level: ClientLevel, stage: LobbyStage) {
        val anchor = LobbyCompat.blockAt(stage.anchor)
        val forward = stage.forward()
        val side = stage.right()
        for (pos in LobbyCompat.between(anchor.offset(-7, -3, -7), anchor.offset(7, 3, 7))) {
            // Offset from the anchor to this block's centre, flattened to the horizontal plane.
            // Anything less than 5 ahead, including everything behind, within 7 to either side and
            // 3 up or down is cleared. A block 4 ahead and 6 aside goes; 6 ahead stays.
            val fb = Vec3(pos.x + 0.5 - stage.anchor.x, 0.0, pos.z + 0.5 - stage.anchor.z)
            if (fb.dot(forward) < 5.0 && abs(fb.dot(side)) < 7.0) clearPlant(level, pos)
        }
        // Around every slot, foreground and background alike.
        for (slot in stage.slots + stage.background) {
            val base = LobbyCompat.blockAt(slot.pos)
            for (pos in LobbyCompat.between(base.offset(-1, 0, -1), base.offset(1, 1, 1))) {
                clearPlant(level, pos)
            }
        }
    }

    /** Clears the block at [pos] if it is a replaceable one such as a plant. */
    private fun clearPlant(level: ClientLevel, pos: BlockPos) {
        val state = level.getBlockState(pos)
        // Only replaceable blocks without fluid are cleared, and never snow.
        if (state.isAir || !state.canBeReplaced() || !state.fluidState.isEmpty || state.`is`(Blocks.SNOW)) return
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 18)
    }

    /** Sets [state] at [pos], remembering what stood there - never over a block that cannot be replaced. */
    private fun place(level: ClientLevel, pos: BlockPos, state: BlockState, posts: MutableList<Pair<BlockPos, BlockState>>) {
        val current = level.getBlockState(pos)
        // A skipped block is not recorded, so posts lists only changed positions; the blocks above
        // are still tried, so a lantern may stand on a spot whose fence was skipped.
        if (!current.canBeReplaced()) return
        posts += pos to current
        level.setBlock(pos, state, 18)
    }

}

package org.melmevik.polyplus.client.lobby

import kotlin.Pair
import org.melmevik.polyplus.mixin.client.access.LevelChunkInvoker
import net.minecraft.client.Minecraft
import net.minecraft.unmapped.C_15815210
import net.minecraft.unmapped.C_30731159
import net.minecraft.unmapped.C_32594356
import net.minecraft.unmapped.C_34267874
import net.minecraft.unmapped.C_34399650
import net.minecraft.unmapped.C_40735137
import net.minecraft.unmapped.C_46108969
import net.minecraft.unmapped.C_56057114
import net.minecraft.unmapped.C_57778754
import net.minecraft.unmapped.C_74087615
import net.minecraft.unmapped.C_88014908
import net.minecraft.unmapped.C_94584382
import net.minecraft.unmapped.C_97313606

object LobbyScene {
    @Volatile
    private var driven: Driven? = null

    /**
     * A decoded scene together with the entry it was loaded from.
     */
    private class Loaded(
        val entry: LobbySceneEntry,
        val root: C_74087615,
    )

    /**
     * Fills the client level's chunk cache from the captured chunks in [root], then makes sure every
     * chunk within [radius] + 1 of [center] exists, leaving it empty where nothing was captured.
     */
    private fun populate(level: C_34399650, root: C_74087615, center: C_97313606, radius: Int) {
        val cache = level.m_42764957() as C_30731159
        val hasSky = !level.f_00524883.m_24546655()

        val centreChunk = center.f_77181208
        val centreZ = center.f_93738510

        val chunks = root.getListOrEmpty("chunks").compounds()
        for (chunk in chunks) {
            val cx = chunk.getIntOr("x", 0)
            val cz = chunk.getIntOr("z", 0)
            val levelChunk = cache.m_81172804(cx, cz)

            val biomes = chunk.optByteArray("biomes")
            // Biomes are applied only when the stored array has the same size as the chunk's own;
            // otherwise the chunk keeps its current biomes.
            if (biomes != null && biomes.size == levelChunk.m_17523919().size) {
                levelChunk.m_23466484(biomes)
            }

            for (section in chunk.getListOrEmpty("sections").compounds()) {
                val sectionY = section.getIntOr("y", 0)
                // The section index becomes its base block height: section 3 starts at y 48,
                // section -4 at y -64.
                val paletted = C_56057114(sectionY shl 4, hasSky)
                section.optByteArray("blocks")?.let { paletted.m_02455448(LobbySnapshot.unpackBlocks(it)) }
                LobbySnapshot.readLight(section, "block_light")?.let { paletted.m_80294759(it) }
                // Sky light is read only for a level that has sky.
                if (hasSky) LobbySnapshot.readLight(section, "sky_light")?.let { paletted.m_02853044(it) }
                paletted.m_66489635()
                levelChunk.m_38475086()[sectionY - level.getMinSectionY()] = paletted
            }

            (levelChunk as LevelChunkInvoker).`polyplus$populateHeightMapOnly`()
            levelChunk.m_65351915(true)
            levelChunk.m_17843500(true)

            for (blockEntity in chunk.getListOrEmpty("block_entities").compounds()) {
                C_40735137.m_71831317(blockEntity)?.let { levelChunk.m_12877624(it) }
            }

            levelChunk.m_92185115()
        }

        // Create any chunk of the surrounding grid that is not loaded yet.
        for (x in centreChunk - radius - 1..centreChunk + radius + 1) {
            for (z in centreZ - radius - 1..centreZ + radius + 1) {
                // Only missing chunks are created, so captured chunks filled above are not
                // replaced.
                if (!cache.m_25376265(x, z)) cache.m_81172804(x, z)
            }
        }
    }

    private fun setRenderReach(mc: Minecraft, reach: Int) { mc.f_58088711.f_97289845 = reach }

    private fun finishBuild(
        mc: Minecraft,
        loaded: Loaded,
        listener: C_88014908,
        level: C_34399650,
        gameMode: C_34267874,
        rig: C_57778754,
        anchor: C_32594356,
    ): Live {
        return standingIn(mc, rig) {
            sample(mc)
            val root = loaded.root
            // A stored stage is restored first; if there is none, one is built at the anchor, and
            // if that also fails the scene cannot be shown.
            val stage = root.optCompound("stage")
                ?.let { LobbyStage.restore(level as C_46108969, it) }
                ?: LobbyStage.build(level as C_46108969, anchor)
                ?: error("Scene ${loaded.entry.id} has no place for the party")
            // A scene without a stored time counts as captured at 0.
            val captured = root.getLongOr("time", 0L)
            val mood = LobbyMood.of(
                level,
                LobbyCompat.blockAt(stage.aim),
                sceneClock(captured),
                stage.interior,
                realm = loaded.entry.realm,
            )
            applyTime(level, mood)
            LobbySky.setMood(mood)
            val posts = dress(level, stage, mood)
            // A driven scene supplies its own cast; otherwise the friends' cast is used.
            val cast = driven?.cast ?: LobbyFriends.cast()
            val avatars = spawnAvatars(mc, level, listener, stage, cast)
            // Spectral avatars are left out of the first list but are still passed in the full
            // list.
            LobbyEntrance.plan(level, avatars.filter { !it.spectral }, avatars) { stage.portraitShot(it) }

            Live(
                listener = listener,
                level = level,
                gameMode = gameMode,
                rig = rig,
                stage = stage,
                shot = stage.portraitShot(level as C_46108969),
                avatars = avatars,
                mood = mood,
                captured = captured,
                posts = posts,
            ).also { runCatching { LobbyHerobrine.onSceneShown(level, stage) } }
        }
    }

    // Runs the block with the rig set on the client, unless something is already set there, and
    // clears it again afterwards if it is still the rig.
    private inline fun <T> standingIn(mc: Minecraft, rig: C_57778754, block: () -> T): T {
        // A value is already set, so run the block without replacing it or clearing it afterwards.
        if (mc.f_28396371 != null) return block()
        mc.f_28396371 = rig
        // Only clear the value if it is still this rig, so a value set by someone else while the
        // block ran is kept.
        return try { block() } finally { if (mc.f_28396371 === rig) mc.f_28396371 = null }
    }

    /**
     * The scene's time of day: the driven scene's clock when there is one, otherwise one derived
     * from the captured time.
     */
    private fun sceneClock(captured: Long): Long {
        val d = driven ?: return LobbyAntics.clock(LobbyTime.clock(captured))
        return d.clock
    }

    /**
     * Moves an overworld scene to the current scene clock, and re-hangs the lanterns when the
     * change crosses between light and dark.
     */
    private fun syncTime(scene: Live) {
        if (scene.mood.realm != LobbyRealm.OVERWORLD) return
        val clock = sceneClock(scene.captured)
        // Nothing changes while the clock stays the same.
        if (clock == scene.mood.clock) return
        val level = scene.level
        // The known lantern count is reused only when the new clock keeps the same darkness.
        val known = scene.mood.lanterns.takeIf { LobbyMood.darkAt(clock) == scene.mood.dark }
        // An interior stage keeps its mood and only takes the new clock.
        val advanced = if (scene.stage.interior) {
            scene.mood.copy(clock = clock)
        } else {
            LobbyMood.of(level, LobbyCompat.blockAt(scene.stage.aim), clock, lanterns = known)
        }
        // Keep the current lantern count while darkness does not change.
        val mood = if (advanced.dark == scene.mood.dark) {
            advanced.copy(lanterns = scene.mood.lanterns)
        } else {
            advanced
        }
        // On a change between light and dark, restore what the posts replaced and hang them anew.
        if (advanced.dark != scene.mood.dark) {
            // Positions are restored in reverse order, so if one position was recorded twice, its
            // earliest recorded state is the one left in place.
            for ((pos, previous) in scene.posts.asReversed()) {
                setBlock(level, pos, previous, 18)
            }
            scene.posts.clear()
            // The old posts are cleared before the new ones are added, so the list only holds what
            // is hanging now.
            scene.posts.addAll(hang(level, scene.stage, mood.lanterns))
            clearForeground(level, scene.stage)
            relight(level)
        }
        applyTime(level, mood)
        LobbySky.setMood(mood)
        scene.mood = mood
    }

    /**
     * Sets the level's day time to the mood's clock; only for the overworld.
     */
    private fun applyTime(level: C_34399650, mood: LobbyMood) {
        if (mood.realm != LobbyRealm.OVERWORLD) return
        LobbyCompat.setDayTime(level, mood.clock)
    }

    /** Hangs the stage's light and returns what was replaced, so it can be taken down. */
    private fun dress(
        level: C_34399650,
        stage: LobbyStage,
        mood: LobbyMood,
    ): List<Pair<C_32594356, C_15815210>> {
        val posts = hang(level, stage, mood.lanterns)
        clearForeground(level, stage)
        relight(level)
        return posts
    }

    /**
     * Puts a two-high spruce fence post with a lantern on top at each of the first [count] lantern
     * spots of the stage, and returns each replaced position with its previous state.
     */
    private fun hang(
        level: C_34399650,
        stage: LobbyStage,
        count: Int,
    ): List<Pair<C_32594356, C_15815210>> {
        val posts = ArrayList<Pair<C_32594356, C_15815210>>()
        val post = LobbyBlocks.SPRUCE_FENCE.defaultBlockState()
        stage.lanterns.take(count).forEach { foot ->
            place(level, foot, post, posts)
            place(level, foot.above(), post, posts)
            place(level, foot.above(2), LobbyBlocks.LANTERN.defaultBlockState(), posts)
        }
        return posts
    }

    // Intentionally empty.
    private fun relight(level: C_34399650) {
    }

    /**
     * Removes the long grass and flowers standing inside the clear floor and around every slot.
     */
    private fun clearForeground(level: C_34399650, stage: LobbyStage) {
        val center = LobbyCompat.blockAt(stage.anchor)
        val forward = stage.forward()
        val right = stage.right()
        // Clear plants less than 5 blocks ahead of the anchor and less than 7 to either side.
        for (pos in LobbyCompat.between(center.offset(-7, -3, -7), center.offset(7, 3, 7))) {
            val rel = C_94584382(
                pos.m_32364273() + 0.5 - stage.anchor.f_96140729,
                0.0,
                pos.m_23514936() + 0.5 - stage.anchor.f_88390642,
            )
            // Positions use the block centre and ignore height. Behind the anchor the dot product
            // is negative, so it always passes; for example, 3 behind and 6 to the right gives -3
            // and 6, and the plant is cleared.
            if (rel.m_99608463(forward) < 5.0 && kotlin.math.abs(rel.m_99608463(right)) < 7.0) clearPlant(level, pos)
        }
        for (slot in stage.slots + stage.background) {
            val feet = LobbyCompat.blockAt(slot.pos)
            // Clears a 3 by 3 area, two blocks high, around each slot's feet.
            LobbyCompat.between(feet.offset(-1, 0, -1), feet.offset(1, 1, 1)).forEach { clearPlant(level, it) }
        }
    }

    private fun clearPlant(level: C_34399650, pos: C_32594356) {
        val state = level.m_77852500(pos)
        // Air, blocks with fluid and snow are kept.
        if (!state.isAir() && state.canBeReplaced() && state.getFluidState().isEmpty() && !state.`is`(LobbyBlocks.SNOW)) {
            setBlock(level, pos, LobbyBlocks.AIR.defaultBlockState(), 18)
        }
    }

    private fun place(
        level: C_34399650,
        pos: C_32594356,
        state: C_15815210,
        posts: MutableList<Pair<C_32594356, C_15815210>>,
    ) {
        val previous = level.m_77852500(pos)
        // Blocks that cannot be replaced are left alone and not recorded, so taking the posts down
        // only touches what was changed.
        if (!previous.canBeReplaced()) return
        posts.add(pos to previous)
        setBlock(level, pos, state, 18)
    }

}

/*
 * Runs a lobby scene end to end: a stone-field capture is stored, an embedded session is started
 * with a fixed midnight feed, and the test ticks and extracts a frame through the lobby's mixin
 * hooks. The first test needs a set order: the events repository must finish loading and the
 * capture must be saved before LobbyApi.start. The session must reach READY before its level is
 * inspected, and it must be visible before the tick hook is called. Cleanup runs in reverse
 * through nested finally blocks, so the session is stopped before the store entry, gift state,
 * events and backend are torn down. The second test asks LobbySceneStore.problem about a scene
 * that names two of three selected resource packs.
 */
package org.melmevik.polyplus.client.lobby

import java.nio.file.Files
import java.time.Instant
import java.time.temporal.ChronoUnit
import net.minecraft.client.Minecraft
import net.minecraft.core.BlockPos
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.ListTag
import net.minecraft.nbt.StringTag
import net.minecraft.world.level.block.Blocks
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.SignedInBackend
import org.melmevik.polyplus.client.PolyPlusLobbyConfig
import org.melmevik.polyplus.api.lobby.Avatar
import org.melmevik.polyplus.api.lobby.LobbyApi
import org.melmevik.polyplus.api.lobby.LobbyInputs
import org.melmevik.polyplus.api.lobby.LobbyMode
import org.melmevik.polyplus.api.lobby.LobbyPhase
import org.melmevik.polyplus.client.events.EventsRepository
import org.melmevik.polyplus.client.events.SlotKey
import org.melmevik.polyplus.client.gui.screens.client
import org.melmevik.polyplus.client.gui.screens.tickUntil
import org.melmevik.polyplus.mixin.client.lobby.MixinMinecraft as LobbyMinecraftHooks
import org.melmevik.polyplus.mixin.handler
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo
import standin.EventsRoutes

/** Another mod's feed: midnight, past the intro, no one else in the scene. */
internal val midnightFeed = object : LobbyInputs {
    // Ten seconds in puts the scene past its intro.
    override fun elapsedSeconds() = 10.0
    // 18 000 is midnight on the game's day clock; the lantern check in the first test depends on
    // it.
    override fun clock() = 18_000L
    override fun mouseX() = 0.5f
    override fun mouseY() = 0.5f
    override fun aspect() = 16f / 9f
    // No other avatars are fed, so the only name label the frame can publish is the signed-in
    // player's own.
    override fun others() = emptyList<Avatar>()
    override fun reveal() = "none"
}

/** An embedded session runs a captured scene on the stand-ins, its ticks stage the running events' gifts, and its frames are extracted. */
class LobbySceneLiveTest {

    /** A capture of a flat stone field, one section deep, its floor at y 64. */
    private fun field(): CompoundTag = CompoundTag().apply {
        // Builds a palette of one entry with no index data, so the whole section takes that one
        // block or biome.
        fun palette(entry: net.minecraft.nbt.Tag) = CompoundTag().apply { put("palette", ListTag().apply { add(entry) }) }
        putInt("format", LobbySnapshot.FORMAT)
        putInt("data_version", LobbySnapshot.dataVersion)
        putIntArray("anchor", intArrayOf(8, 64, 8))
        // The smallest radius the snapshot format allows keeps the capture, and so the test,
        // small.
        putInt("radius", LobbySnapshot.MIN_RADIUS)
        put("chunks", ListTag().apply {
            // x and z from -4 to 4 give 9 × 9 = 81 chunks centred on chunk (0, 0), which holds the
            // anchor at block (8, 8).
            for (x in -4..4) for (z in -4..4) add(CompoundTag().apply {
                putInt("x", x)
                putInt("z", z)
                put("sections", ListTag().apply {
                    add(CompoundTag().apply {
                        // Section y 3 spans blocks 48 to 63, so the stone's top face is at 63 and
                        // the floor a player stands on is y 64, matching the anchor.
                        putInt("y", 3)
                        put("blocks", palette(CompoundTag().apply { putString("Name", "minecraft:stone") }))
                        put("biomes", palette(StringTag.valueOf("minecraft:plains")))
                    })
                })
            })
        })
    }

    @Test
    fun `an embedded session builds its captured scene at night, and its ticks hand the open event's gift to the pile`() {
        // Not opened with use, because the backend must outlive the session and is closed last in
        // the outer finally.
        val services = SignedInBackend("Cleo")
        val now = Instant.now()
        val hour = ChronoUnit.HOURS
        // Event 31 opened an hour ago and runs 24 hours more; its "tonight" slot opened an hour
        // ago and closes in 23, so the slot is open while the test runs.
        services.backend.events.events += EventsRoutes.Event(
            31, "Lanterns", now.minus(1, hour), now.plus(24, hour),
            listOf(EventsRoutes.Slot("tonight", now.minus(1, hour), now.plus(23, hour), EventsRoutes.Reward("cosmetic", 5, "Lantern"))),
        )
        // Passed positionally in the same order as the second test's entry; manual and y 64 set
        // the stand point on the field's floor.
        val capture = LobbySceneEntry(
            "", "", "world:field", "Field", "minecraft:plains", 6_000L, 1.0, System.currentTimeMillis(), 0L, 8, 8,
            LobbySnapshot.dataVersion, LobbySceneEntry.ORIGIN_WORLD, manual = true, y = 64,
        )
        // The named entry's id is what starts the session, and the entry itself is what the
        // finally block deletes.
        val entry = LobbySceneStore.named(capture)
        var saved = false
        // The scene's own music stays off: its ambience would play on past the test (the lobby's music is LobbyMusicTest's).
        val music = PolyPlusLobbyConfig.lobbyMusic
        PolyPlusLobbyConfig.lobbyMusic = LobbyMusic.OFF
        try {
            EventsRepository.refresh(force = true)
            // tickUntil reports whether its condition came true in time, so a load that never
            // finishes fails here instead of later.
            assertTrue(tickUntil { EventsRepository.loaded && !EventsRepository.loading })
            // admit reports success through its callback; the flag set there is what the next line
            // waits on.
            LobbySceneStore.admit(capture, LobbySnapshot.compress(field())) { saved = it }
            assertTrue(tickUntil { saved })
            // get blocks until the start future completes and hands back the session's handle.
            val handle = LobbyApi.start(entry.id, midnightFeed, LobbyMode.EMBEDDED).get()
            try {
                // Waiting only for the phase to leave LOADING, then asserting READY, makes a
                // failed load show up as the wrong phase rather than as a timeout.
                assertTrue(tickUntil { handle.phase() != LobbyPhase.LOADING })
                assertEquals(LobbyPhase.READY, handle.phase())
                val level = handle.level()!!
                // Midnight: the stage's lantern posts are hung.
                assertTrue(BlockPos.betweenClosed(BlockPos(-24, 64, -24), BlockPos(40, 68, 40)).any { level.getBlockState(it).getBlock() === Blocks.LANTERN })
                // Only a shown scene ticks through the hook below, so it is made visible first.
                handle.setVisible(true)
                // Minecraft.tick, as the lobby's MixinMinecraft hooks it: the shown scene ticks.
                LobbyMinecraftHooks().handler("polyplus\$tickLobby", CallbackInfo("tick", false))
                // Checked again after the tick, so the tick must not knock the session out of
                // READY.
                assertEquals(LobbyPhase.READY, handle.phase())
                // The one open slot, event 31's "tonight", must be the only gift door staged.
                assertEquals(listOf(SlotKey(31, "tonight")), LobbyGift.doors.map { it.key })
                assertTrue(LobbyGift.wanted)
                // A frame: GameRenderer.extract, with the lobby's MixinGameRenderer hook at its end, publishes the scene's name labels.
                val renderer = Minecraft.getInstance().gameRenderer
                val tracker = Minecraft.getInstance().getDeltaTracker()
                renderer.extract(tracker, true)
                renderer.handler("polyplus\$extractLobby", tracker, true, CallbackInfo("extract", false))
                // Only Cleo is signed in and the feed brings no others, so exactly one label is
                // expected.
                assertEquals(listOf("Cleo"), LobbyScene.labels.map { it.name })
            } finally {
                // In its own finally block, so the session stops even when an assertion above
                // fails.
                handle.stop()
            }
        } finally {
            PolyPlusLobbyConfig.lobbyMusic = music
            LobbySceneStore.delete(entry)
            // Gift state is static and lives past the session, so it is reset here by hand.
            LobbyGift.doors = emptyList()
            LobbyGift.wanted = false
            EventsRepository.reset()
            services.close()
        }
    }

    @Test
    fun `a scene made with two packs shows with a pack of the player's own between them`() {
        val minecraft = client()
        val repository = minecraft.resourcePackRepository
        val selected = repository.selectedIds
        // Three pack folders under the game's resource pack directory; the scene will name only
        // the first and last.
        val folders = listOf("Base", "Mine", "Top").map { minecraft.resourcePackDirectory.resolve("Scene $it") }
        for (folder in folders) {
            Files.createDirectories(folder)
            Files.writeString(folder.resolve("pack.mcmeta"), """{"pack":{"pack_format":69,"description":"scene"}}""")
        }
        try {
            repository.reload()
            // Folder packs are selected by "file/" plus the folder name, the same ids the scene's
            // pack list uses.
            repository.setSelected(selected + folders.map { "file/${it.fileName}" })
            // "Scene Mine" is selected but not listed, so it stands as the player's own pack
            // between the scene's two.
            val packs = listOf(LobbyScenePack("file/Scene Base", "Scene Base"), LobbyScenePack("file/Scene Top", "Scene Top"))
            val entry = LobbySceneEntry(
                "", "", "world:field", "Field", "minecraft:plains", 6_000L, 1.0, System.currentTimeMillis(), 0L, 8, 8,
                LobbySnapshot.dataVersion, LobbySceneEntry.ORIGIN_WORLD, packs,
            )
            // A null problem means the store finds nothing wrong with showing this scene on the
            // current selection.
            assertNull(LobbySceneStore.problem(entry))
        } finally {
            // The selection is restored before the folders are removed, and a reload afterwards
            // drops the deleted packs from the repository.
            repository.setSelected(selected)
            folders.forEach { it.toFile().deleteRecursively() }
            repository.reload()
        }
    }
}

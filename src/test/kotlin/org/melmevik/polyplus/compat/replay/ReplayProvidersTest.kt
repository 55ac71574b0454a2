/*
 * Builds fake Replay Mod and Flashback recordings as zip files in a temporary game directory, then
 * lists them through each provider. The helper stamps each zip with a set modification time, and
 * newest-first order is checked against those times. Each entry is projected to name, world,
 * duration, playable and warning, so one equality check covers both the sorting and the metadata
 * parsing. The test then starts watching the first Replay Mod entry and checks that
 * ReplayProviders reports being in a replay after a tick. It restores the game directory and the
 * Replay Mod instance afterwards.
 */
package org.melmevik.polyplus.compat.replay

import com.replaymod.replay.ReplayModReplay
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.FileTime
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import net.fabricmc.loader.api.FabricLoader
import net.fabricmc.loader.api.ModContainer
import net.fabricmc.loader.api.metadata.ModMetadata
import net.fabricmc.loader.impl.launch.knot.KnotClient
import net.minecraft.client.Minecraft
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.gui.screens.readModsAgain

class ReplayProvidersTest {
    /**
     * Writes the entries in the given order. The timestamp is set only after the stream is closed,
     * so the final write cannot overwrite it.
     */
    private fun zip(path: Path, modified: Long, vararg files: Pair<String, ByteArray>) {
        Files.createDirectories(path.parent)
        ZipOutputStream(Files.newOutputStream(path)).use { out ->
            for ((name, bytes) in files) {
                out.putNextEntry(ZipEntry(name))
                out.write(bytes)
                out.closeEntry()
            }
        }
        Files.setLastModifiedTime(path, FileTime.fromMillis(modified))
    }

    /**
     * The fields compared for each entry, in a fixed order.
     */
    private fun ReplayEntry.shown() = listOf(name, world, durationMillis, playable, warning)

    @Test
    fun `Replay Mod and Flashback replays are listed from their folders, newest first, with what can't be played and why`() {
        val minecraft = if (PolyPlusClient.initialized) Minecraft.getInstance() else KnotClient.start()
        val loader = FabricLoader.getInstance()
        val gameDir = loader.gameDir
        val dir = Files.createTempDirectory("replays")
        try {
            // Points the providers at the temporary directory, so they only find the files made
            // here.
            loader.setGameDir(dir)
            loader.addMod(ModContainer(ModMetadata("replaymod", "Replay Mod", "2.6.20")))
            loader.addMod(ModContainer(ModMetadata("flashback", "Flashback", "0.35.0")))
            readModsAgain("replayMod" to "replaymod", "flashback" to "flashback")
            // Written into every recording expected to be playable. old.mcpr's 47 differs, and
            // that makes it unplayable.
            val protocol = 773
            val recordings = dir.resolve("replay_recordings")
            // Only the last four of these eleven bytes are expected back as the icon.
            val thumb = byteArrayOf(0, 1, 1, 2, 3, 5, 8, 0xFF.toByte(), 0xD8.toByte(), 1, 2)
            // Listed despite the upper-case extension. Because it is not singleplayer, its server
            // name is shown as "Server address hidden", and the 65000 ms duration is kept as is.
            zip(recordings.resolve("Match.MCPR"), 5_000, "metaData.json" to """{"serverName":"play.example","singleplayer":false,"duration":65000,"protocol":$protocol,"fileFormatVersion":14}""".toByteArray(), "thumb.jpg" to thumb)
            zip(recordings.resolve("old.mcpr"), 4_000, "metaData.json" to """{"serverName":"Home","singleplayer":true,"duration":0,"protocol":47,"fileFormatVersion":14,"mcversion":"1.8.9"}""".toByteArray())
            // Has no metaData.json, so it is still listed but marked unplayable with a read error.
            zip(recordings.resolve("broken.mcpr"), 3_000, "other.txt" to ByteArray(1))
            // Newest of all (6000) yet absent from the list, because only .mcpr files in the
            // recordings folder count.
            zip(recordings.resolve("notes.zip"), 6_000, "metaData.json" to "{}".toByteArray())
            val flashback = dir.resolve("flashback/replays")
            // Sits in a subfolder and is still found. Its 1200 ticks become 60,000 ms, which is 50
            // ms per tick.
            zip(flashback.resolve("2026/raid.zip"), 7_000, "metadata.json" to """{"name":"Raid","world_name":"Survival","total_ticks":1200,"protocol_version":$protocol,"data_version":4556}""".toByteArray(), "icon.png" to byteArrayOf(9, 9))
            // Has no name or world, so the name falls back to the file name and the world is null.
            // Its 20 ticks give 1,000 ms. The version string only adds a warning, so it stays
            // playable.
            zip(flashback.resolve("newer.zip"), 2_000, "metadata.json" to """{"total_ticks":20,"protocol_version":$protocol,"data_version":1,"version_string":"1.21.4"}""".toByteArray())
            // Has no metadata.json and is left out entirely, unlike broken.mcpr in the Replay Mod
            // list.
            zip(flashback.resolve("empty.zip"), 1_000, "icon.png" to byteArrayOf(1))

            assertEquals(listOf("flashback", "replaymod"), ReplayProviders.available.map { it.id })
            val replayMod = ReplayModReplays.list()
            // Ordered by the stamped times: 5000, 4000, 3000. A zero duration comes back as null.
            assertEquals(
                listOf(
                    listOf("Match", "Server address hidden", 65_000L, true, null),
                    listOf("old", "Home", null, false, "Recorded in 1.8.9, can't be played on this version"),
                    listOf("broken", null, null, false, "Couldn't read this replay"),
                ),
                replayMod.map { it.shown() },
            )
            // The icon is the thumbnail's tail from 0xFF, 0xD8 on, not the whole entry.
            assertEquals(listOf<Byte>(0xFF.toByte(), 0xD8.toByte(), 1, 2), replayMod.first().icon!!.toList())
            val flashbackReplays = FlashbackReplays.list()
            // Raid (7000) comes before newer (2000), and empty.zip (1000) is missing.
            assertEquals(
                listOf(
                    listOf("Raid", "Survival", 60_000L, true, null),
                    listOf("newer", null, 1_000L, true, "Recorded in 1.21.4, may not load on this version"),
                ),
                flashbackReplays.map { it.shown() },
            )
            assertEquals(listOf<Byte>(9, 9), flashbackReplays.first().icon!!.toList())

            assertFalse(ReplayProviders.inReplay)
            replayMod.first().provider.watch(replayMod.first())
            // The flag is read after a tick, so starting the replay takes effect by then.
            minecraft.tick()
            assertTrue(ReplayProviders.inReplay)
        } finally {
            loader.setGameDir(gameDir)
            // A fresh instance replaces the one the watch call used, so later tests start with no
            // replay open.
            ReplayModReplay.instance = ReplayModReplay()
        }
    }
}

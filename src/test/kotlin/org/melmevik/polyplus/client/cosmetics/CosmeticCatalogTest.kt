/*
 * Exercises the cosmetic catalogue against a signed-in fake backend that is started once for the
 * class. It covers loading and updating owned cosmetics and their bundles, the failure path,
 * palette parsing, cache eviction, archive extraction limits and parsing of worn bundles. The
 * companion's bundle builds zip archives in memory and its await polls a condition; the other
 * cosmetic tests reuse both. The tests that load share the client's global catalogue and asset
 * cache, so several of them reset it first or wait for loads that are still running.
 */
package org.melmevik.polyplus.client.cosmetics

import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assertions.fail
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.SignedInBackend
import org.melmevik.polyplus.logged
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.PolyPlusConfig
import org.melmevik.polyplus.client.cosmetics.assets.ArchiveLimits
import org.melmevik.polyplus.client.cosmetics.colors.CosmeticPalettes
import org.melmevik.polyplus.client.cosmetics.assets.AssetArchive
import org.melmevik.polyplus.client.cosmetics.assets.CosmeticBundles
import org.melmevik.polyplus.client.cosmetics.assets.RejectedArchiveException
import org.melmevik.polyplus.client.network.http.responses.BodySlot

class CosmeticCatalogTest {
    companion object {
        /**
         * Set in start and closed in stop; backend and steve read it on each access, so they are
         * valid only between those two calls.
         */
        private lateinit var services: SignedInBackend
        private val backend get() = services.backend
        private val steve get() = services.steve

        @JvmStatic
        @BeforeAll
        fun start() {
            services = SignedInBackend()
        }

        @JvmStatic
        @AfterAll
        fun stop() = services.close()

        fun bundle(vararg files: Pair<String, String>): ByteArray {
            val out = ByteArrayOutputStream()
            // The archive is complete only after use closes the ZipOutputStream, which writes the
            // central directory; reading out before that would give a truncated zip.
            ZipOutputStream(out).use { zip ->
                for ((name, text) in files) {
                    zip.putNextEntry(ZipEntry(name))
                    // Kotlin's toByteArray encodes as UTF-8; each entry is closed when the next
                    // one is put or when the stream closes.
                    zip.write(text.toByteArray())
                }
            }
            return out.toByteArray()
        }

        fun await(what: String, condition: () -> Boolean) {
            // Polls up to 1500 times, 20 ms apart (about thirty seconds), and returns at the first
            // true; if the condition never holds, fail ends the test with what as its message.
            repeat(1500) { if (condition()) return else Thread.sleep(20) }
            fail<Unit>(what)
        }
    }

    @Test
    fun `the catalogue and the player's cosmetics load, follow catalogue updates and drop withdrawn downloads`() {
        // The two resets and the deleted folder make the downloads below start from nothing, so
        // the awaited files can only come from this test's load.
        CosmeticCatalog.reset()
        CosmeticAssetCache.reset()
        val base = CosmeticAssetCache.baseDir
        base.deleteRecursively()
        // Cosmetic 1 is listed and, through the grant's third argument, equipped in the hat slot;
        // cosmetic 2 is unlisted and only granted, not equipped.
        backend.publishCosmetic(1, "hat", "Top Hat", "hat", bundle("manifest.json" to "{\"v\":1}"))
        backend.publishCosmetic(2, "wings", "Secret Wings", "wings", bundle("manifest.json" to "{}"), listed = false)
        backend.grantCosmetic(steve.getProfileId()!!, 1, "hat")
        backend.grantCosmetic(steve.getProfileId()!!, 2)

        PolyPlusClient.refreshCosmetics()
        val hat = base.resolve("bundle-1/manifest.json")
        await("both bundles downloaded") { hat.exists() && base.resolve("bundle-2/manifest.json").exists() }
        assertEquals(setOf(1, 2), CosmeticCatalog.ownedIds())
        assertEquals(1, CosmeticCatalog.localEquipped().equipped[BodySlot.Hat])
        // Owned but not listed: known from the player's cosmetics.
        assertEquals("Secret Wings", CosmeticCatalog.getCosmeticDefinition(2)?.name)
        await("the load reported ready") { CosmeticLoadProgress.snapshot().ready }

        // The backend changes the hat and says so: the new bundle replaces the old one.
        backend.publishCosmetic(1, "hat", "Top Hat", "hat", bundle("manifest.json" to "{\"v\":2}"))
        // The await compares the file's content rather than its existence, because the manifest
        // was already there from the first load.
        CosmeticCatalog.onCatalogUpdated()
        await("the changed hat reloaded") { hat.exists() && hat.readText() == "{\"v\":2}" }
        // Polling updateCurrent until it is true ensures the reload started by the update has
        // finished before the next step.
        await("the catalogue current again") { CosmeticCatalog.updateCurrent() }

        // Withdrawn from sale, the hat's download goes once it is old enough; the wings stay.
        backend.withdrawCosmetic(1)
        // Backdates the folder by 3,600,000 ms, one hour, so that it no longer counts as recent
        // and the eviction below may remove it.
        base.resolve("bundle-1").setLastModified(System.currentTimeMillis() - 3_600_000L)
        CosmeticCatalog.onCatalogUpdated()
        await("the withdrawn hat evicted") { !base.resolve("bundle-1").exists() }
        assertTrue(base.resolve("bundle-2").exists())
        // The update's reload ends here too, so it lists nothing into a later test's reset catalogue.
        await("the catalogue current after the withdrawal") { CosmeticCatalog.updateCurrent() }
    }

    @Test
    fun `a backend out of reach leaves the load not ready, with the reason`() {
        // A load still running (the start's, when the game folder kept the consent, or an earlier test's) would list
        // its catalogue or the player's cosmetics after the reset; this test's own ends before the backend is back.
        await("the running cosmetics load ended") { !PolyPlusClient.cosmeticsRefreshInProgress.get() && !PolyPlusClient.cosmeticsRefreshQueued.get() }
        CosmeticCatalog.reset()
        // Points the API at an address out of reach, so the refresh started next must fail.
        PolyPlusConfig.apiUrl = "http://localhost:1"
        try {
            PolyPlusClient.refreshCosmetics()
            // Waits for both the reported failure and the end of the refresh, so the snapshot read
            // next is the final one.
            await("the failure reported") { CosmeticLoadProgress.snapshot().failure != null && !PolyPlusClient.cosmeticsRefreshInProgress.get() }
            val state = CosmeticLoadProgress.snapshot()
            assertFalse(state.ready)
            // With nothing loaded, the progress fraction stays at zero alongside the failure.
            assertEquals(0f, state.fraction)
        } finally {
            // Restored in finally so that later tests reach the fake backend even if an assertion
            // here fails.
            PolyPlusConfig.apiUrl = backend.url
        }
    }

    @Test
    fun `a cosmetic's colours are read from its bundle, bad slots left out, each variant with its colourway`() {
        // The odd variant names a colourway that the palettes file doesn't define.
        val manifest = """{"kind":"item","variants":{"red":{"palette":"crimson"},"odd":{"palette":"none"}}}"""
        // The bad slot has no name, and its only ramp entry is a colour word rather than a hex
        // value, so the parser must drop it and leave band alone.
        val palettes = """{"slots":[{"id":"band","name":"Band","ramp":["#FF0000","#00FF00"],"interpolate":4,"customizable":true},
            {"id":"bad","ramp":["red"]}],"colorways":{"crimson":{"band":["#800000"]}}}"""
        backend.publishCosmetic(31, "hat", "Band Hat", "hat", bundle("manifest.json" to manifest, "palettes.json" to palettes))
        // A forced catalogue load first, so that cosmetic 31, published just above, is known
        // before its palette is read.
        runBlocking { CosmeticCatalog.loadCatalog(true) }
        val palette = runBlocking { CosmeticPalettes.load(31) }!!
        assertEquals(listOf("band"), palette.slots.map { it.id })
        // Each #RRGGBB stop becomes an ARGB int with full alpha, so "#FF0000" gives 0xFFFF0000.
        assertEquals(listOf(0xFFFF0000.toInt(), 0xFF00FF00.toInt()), palette.slots.single().stops)
        assertEquals(4, palette.slots.single().interpolate)
        assertEquals("crimson", palette.colorwayFor("red"))
        // Declared with a colourway the palette lacks: drawn with the slot's own stops.
        assertEquals(null, palette.colorwayFor("odd"))
    }

    @Test
    fun `only obsolete managed downloads that are not recent are evicted`() {
        val names = listOf("bundle-1", "bundle-3", "cosmetic-12", "cosmetic-12.png", "cosmetic-hashes.json", "emote-5")
        // Of the six names, bundle-1 is kept as still wanted and emote-5 as recent by the
        // predicate, and cosmetic-12.png and cosmetic-hashes.json must not be returned either,
        // which leaves only bundle-3 and cosmetic-12.
        assertEquals(listOf("bundle-3", "cosmetic-12"), CacheEviction.obsolete(names, setOf("bundle-1")) { it == "emote-5" })
    }

    @Test
    fun `an archive that leaves its folder, breaks a limit or misses its hash is rejected and leaves nothing`() {
        // The target folder is never created here; materialize must create it on success and leave
        // nothing behind on any rejection.
        val folder = Files.createTempDirectory("archive").resolve("bundle-9")
        // The limits are sized so that each bad archive breaks one rule: "../escape" leaves the
        // folder, two six-byte entries make 12 bytes against the 10 allowed, three entries exceed
        // the two allowed, and the last input isn't a zip at all.
        val limits = ArchiveLimits(maxDownloadBytes = 1000, maxExtractedBytes = 10, maxEntries = 2)
        for (archive in listOf(
            bundle("../escape" to "x"),
            bundle("a" to "123456", "b" to "123456"),
            bundle("a" to "1", "b" to "2", "c" to "3"),
            "not a zip".toByteArray(),
        )) {
            assertThrows(RejectedArchiveException::class.java) { AssetArchive.materialize(archive, folder, limits) }
            assertFalse(Files.exists(folder))
        }
        // Exactly at the limits is fine.
        val full = bundle("a" to "12345", "b/c" to "67890")
        AssetArchive.materialize(full, folder, limits)
        assertEquals("67890", folder.resolve("b/c").toFile().readText())
        // The bundle's bytes don't have the given 64-character hash, so verification must reject
        // them.
        assertThrows(RejectedArchiveException::class.java) { CosmeticAssetCache.verifyHash("0".repeat(64), "Cosmetic 9", full) }
    }

    @Test
    fun `a worn bundle of another kind is refused with a warning in the game's log`() {
        val folder = Files.createTempDirectory("worn")
        Files.writeString(folder.resolve("manifest.json"), """{"kind":"cape"}""")
        // logged collects the messages written to the polyplus/cosmetics log while the block runs;
        // here that is the single warning about the cape-kind manifest.
        val warnings = logged("polyplus/cosmetics") { assertEquals(CosmeticBundles.Worn.Rejected, CosmeticBundles.parseWorn(7, null, folder)) }
        assertEquals(listOf("Cosmetic 7 is worn but its bundle is a cape"), warnings)
    }

    @Test
    fun `a worn bundle without a content hash keeps its identity from parse to parse`() {
        val folder = Files.createTempDirectory("worn")
        Files.writeString(folder.resolve("manifest.json"), """{"kind":"item"}""")
        // Each call parses the folder anew and closes the asset after reading its texture key, so
        // the two keys come from independent parses.
        fun key() = (CosmeticBundles.parseWorn(8, null, folder) as CosmeticBundles.Worn.Loaded).parsed.asset.use { it.textureKey(0, 0, null, null) }
        val first = key()
        // Past the archive's two-second time resolution.
        Thread.sleep(2100)
        assertEquals(first, key())
    }
}

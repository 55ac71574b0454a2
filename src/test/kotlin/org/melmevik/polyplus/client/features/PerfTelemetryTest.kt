package org.melmevik.polyplus.client.features

import me.lucko.spark.api.SparkProvider
import net.fabricmc.loader.api.FabricLoader
import net.fabricmc.loader.api.ModContainer
import net.fabricmc.loader.api.metadata.ModMetadata
import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.player.LocalPlayer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.SignedInBackend
import org.melmevik.polyplus.waitFor
import org.melmevik.polyplus.client.PolyPlusConfig
import org.melmevik.polyplus.client.gui.screens.tickUntil

/** The started client times the frames of a world session when the player opted in and reports them (PerfTelemetryInitializeEventHandler, perfTelemetryUpload); the AFK profile is scrubbed before it goes out. */
class PerfTelemetryTest {
    private fun field(name: String) = PerfTelemetry::class.java.getDeclaredField(name).apply { isAccessible = true }
    private fun inWorldSince(): Long = field("inWorldSince").getLong(PerfTelemetry)

    @Test
    fun `an opted-in player's world session starts a sampling window, whose frames go to the backend when they leave`() {
        SignedInBackend().use { services ->
            val minecraft = Minecraft.getInstance()
            PolyPlusConfig.performanceTelemetry = true
            try {
                minecraft.tick()
                assertEquals(0L, inWorldSince())
                minecraft.loadLevel(ClientLevel(), "test")
                minecraft.player = LocalPlayer()
                minecraft.tick() // the frame's end: entering the world opens a window
                assertNotEquals(0L, inWorldSince())
                // a minute of 60 ms frames sampled (warm-up skips the first 15 s of a session)
                (field("histogram").get(PerfTelemetry) as IntArray)[PerfTelemetry.bucket(60_000_000)] = 1000
                field("frames").setInt(PerfTelemetry, 1000)
                field("sampledNanos").setLong(PerfTelemetry, 60_000_000_000L)
                minecraft.player = null
                minecraft.loadLevel(null, "test")
                minecraft.tick() // leaving it closes the window
                assertEquals(0L, inWorldSince())
                waitFor { services.backend.uploads.any { it.path == "/account/perf" } }
                val report = String(services.backend.uploads.first { it.path == "/account/perf" }.body)
                assertTrue(report.contains("\"frames\":1000") && report.contains("\"median_fps\":16.39"), report)
            } finally {
                PolyPlusConfig.performanceTelemetry = false
                minecraft.player = null
                minecraft.loadLevel(null, "test")
            }
        }
    }

    @Test
    fun `an opted-in player idle for three minutes gets one quiet spark profile, sent to the backend scrubbed`() {
        SignedInBackend().use { services ->
            val minecraft = Minecraft.getInstance()
            val loader = FabricLoader.getInstance()
            loader.addMod(ModContainer(ModMetadata("spark", "spark", "1.10.142")))
            PolyPlusConfig.performanceTelemetry = true
            try {
                minecraft.loadLevel(ClientLevel(), "test")
                minecraft.player = LocalPlayer()
                minecraft.screen = null
                val samplers = SparkProvider.get().platform.samplerContainer
                // The player hasn't moved for three minutes (the profiler's clock is put back until it starts).
                val activeAt = AfkProfiler::class.java.getDeclaredField("activeAt").apply { isAccessible = true }
                assertTrue(tickUntil { activeAt.setLong(AfkProfiler, 0L); samplers.activeSampler != null })
                samplers.activeSampler.stop() // the profile's minute is up
                assertTrue(tickUntil { services.backend.uploads.any { it.path == "/account/perf/profile" } })
                val profile = String(services.backend.uploads.single { it.path == "/account/perf/profile" }.body).lines()
                assertTrue(profile[1].removePrefix("# jvm arguments: ").all { it == '~' }, profile[1])
            } finally {
                PolyPlusConfig.performanceTelemetry = false
                minecraft.player = null
                minecraft.loadLevel(null, "test")
                @Suppress("UNCHECKED_CAST")
                (FabricLoader::class.java.getDeclaredField("mods").apply { isAccessible = true }.get(loader) as MutableMap<String, *>).remove("spark")
            }
        }
    }

    @Test
    fun `frame-time percentiles and the profile scrub`() {
        // 98 frames of 16.7 ms and two of 60 ms: the median is the 16.7 ms bucket's top edge, the worst 1 % the 60 ms one's.
        val histogram = IntArray(3000)
        histogram[PerfTelemetry.bucket(16_700_000)] += 98
        histogram[PerfTelemetry.bucket(60_000_000)] += 2
        assertEquals(16_750_000L, PerfTelemetry.quantileNanos(histogram, 100, 0.5))
        assertEquals(61_000_000L, PerfTelemetry.quantileNanos(histogram, 100, 0.99))

        val args = "-Xmx2G -Dlog=/home/alex/x"
        val data = "cmd: -Xmx2G -Dlog=/home/<redacted>/x; file /home/alex/.minecraft".toByteArray()
        val scrubbed = String(AfkProfiler.scrub(data, "/home/alex", args)!!)
        assertEquals("cmd: " + "~".repeat(31) + "; file " + "~".repeat(10) + "/.minecraft", scrubbed)
        // A command line the profile doesn't hold as cleaned withholds the whole profile.
        assertNull(AfkProfiler.scrub("nothing here".toByteArray(), "/home/alex", args))
    }
}

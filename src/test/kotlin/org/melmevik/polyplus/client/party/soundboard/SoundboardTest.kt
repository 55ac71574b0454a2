package org.melmevik.polyplus.client.party.soundboard

import java.io.ByteArrayInputStream
import java.nio.file.Files
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import kotlinx.coroutines.runBlocking
import net.fabricmc.loader.impl.launch.knot.KnotClient
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.PolyPlusConfig

/** PV8: sounds added to the soundboard are copied into its folder under free names, favourites listed first. */
class SoundboardTest {
    @Test
    fun `an added sound lands in the soundboard folder, a second copy under a free name, a favourite first, and another type is refused`() {
        if (!PolyPlusClient.initialized) KnotClient.start()
        val favorites = PolyPlusConfig.voiceSoundFavorites
        val source = Files.createTempDirectory("sounds").resolve("beep.wav")
        val pcm = ByteArray(4_800) { (if (it % 40 < 20) 40 else -40).toByte() }
        val format = AudioFormat(48_000f, 16, 1, true, false)
        AudioSystem.write(AudioInputStream(ByteArrayInputStream(pcm), format, pcm.size / 2L), AudioFileFormat.Type.WAVE, source.toFile())
        Soundboard.ensureLoaded()
        val before = Soundboard.sounds.value.map { it.id }.toSet()
        try {
            assertNull(runBlocking { Soundboard.add(source) })
            assertNull(runBlocking { Soundboard.add(source) })
            val added = Soundboard.sounds.value.filter { it.id !in before }
            assertEquals(listOf("beep", "beep (2)"), added.map { it.name })
            assertTrue(added.all { Files.exists(it.path) && it.path.parent == Soundboard.folder })

            Soundboard.toggleFavorite("beep (2).wav")
            assertEquals("beep (2).wav", Soundboard.ordered().first().id)

            val text = Files.writeString(source.resolveSibling("notes.txt"), "hi")
            assertTrue(runBlocking { Soundboard.add(text) }!!.startsWith("That file type isn't supported"))
        } finally {
            for (sound in Soundboard.sounds.value) if (sound.id !in before) Files.deleteIfExists(sound.path)
            if (Soundboard.isFavorite("beep (2).wav")) Soundboard.toggleFavorite("beep (2).wav")
            PolyPlusConfig.voiceSoundFavorites = favorites
            Soundboard.reload()
        }
    }
}

/*
 * Drives the soundboard inside a started client. Each test adds a generated WAV through
 * Soundboard.add and checks the result through Soundboard.sounds, ordered() or the voice page. In
 * a finally block, each test deletes every file whose id was not there at the start, reloads, and
 * waits for the rescan. The key test also sets a level and a player, feeds look input to
 * WheelOverlay, and renders HUD frames through the ping HUD mixin handler, because the wheel acts
 * on those frames. Soundboard is shared state, so the snapshot of ids taken first is what
 * separates a test's own sounds from ones already in the folder.
 */
package org.melmevik.polyplus.client.party.soundboard

import androidx.compose.ui.Modifier
import java.io.ByteArrayInputStream
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import net.minecraft.client.DeltaTracker
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.player.LocalPlayer
import net.minecraft.network.chat.Component
import net.fabricmc.loader.impl.launch.knot.KnotClient
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.PolyPlusConfig
import org.melmevik.polyplus.client.gui.WheelOverlay
import org.melmevik.polyplus.client.gui.gamesocial.SocialWindowState
import org.melmevik.polyplus.client.gui.gamesocial.VoicePane
import org.melmevik.polyplus.client.gui.screens.drawn
import org.melmevik.polyplus.mixin.client.ping.MixinPingHud
import org.melmevik.polyplus.mixin.handler
import org.melmevik.polyplus.waitFor
import org.melmevik.oneconfig.api.notifications.v1.Notifications
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

/** Sounds added to the soundboard are copied into its folder under free names, favourites listed first; its key's wheel plays them. */
class SoundboardTest {
    /** A three-second WAV beep in a temporary folder, long enough to still be playing when a test looks. */
    private fun beep(): java.nio.file.Path {
        // Each call makes a new temporary folder, so repeated calls never clash. The file name
        // beep.wav is what added copies are named after, as the second test's beep and beep (2)
        // show.
        val source = Files.createTempDirectory("sounds").resolve("beep.wav")
        // Worked numbers: 288,000 bytes of 16-bit mono are 144,000 samples, which is 3 seconds at
        // 48,000 a second. The bytes switch between 40 and -40 every 20 positions, a period of 40
        // bytes or 20 samples, about 2,400 cycles a second.
        val pcm = ByteArray(288_000) { (if (it % 40 < 20) 40 else -40).toByte() }
        // 48 kHz, 16 bits, one channel, signed, little-endian, so each frame is 2 bytes.
        val format = AudioFormat(48_000f, 16, 1, true, false)
        // The stream length is counted in frames, not bytes: 288,000 / 2 = 144,000 frames.
        AudioSystem.write(AudioInputStream(ByteArrayInputStream(pcm), format, pcm.size / 2L), AudioFileFormat.Type.WAVE, source.toFile())
        return source
    }

    /**
     * Runs in two shapes. If the folder already holds sounds, the empty-board notification branch
     * is skipped and only the wheel path is checked.
     */
    @Test
    fun `holding the soundboard key in a world says how to add sounds while there are none, else opens the wheel, whose slot plays on release`() {
        // The client is process-wide, so it is started only when PolyPlusClient does not report it
        // initialized yet.
        val minecraft = if (PolyPlusClient.initialized) Minecraft.getInstance() else KnotClient.start()
        // Clears any screen left by an earlier test before the key is pressed.
        minecraft.setScreen(null)
        minecraft.screen = null
        // The key's behaviour is checked for a player in a world, so a level and a local player
        // are set here and removed again in finally.
        minecraft.loadLevel(ClientLevel(), "test")
        minecraft.player = LocalPlayer()
        Soundboard.ensureLoaded()
        // Ids present before the test; cleanup deletes only sounds outside this set.
        val before = Soundboard.sounds.value.map { it.id }.toSet()
        val graphics = GuiGraphicsExtractor(minecraft.window.guiScaledWidth, minecraft.window.guiScaledHeight)
        // One HUD frame, made by invoking the ping HUD mixin's drawPings handler by name. Per the
        // release comment below, the wheel sees key changes and picks its slot only on such a
        // frame.
        val hudFrame = { MixinPingHud().handler("polyplus\$drawPings", graphics, DeltaTracker.ONE, CallbackInfo("handler", true)) }
        // Each change of what plays, seen as it is made: with no speaker (as on a test machine) a copy that isn't sent
        // ends as soon as it is decoded, which can be before the release's frame is over.
        val played = CopyOnWriteArrayList<Set<String>>()
        // A launch on the Unconfined dispatcher runs in this thread up to the first suspension, so
        // the collector is subscribed before the key is pressed and appends each emitted set as it
        // comes.
        val watch = CoroutineScope(Dispatchers.Unconfined).launch { Soundboard.playing.collect { played += it } }
        try {
            // The "no sounds" path can only run when the board started empty. The press must show
            // the notification and leave the wheel closed, and the release resets the key before
            // the real press.
            if (before.isEmpty()) {
                SoundboardKeybind.onKeybindState(true)
                assertFalse(WheelOverlay.isOpen)
                assertTrue(Notifications.shown.any { it.message.startsWith("You don't have any sounds yet") })
                SoundboardKeybind.onKeybindState(false)
            }
            // A null result means the add succeeded; a refusal comes back as a message, as the
            // second test shows.
            assertNull(runBlocking { Soundboard.add(beep()) })
            val first = Soundboard.ordered().first()
            SoundboardKeybind.onKeybindState(true)
            assertTrue(WheelOverlay.isOpen)
            WheelOverlay.consumeLook(0.0, -200.0) // aim up, at the first slot
            // This frame takes in the aim while the key is still held.
            hudFrame()
            SoundboardKeybind.onKeybindState(false)
            hudFrame() // the release is seen at the next frame, which picks the aimed slot
            assertFalse(WheelOverlay.isOpen)
            // The recorded history is checked rather than the current playing set, since the beep
            // may already have ended. The message prints the history if the check fails.
            assertTrue(played.any { first.id in it }, "playing: $played")
        } finally {
            // Cleanup order: stop the collector, release the key, close the wheel so no overlay
            // stays open for later tests, stop playback, then delete this test's files.
            watch.cancel()
            SoundboardKeybind.onKeybindState(false)
            WheelOverlay.cancel()
            Soundboard.stopAll()
            for (sound in Soundboard.sounds.value) if (sound.id !in before) Files.deleteIfExists(sound.path)
            // Rescans the folder after the deletions, so sounds no longer lists them.
            Soundboard.reload()
            waitFor { Soundboard.sounds.value.none { it.id !in before } } // the rescan runs off this thread
            minecraft.player = null
            minecraft.loadLevel(null, "test")
        }
    }

    /**
     * Needs no world or player, so it starts the client if needed but loads no level.
     */
    @Test
    fun `an added sound lands in the soundboard folder, a second copy under a free name, a favourite first, and another type is refused`() {
        if (!PolyPlusClient.initialized) KnotClient.start()
        // Saved so the finally block can put the favourites back as they were.
        val favorites = PolyPlusConfig.voiceSoundFavorites
        // The same source file is added twice, so the second copy must take a free name.
        val source = beep()
        Soundboard.ensureLoaded()
        val before = Soundboard.sounds.value.map { it.id }.toSet()
        try {
            assertNull(runBlocking { Soundboard.add(source) })
            assertNull(runBlocking { Soundboard.add(source) })
            val added = Soundboard.sounds.value.filter { it.id !in before }
            assertEquals(listOf("beep", "beep (2)"), added.map { it.name })
            assertTrue(added.all { Files.exists(it.path) && it.path.parent == Soundboard.folder })

            // Ids keep the file extension while names drop it: id beep (2).wav, name beep (2).
            Soundboard.toggleFavorite("beep (2).wav")
            assertEquals("beep (2).wav", Soundboard.ordered().first().id)

            // A .txt file in the same temporary folder, used as the unsupported type.
            val text = Files.writeString(source.resolveSibling("notes.txt"), "hi")
            // A refusal is a non-null message; if add accepted the file, !! would fail the test.
            assertTrue(runBlocking { Soundboard.add(text) }!!.startsWith("That file type isn't supported"))
        } finally {
            for (sound in Soundboard.sounds.value) if (sound.id !in before) Files.deleteIfExists(sound.path)
            // Toggling back first and then assigning the saved list restores the favourites,
            // whether or not the toggle above ran.
            if (Soundboard.isFavorite("beep (2).wav")) Soundboard.toggleFavorite("beep (2).wav")
            PolyPlusConfig.voiceSoundFavorites = favorites
            Soundboard.reload()
            waitFor { Soundboard.sounds.value.none { it.id !in before } } // the rescan runs off this thread
        }
    }

    /** The voice page's Soundboard tab, where the soundboard key sends a player without sounds. */
    @Test
    fun `the voice page's Soundboard tab asks for a sound to add and lists the sounds, each to remove`() {
        if (!PolyPlusClient.initialized) KnotClient.start()
        Soundboard.ensureLoaded()
        val before = Soundboard.sounds.value.map { it.id }.toSet()
        // Unlike the other two tests, this one requires an empty folder at the start; the one-item
        // list check below depends on it.
        assertTrue(before.isEmpty(), "the game folder's soundboard starts empty: $before")
        assertNull(runBlocking { Soundboard.add(beep()) })
        // An anonymous Screen with an empty title gives VoicePane the window state it needs,
        // without setting any screen on the client.
        val window = SocialWindowState(object : Screen(Component.literal("")) {}, false)
        try {
            // drawn composes VoicePane and runs the block against it, so click finds controls by
            // their text.
            drawn({ VoicePane(window, Modifier) }) {
                click("Soundboard")
                // No file is chosen here (no display for the file dialog), so nothing is added.
                click("Add sound")
                // Still only the sound added above, so the dialog added nothing.
                assertEquals(listOf("beep"), Soundboard.sounds.value.map { it.name })
                click("Remove")
                // Removal is awaited by polling rather than checked at once.
                waitFor { Soundboard.sounds.value.isEmpty() }
            }
        } finally {
            // Also removes the sound if Remove did not run or did not finish.
            for (sound in Soundboard.sounds.value) if (sound.id !in before) Files.deleteIfExists(sound.path)
            Soundboard.reload()
            waitFor { Soundboard.sounds.value.none { it.id !in before } }
        }
    }
}

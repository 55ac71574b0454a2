/*
 * Runs party voice between Alex's program and a second EOS client for Bea on the backend's relay.
 * Alex sets up the party. The test then signs in as Bea long enough to open her realtime socket,
 * accept the invite and fetch her voice pass, and marks her as in voice. After startEos, Alex
 * joins voice; Bea's bridge accepts the mesh connection and sends her pass, and Alex's mesh lists
 * her as connected. Soundboard audio is then checked in both directions, followed by mute and
 * deafen, read from the state Bea receives. The finally block undoes each step, including clearing
 * the relay property.
 */
package org.melmevik.polyplus.client.party

import gg.sona.eos.EosPlatform
import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusDecoder
import io.github.jaredmdobson.concentus.OpusEncoder
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.client.request.header
import io.ktor.websocket.close
import java.io.ByteArrayInputStream
import java.nio.ByteBuffer
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import net.minecraft.client.Minecraft
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.SignedInBackend
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.PolyPlusConfig
import org.melmevik.polyplus.client.network.eos.EosProductUserId
import org.melmevik.polyplus.client.network.eos.EosSdkBridge
import org.melmevik.polyplus.client.network.http.PartyApi
import org.melmevik.polyplus.client.network.http.PolyAuthorization
import org.melmevik.polyplus.client.network.http.responses.MemberState
import org.melmevik.polyplus.client.network.http.responses.MemberVoice
import org.melmevik.polyplus.client.network.http.responses.VoiceTransport
import org.melmevik.polyplus.client.network.p2p.EosStatus
import org.melmevik.polyplus.client.network.p2p.P2PSessionManager
import org.melmevik.polyplus.client.network.websocket.PolyConnection
import org.melmevik.polyplus.client.party.soundboard.Soundboard
import org.melmevik.polyplus.client.party.soundboard.SoundboardStream
import org.melmevik.polyplus.waitFor

/** Party voice between two clients' EOS bridges on the backend's relay: the mesh, the soundboard both ways, mute and deafen. */
class PartyVoiceP2PTest {
    @Test
    fun `in one party each client's soundboard reaches the other over peer-to-peer, and mute and deafen change what is sent and heard`() {
        SignedInBackend("Alex", "Bea").use { services ->
            val (alex, bea) = services.accounts
            val minecraft = Minecraft.getInstance()
            // The notice flag is saved here and restored in finally.
            val noticeAccepted = PolyPlusConfig.voiceNoticeAccepted
            // Left null until Bea's EOS client exists, so finally closes it only if it was made.
            var other: OtherEosClient? = null
            var sound: Soundboard.Sound? = null
            try {
                PolyConnection.reconnect()
                waitFor { services.backend.realtime.isOnline(alex.getProfileId()!!) }
                minecraft.tick()
                runBlocking { PartyRepository.create().join(); PartyRepository.invite(bea.getProfileId().toString()).join() }
                // Bea, online on her own client, joins and is in voice there.
                services.signInAs(bea)
                // This token is Bea's because it is read while she is signed in; it serves both
                // her socket and her EOS login.
                val beaToken = runBlocking { PolyAuthorization.current() }
                val beaSocket = runBlocking {
                    // A separate WebSocket with Bea's bearer token makes the backend count her as
                    // online.
                    PolyPlusClient.HTTP.config { install(WebSockets) }.webSocketSession(services.backend.realtime.url) { header("Authorization", "Bearer $beaToken") }
                }
                waitFor { services.backend.realtime.isOnline(bea.getProfileId()!!) }
                // Bea accepts Alex's single outgoing invite.
                runBlocking { PartyApi.acceptInvite(PartyRepository.outgoingInvites.value.single().id, leaveCurrent = false).getOrThrow() }
                // The pass must be fetched as Bea, before switching back to Alex.
                val beaPass = runBlocking { PartyApi.voicePass().getOrThrow().pass }
                services.signInAs(alex)
                // Bea's member state is written straight into the backend as JSON, marking her as
                // in voice.
                services.backend.parties.setState(bea.getProfileId().toString(), Json.encodeToJsonElement(MemberState.serializer(), MemberState(voice = MemberVoice(inVoice = true))))
                // Alex's repository sees this only after ticks, so each poll ticks the client.
                waitFor { minecraft.tick(); PartyRepository.others().any { it.online && it.state?.voice?.inVoice == true } }

                startEos(services)
                val beaEos = OtherEosClient(beaToken).also { other = it }
                // Bea's bridge accepts every connection request on the party mesh socket.
                beaEos.bridge.addConnectionRequestHandler(PartyMesh.SOCKET) { beaEos.bridge.acceptConnection(PartyMesh.SOCKET, it) }
                // With the notice accepted, join goes ahead instead of opening the notice.
                PolyPlusConfig.voiceNoticeAccepted = true
                PartyVoice.join()
                // The transport turns P2p only after ticks, once voice runs over EOS.
                waitFor { minecraft.tick(); PartyVoice.ui.value.transport == VoiceTransport.P2p }
                // Bea presents her party voice pass; Alex's mesh checks it against the backend's keys.
                val puid = P2PSessionManager.activeBridge!!.localUser!!
                beaEos.bridge.acceptConnection(PartyMesh.SOCKET, puid)
                // The pass is sent after the header bytes 1, 1, reliable and ordered.
                beaEos.bridge.sendPacket(PartyMesh.SOCKET, puid, ByteBuffer.wrap(byteArrayOf(1, 1) + beaPass.toByteArray()), EosSdkBridge.PacketReliability.ReliableOrdered)
                // Both EOS sides must tick for the mesh to admit Bea, and then she must be its
                // only connected peer.
                waitFor { minecraft.tick(); beaEos.tick(); PartyMesh.connected() == setOf(beaEos.user.raw) }

                // Alex's sound is decoded, encoded and reaches Bea.
                assertNull(runBlocking { Soundboard.add(beep()) })
                // The sound is named after the file, party-beep.
                sound = Soundboard.sounds.value.first { it.name == "party-beep" }
                Soundboard.play(sound!!)
                // Kind 4 packets carry a 5-byte header, the layout sendSound also builds. The rest
                // is Opus, decoded and tested for an RMS above 0.01.
                waitFor { minecraft.tick(); beaEos.tick(); beaEos.packets(4).any { PartyAudio.rms(decode(it.copyOfRange(5, it.size))) > 0.01f } }

                // Bea's sound reaches Alex's speaker path.
                beaEos.sendSound(puid, 0)
                // A buffer of 1920 samples that the remote sound is mixed into.
                val heard = ShortArray(1920)
                waitFor { beaEos.tick(); minecraft.tick(); SoundboardStream.mixRemote(heard) && heard.any { it != 0.toShort() } }
                // Bea's remaining frames are drained, so the deafen check later sees only new
                // audio.
                while (SoundboardStream.mixRemote(ShortArray(1920))) continue

                PartyVoice.toggleMute()
                // After mute, the test expects byte 2 of the latest kind 3 packet Bea gets to be
                // 1.
                waitFor { minecraft.tick(); beaEos.tick(); beaEos.packets(3).lastOrNull()?.get(2) == 1.toByte() }
                PartyVoice.toggleDeafen()
                // After deafen as well, the test expects that byte to be 3.
                waitFor { minecraft.tick(); beaEos.tick(); beaEos.packets(3).lastOrNull()?.get(2) == 3.toByte() }
                assertFalse(PartyVoice.ui.value.soundsReady)
                // Starting at 100 gives sequence numbers 100 to 103, different from the first
                // sound's 0 to 3.
                beaEos.sendSound(puid, 100)
                // Five rounds of ticks, 20 ms apart, give Bea's frames time to arrive.
                repeat(5) { beaEos.tick(); minecraft.tick(); Thread.sleep(20) }
                assertFalse(SoundboardStream.mixRemote(ShortArray(1920)), "deafened, Bea's sound isn't heard")
                // Deafening must leave the EOS session itself ready.
                assertEquals(EosStatus.Ready, P2PSessionManager.status.value)
                runBlocking { beaSocket.close() }
            } finally {
                sound?.let(Soundboard::remove)
                // Voice is left first; mute and deafen are toggled back only if they are still
                // set.
                PartyVoice.leave()
                if (PartyVoice.ui.value.muted) PartyVoice.toggleMute()
                if (PartyVoice.ui.value.deafened) PartyVoice.toggleDeafen()
                P2PSessionManager.shutdown()
                other?.close()
                // With the relay property cleared, later tests start EOS without a relay.
                System.clearProperty("polyplus.eos.relay")
                PartyRepository.reset()
                PolyPlusConfig.voiceNoticeAccepted = noticeAccepted
            }
        }
    }

    /** A second of a loud square wave as a 48 kHz WAV file. */
    private fun beep(): java.nio.file.Path {
        // A fresh temporary directory keeps the file name party-beep.wav free.
        val source = Files.createTempDirectory("sounds").resolve("party-beep.wav")
        // 96,000 bytes make 48,000 little-endian 16-bit samples, so one second at 48 kHz. Each low
        // byte is 0 and each high byte is ±40, giving samples of ±10240. The sign flips every 48
        // bytes (24 samples), so one period is 48 samples, 1000 Hz.
        val pcm = ByteArray(96_000) { if (it % 2 == 0) 0 else (if (it % 96 < 48) 40 else -40).toByte() }
        // The length is given in frames: 96,000 / 2 = 48,000.
        AudioSystem.write(AudioInputStream(ByteArrayInputStream(pcm), AudioFormat(48_000f, 16, 1, true, false), pcm.size / 2L), AudioFileFormat.Type.WAVE, source.toFile())
        return source
    }

    /**
     * 960 samples make one 20 ms frame at 48 kHz mono; the last argument turns off forward error
     * correction decoding.
     */
    private fun decode(opus: ByteArray): ShortArray = ShortArray(960).also { OpusDecoder(48_000, 1).decode(opus, 0, opus.size, it, 0, 960, false) }
}

/** Starts the program's EOS on [services]' relay and signs it in as the program's player. */
internal fun startEos(services: SignedInBackend) {
    // The relay address must be set before start, which reads it.
    System.setProperty("polyplus.eos.relay", services.backend.relay.address)
    P2PSessionManager.start()
    P2PSessionManager.reconnect()
    // The session becomes Ready only across client ticks.
    waitFor { Minecraft.getInstance().tick(); P2PSessionManager.status.value == EosStatus.Ready }
}

/** Another client's EOS SDK on the same relay, signed in with its backend [token]: its bridge, and the packets that came to it. */
internal class OtherEosClient(token: String) : AutoCloseable {
    private val platform = EosPlatform.create()!!
    /**
     * The bridge's callback appends each packet. Being copy-on-write, the list lets packets()
     * iterate a snapshot.
     */
    val received = CopyOnWriteArrayList<EosSdkBridge.Received>()
    val bridge: EosSdkBridge

    init {
        val login = platform.connect.login(token)
        // The login completes only while the platform ticks.
        waitFor { platform.tick(); login.isDone }
        // The bridge is made for the logged-in product user, and received packets go into
        // received.
        bridge = EosSdkBridge(platform, EosProductUserId(login.join().localUserId!!.toStringValue()), true) { received += it }
    }

    /**
     * The bridge's local user, asserted non-null, which the mesh should list once Bea connects.
     */
    val user get() = bridge.localUser!!

    /**
     * Bea's side only delivers and sends while this is called, which is why the test's waits tick
     * it next to the client.
     */
    fun tick() = bridge.tick()

    /** The party voice packets of [kind] that came in, whole. */
    fun packets(kind: Byte): List<ByteArray> = received.filter { it.socket == PartyMesh.SOCKET }
        .map { ByteArray(it.data.remaining()).also { bytes -> it.data.duplicate().get(bytes) } }.filter { it[0] == kind }

    /** Sends four soundboard frames of a tone to [to] (numbered from [from]), the last one ending the sound. */
    fun sendSound(to: EosProductUserId, from: Int) {
        // A single encoder serves all four frames.
        val encoder = OpusEncoder(48_000, 1, OpusApplication.OPUS_APPLICATION_AUDIO)
        repeat(4) { frame ->
            val pcm = ShortArray(960) { if (it % 48 < 24) 8000 else -8000 }
            // encode returns the encoded length, and copyOf trims the 1000-byte buffer to it.
            val opus = ByteArray(1000).let { it.copyOf(encoder.encode(pcm, 0, 960, it, 0, it.size)) }
            val seq = from + frame
            // Header: 4, 1, the sequence number as two big-endian bytes, then 1 only on the fourth
            // frame. For example, from 100 gives sequence bytes 0, 100 to 0, 103.
            val header = byteArrayOf(4, 1, (seq shr 8).toByte(), seq.toByte(), if (frame == 3) 1 else 0)
            bridge.sendPacket(PartyMesh.SOCKET, to, ByteBuffer.wrap(header + opus), EosSdkBridge.PacketReliability.UnreliableUnordered)
        }
    }

    /**
     * Closing releases the whole platform, which the bridge was built on.
     */
    override fun close() = platform.release()
}

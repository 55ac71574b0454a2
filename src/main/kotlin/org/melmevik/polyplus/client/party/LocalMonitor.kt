/*
 * Mixes our soundboard clips, remote soundboard streams and optional loopback of our own voice
 * into stereo frames for a local speaker. It also passes every played frame to EchoReference as
 * the echo reference. wake opens the speaker on an IO coroutine. open and close run under the
 * object lock and bump generation, so callbacks from a superseded stream do nothing. fill closes
 * the speaker after IDLE_CLOSE_MS of silence. While PartyMesh.rendering is set, no speaker is
 * opened and any open one closes itself. That output pulls the same mix through mixShared instead.
 */
package org.melmevik.polyplus.client.party

import java.util.concurrent.ArrayBlockingQueue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.party.soundboard.Soundboard
import org.melmevik.polyplus.client.party.soundboard.SoundboardStream

/**
 * The local speaker: the soundboard's clips, remote soundboard streams, and optionally our own
 * voice played back to ourselves.
 *
 * The speaker is opened on demand and released when quiet.
 */
object LocalMonitor {
    /** How long the speaker survives with nothing to play through it. */
    private const val IDLE_CLOSE_MS = 1500L

    /** Small on purpose: stale frames of our own voice are shed rather than queued. */
    private const val LOOPBACK_FRAMES = 6
    /**
     * Bounded queue. pushLoopback discards the oldest frame rather than waiting.
     */
    private val loopback = ArrayBlockingQueue<ShortArray>(LOOPBACK_FRAMES)
    /**
     * Serialises mixSources between the speaker callback and mixShared callers. It is separate
     * from the object lock that open and close hold.
     */
    private val mixLock = Any()

    @Volatile
    private var stream: VoiceStream? = null

    /** Each open gets its own, and an old stream only closes itself under its own number. */
    @Volatile
    private var generation = 0

    /** When the speaker fell idle, or 0 while there is something to play through it. */
    @Volatile
    private var idleSince = 0L

    @Volatile
    private var hearSelf = false

    @Volatile
    private var opening = false

    /** Opens the speaker off-thread, unless it is open, being opened, or the mesh is rendering. */
    fun wake() {
        idleSince = 0
        // These unsynchronised checks only avoid needless launches; open repeats them under the
        // lock.
        if (stream != null || opening || PartyMesh.rendering) return
        opening = true
        // opening is cleared in finally, so a failed open does not block later wakes.
        PolyPlusClient.SCOPE.launch(Dispatchers.IO) { try { open() } finally { opening = false } }
    }

    private fun open() {
        synchronized(this) {
            idleSince = 0
            if (stream != null || PartyMesh.rendering) return
            generation += 1
            // The callback captures this number, and fill compares it with generation on every
            // call.
            val mine = generation
            val opened = PartyAudio.openSpeaker(PartyVoiceSettings.outputDevice()) { fill(it, mine) }
            if (opened != null) stream = opened else {
                // No speaker stream is kept, so the next wake tries again.
                Soundboard.onMonitorUnavailable()
                // Without a speaker nothing will drain the loopback.
                loopback.clear()
            }
        }
    }

    /** Turns playing our own voice back through the output device on or off. */
    fun setHearSelf(enabled: Boolean) {
        hearSelf = enabled
        // Frames queued under the old setting are discarded.
        loopback.clear()
        if (enabled) wake()
    }

    /**
     * One frame of our own voice, to be played back. Never blocks: when the queue is full the
     * oldest frame is dropped. Ignored unless hearing ourselves and something will play it.
     */
    fun pushLoopback(frame: ShortArray) {
        if (!hearSelf) return
        // Frames are also accepted while the mesh is rendering, because mixShared drains the queue
        // then.
        if (stream == null && !PartyMesh.rendering) return
        // Copied because the queue holds the frame beyond this call.
        val copy = frame.copyOf()
        while (!loopback.offer(copy)) loopback.poll()
    }

    /** The output device changed or something there has gone wrong. Closes, and reopens if wanted. */
    fun restart() {
        close()
        // Reopens only if there is still something to play.
        if (hearSelf || Soundboard.playing.value.isNotEmpty()) wake()
    }

    /** Mixes the local sources into [out] for a caller that drives its own output. */
    fun mixShared(out: ShortArray) {
        mixSources(out)
    }

    private fun close(only: Int? = null) = synchronized(this) {
        // A close tied to a stream is skipped once a newer generation exists. An untied close
        // always runs.
        if (only != null && only != generation) return@synchronized
        // Bumping generation makes the old stream's fill calls return at once, even before stop
        // finishes.
        generation += 1
        stream?.stop()
        stream = null
        loopback.clear()
    }

    private fun mixSources(out: ShortArray): Boolean = synchronized(mixLock) {
        var mixed = false

        // Our own soundboard's clips.
        if (Soundboard.mixMonitor(out)) mixed = true

        // Clips other party members play.
        if (SoundboardStream.mixRemote(out)) mixed = true

        // Our own voice, mono, added to both channels.
        loopback.poll()?.let { frame ->
            for (i in 0 until minOf(frame.size, out.size / 2)) {
                // Saturating rather than wrapping: 30000 plus 10000 gives 32767.
                out[i * 2] = clip(out[i * 2] + frame[i])
                out[i * 2 + 1] = clip(out[i * 2 + 1] + frame[i])
            }
            mixed = true
        }
        // Hearing ourselves keeps the speaker open through pauses.
        mixed || hearSelf
    }

    /** Saturate to 16 bits, so summed sources do not wrap around. */
    private fun clip(v: Int): Short = if (v > Short.MAX_VALUE) Short.MAX_VALUE
    else if (v < Short.MIN_VALUE) Short.MIN_VALUE else v.toShort()

    private fun fill(out: ShortArray, mine: Int) {
        // Stale callbacks return early and leave out untouched.
        if (mine != generation) return // a superseded stream plays nothing
        // When the mesh has taken over output, this stream closes itself under its own generation.
        if (PartyMesh.rendering) { close(mine); return }
        val active = mixSources(out)
        // What the speaker plays is the echo canceller's reference.
        EchoReference.rendered(out)
        val now = System.currentTimeMillis()
        // The first quiet frame records when the silence began, and any active frame resets it.
        // Once silence has lasted 1500 ms, the stream closes its own generation.
        if (active) idleSince = 0
        else if (idleSince == 0L) idleSince = now
        else if (now - idleSince >= IDLE_CLOSE_MS) close(mine)
    }
}

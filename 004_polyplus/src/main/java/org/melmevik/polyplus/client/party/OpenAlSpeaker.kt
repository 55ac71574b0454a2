package org.melmevik.polyplus.client.party

import org.apache.logging.log4j.LogManager
import org.lwjgl.openal.AL
import org.lwjgl.openal.AL10
import org.lwjgl.openal.ALC
import org.lwjgl.openal.ALC10
import org.lwjgl.openal.EXTThreadLocalContext
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.IntBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Plays the mixed remote voices through its own OpenAL device, context and
 * source.
 *
 * Runs on its own thread because the context is bound with the
 * thread-local context extension: it is only current on that thread, so
 * the contexts of other threads are left as they are.
 */
internal class OpenAlSpeaker(
    /** Preferred output device - a blank name or one that isn't currently
     * plugged in counts as "the default device". */
    private val device: String,
    /** Fills the next 20 ms frame to play: 960 interleaved stereo 16-bit
     * samples per channel at 48 kHz. */
    private val next: (ShortArray) -> Unit,
) : VoiceStream {
    private val logger = LogManager.getLogger()

    @Volatile private var running = false

    override fun start(): Boolean {
        // A null name makes alcOpenDevice open the default device.
        val name = device.takeIf { it.isNotBlank() && OpenAlDevices.outputs().contains(it) }
        val ready = CountDownLatch(1)
        var started = false
        running = true
        val thread = Thread(
            {
                val dev = runCatching { ALC10.alcOpenDevice(name) }.getOrDefault(0L)
                if (dev == 0L) {
                    ready.countDown()
                    return@Thread
                }
                var ctx = 0L
                try {
                    val caps = ALC.createCapabilities(dev)
                    if (!caps.ALC_EXT_thread_local_context) {
                        throw IllegalStateException("OpenAL has no thread-local contexts")
                    }
                    ctx = ALC10.alcCreateContext(dev, null as IntBuffer?)
                    if (ctx == 0L || !EXTThreadLocalContext.alcSetThreadContext(ctx)) {
                        throw IllegalStateException("OpenAL could not create a context")
                    }
                    AL.createCapabilities(caps)
                    started = true
                    ready.countDown()
                    play()
                } catch (t: Throwable) {
                    logger.warn("OpenAL could not open the speaker", t)
                } finally {
                    // Also releases start() when setup throws before the latch was counted down; a
                    // second countDown on a zero latch does nothing.
                    ready.countDown()
                    // Unbind the context from this thread before destroying it.
                    runCatching { EXTThreadLocalContext.alcSetThreadContext(0L) }
                    // Clears the AL capabilities LWJGL bound to this thread.
                    runCatching { AL.setCurrentThread(null) }
                    if (ctx != 0L) runCatching { ALC10.alcDestroyContext(ctx) }
                    runCatching { ALC10.alcCloseDevice(dev) }
                }
            },
            "polyplus-party-speaker",
        )
        thread.isDaemon = true
        thread.start()
        // Wait a bounded time for the speaker thread to open the device.
        ready.await(START_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        if (!started) {
            running = false
        } else {
            logger.info("Party voice speaker: OpenAL ({})", name ?: "default")
        }
        return started
    }

    private fun play() {
        val source = AL10.alGenSources()
        val buffers = IntArray(QUEUED_BUFFERS)
        AL10.alGenBuffers(buffers)
        // 960 samples times 2 channels.
        val frame = ShortArray(1920)
        val bytes = ByteBuffer.allocateDirect(frame.size * Short.SIZE_BYTES).order(ByteOrder.nativeOrder())
        try {
            for (buffer in buffers) fillBuffer(frame, bytes, source, buffer)
            AL10.alSourcePlay(source)
            while (running) {
                var finished = AL10.alGetSourcei(source, AL10.AL_BUFFERS_PROCESSED)
                // Each played buffer is refilled and requeued, keeping QUEUED_BUFFERS in flight.
                while (finished-- > 0) {
                    val buffer = AL10.alSourceUnqueueBuffers(source)
                    fillBuffer(frame, bytes, source, buffer)
                }
                // A source stops by itself once every queued buffer has played, such as after a
                // stall longer than 80 ms, so it is restarted here.
                if (AL10.alGetSourcei(source, AL10.AL_SOURCE_STATE) != AL10.AL_PLAYING) {
                    AL10.alSourcePlay(source)
                }
                // Polls well inside one 20 ms frame.
                Thread.sleep(POLL_MS)
            }
        } finally {
            AL10.alSourceStop(source)
            AL10.alDeleteSources(source)
            AL10.alDeleteBuffers(buffers)
        }
    }

    /**
     * Only clears the flag; the speaker thread sees it within POLL_MS and then frees the source,
     * context and device on its own thread.
     */
    override fun stop() {
        running = false
    }

    private fun fillBuffer(frame: ShortArray, bytes: ByteBuffer, source: Int, buffer: Int) {
        // Zeroed first so a failing or partial mixer plays silence.
        frame.fill(0)
        runCatching { next(frame) }
            .onFailure { logger.warn("Party voice mixer failed", it) }
        bytes.clear()
        bytes.asShortBuffer().put(frame)
        // The short view does not move this buffer's position, so it stays 0 and the limit marks
        // the 3840 bytes written.
        bytes.limit(frame.size * Short.SIZE_BYTES)
        AL10.alBufferData(buffer, AL10.AL_FORMAT_STEREO16, bytes, 48000)
        AL10.alSourceQueueBuffers(source, buffer)
    }

    private companion object {
        /** Buffers queued on the source; at 20 ms frames this is 80 ms of audio. */
        const val QUEUED_BUFFERS = 4
        const val POLL_MS = 5L
        const val START_TIMEOUT_SECONDS = 3L
    }
}

/*
 * Opens an OpenAL output device on a dedicated daemon thread, makes a context current only on that
 * thread, and keeps a small ring of stereo buffers queued on one source, refilling each played
 * buffer with a frame from the next callback. start blocks until that thread reports success or
 * failure, or until a timeout. stop only clears the shared running flag, which the playback loop
 * polls every few milliseconds. The loop then deletes the source and buffers and destroys the
 * context and device, all on the same thread that created them.
 */
package org.melmevik.polyplus.client.party

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.ShortBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import org.apache.logging.log4j.LogManager
import org.lwjgl.openal.AL
import org.lwjgl.openal.AL10
import org.lwjgl.openal.ALC
import org.lwjgl.openal.ALC10
import org.lwjgl.openal.EXTThreadLocalContext
import org.lwjgl.system.MemoryUtil

/**
 * Plays the mixed party voice over OpenAL. Playback runs on its own thread with a
 * thread-local context of its own.
 *
 * @param next fills the next frame of mixed audio
 */
class OpenAlSpeaker(
    private val device: String,
    private val next: (ShortArray) -> Unit,
) : VoiceStream {
    private val logger = LogManager.getLogger()

    @Volatile
    private var running = false

    override fun start(): Boolean {
        // A blank name, or one not in the listed outputs, becomes null, which alcOpenDevice treats
        // as the default device.
        val name = device.takeIf { it.isNotBlank() && it in OpenAlDevices.outputs() }
        val ready = CountDownLatch(1)
        // Written on the playback thread before ready.countDown, so start sees it after the latch
        // opens; after a timeout it reads false.
        var ok = false
        // Set before the thread starts, so play does not see false and exit at once.
        running = true
        Thread({
            val handle = runCatching { ALC10.alcOpenDevice(name) }.getOrDefault(MemoryUtil.NULL)
            if (handle == MemoryUtil.NULL) {
                ready.countDown()
                return@Thread
            }
            var context = MemoryUtil.NULL

            fun cleanUp() {
                // Detach the context from this thread before destroying it and closing the device
                runCatching { EXTThreadLocalContext.alcSetThreadContext(MemoryUtil.NULL) }
                runCatching { AL.setCurrentThread(null) }
                if (context != MemoryUtil.NULL) runCatching { ALC10.alcDestroyContext(context) }
                runCatching { ALC10.alcCloseDevice(handle) }
            }
            try {
                val capabilities = ALC.createCapabilities(handle)
                // A thread-local context is current only on this thread, so it leaves any context
                // current on other threads untouched.
                check(capabilities.ALC_EXT_thread_local_context) { "OpenAL has no thread-local contexts" }
                context = ALC10.alcCreateContext(handle, null as IntArray?)
                check(context != MemoryUtil.NULL && EXTThreadLocalContext.alcSetThreadContext(context)) { "OpenAL could not create a context" }
                AL.createCapabilities(capabilities)
                ok = true
                ready.countDown()
                // Blocks until stop clears running or an AL call throws.
                play()
            } catch (error: Throwable) {
                logger.warn("OpenAL could not open the speaker", error)
            } finally {
                // A second countDown does nothing, and this one releases start when setup throws
                // before the first.
                ready.countDown()
                cleanUp()
            }
        }, "polyplus-party-speaker").apply { isDaemon = true }.start()
        ready.await(START_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        // A failed or timed-out start clears running, so a playback thread that is still starting
        // leaves its loop at once.
        if (!ok) running = false else logger.info("Party voice speaker: OpenAL ({})", name ?: "default")
        return ok
    }

    private fun play() {
        val source = AL10.alGenSources()
        val buffers = IntArray(QUEUED_BUFFERS).also { AL10.alGenBuffers(it) }
        // 1920 interleaved shorts are 960 stereo pairs, which is 20 ms at 48000 Hz.
        val frame = ShortArray(1920)
        val data = ByteBuffer.allocateDirect(frame.size * 2).order(ByteOrder.nativeOrder())
        val shorts = data.asShortBuffer()
        try {
            // All four buffers are queued before the first play, so the source starts about 80 ms
            // ahead of the mixer.
            for (buffer in buffers) fill(frame, data, shorts, source, buffer)
            AL10.alSourcePlay(source)
            while (running) {
                var processed = AL10.alGetSourcei(source, AL10.AL_BUFFERS_PROCESSED)
                // Each finished buffer is unqueued and refilled in place, so the same four buffers
                // keep cycling.
                while (processed-- > 0) {
                    fill(frame, data, shorts, source, AL10.alSourceUnqueueBuffers(source))
                }
                // If the queue ran dry the source stops, and playing it again resumes output.
                if (AL10.alGetSourcei(source, AL10.AL_SOURCE_STATE) != AL10.AL_PLAYING) {
                    AL10.alSourcePlay(source)
                }
                Thread.sleep(POLL_MS)
            }
        } finally {
            // Runs while the context is still current, before cleanUp destroys it.
            AL10.alSourceStop(source)
            AL10.alDeleteSources(source)
            AL10.alDeleteBuffers(buffers)
        }
    }

    override fun stop() {
        running = false
    }

    private fun fill(frame: ShortArray, data: ByteBuffer, shorts: java.nio.ShortBuffer, source: Int, buffer: Int) {
        // Cleared first, so a mixer that throws or writes only part of the frame leaves silence.
        frame.fill(0)
        runCatching { next(frame) }.onFailure { logger.warn("Party voice mixer failed", it) }
        data.clear()
        // shorts is a view with its own position, and writing through it never moves data, so
        // data's limit is set by hand: 1920 shorts give 3840 bytes.
        shorts.clear()
        shorts.put(frame)
        data.limit(frame.size * 2)
        // alBufferData copies the bytes, so data can be refilled for the next buffer at once.
        AL10.alBufferData(buffer, AL10.AL_FORMAT_STEREO16, data, 48000)
        AL10.alSourceQueueBuffers(source, buffer)
    }

    companion object {
        private const val QUEUED_BUFFERS = 4
        private const val POLL_MS = 5L
        private const val START_TIMEOUT_SECONDS = 3L
    }
}

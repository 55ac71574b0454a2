/*
 * Wraps an RNNoise `Denoiser`. The companion's `open()` either builds an instance or records a
 * reason that turns off every later attempt. `process` denoises a frame in place and mixes in a
 * dry copy delayed by one RNNoise frame. `analyze` scores a copy and leaves the caller's frame
 * alone. All public methods are synchronized, so `close()` cannot free the native denoiser while
 * another call is using it.
 */
package org.melmevik.polyplus.client.party

import de.maxhenkel.rnnoise4j.Denoiser
import org.apache.logging.log4j.LogManager

/**
 * Noise suppression powered by RNNoise. Frames are denoised in place and the
 * model's speech probability is reported back to the caller.
 */
class NoiseSuppressor private constructor(private val denoiser: Denoiser) {
    /**
     * `denoiseInPlace` is always given this exact-size scratch array, so longer frames are copied
     * through it one chunk at a time.
     */
    private val chunk = ShortArray(denoiser.frameSize)
    private var closed = false
    /**
     * Holds the frame as it was before denoising; it is reallocated only when the frame length
     * changes.
     */
    private var original = ShortArray(0)
    // Tail of the previous frame before denoising, used to delay the dry signal.
    private val history = ShortArray(denoiser.frameSize)

    /**
     * Denoise a frame of 16-bit samples in place, blending with the dry signal by
     * `strength`, and return the speech probability (0 to 1).
     */
    @Synchronized
    fun process(frame: ShortArray, strength: Float): Float {
        // After `close()` the frame is returned unchanged and a full speech probability of 1 is
        // reported.
        if (closed) return 1f
        if (original.size != frame.size) original = ShortArray(frame.size)
        System.arraycopy(frame, 0, original, 0, frame.size)

        val prob = denoise(frame)

        // The dry path is delayed by one RNNoise frame before blending, so that it
        // lines up with the denoised path.
        val latency = history.size
        // For a frame of length F and an RNNoise frame of length L, output positions below L take
        // the saved `history` and the rest take `original[i - L]`. A strength of 1 or more keeps
        // the fully denoised signal.
        if (strength < 1f && frame.size >= latency) {
            val dry = 1f - strength
            for (i in frame.indices) {
                val later: Short = if (i < latency) history[i] else original[i - latency]
                // For strength between 0 and 1 this is a weighted average of two shorts. Example:
                // strength 0.75, dry 1000, wet 200 gives 250 + 150 = 400.
                frame[i] = (later * dry + frame[i] * strength).toInt().toShort()
            }
        }
        // The history is refreshed even when no blending happened, so a later drop in strength
        // starts from the correct previous tail.
        if (frame.size >= latency) System.arraycopy(original, frame.size - latency, history, 0, latency)
        return prob
    }

    /** Score a frame's speech-probability WITHOUT modifying it. */
    @Synchronized
    fun analyze(frame: ShortArray): Float {
        if (closed) return 1f
        if (original.size != frame.size) original = ShortArray(frame.size)
        System.arraycopy(frame, 0, original, 0, frame.size)
        // The denoising runs on the copy, and its output is thrown away; only the probability is
        // used.
        return denoise(original)
    }

    // Denoises as many whole RNNoise frames as fit in `frame`, in place; a remainder
    // shorter than one RNNoise frame is left untouched. Returns the highest speech
    // probability seen.
    private fun denoise(frame: ShortArray): Float {
        // A frame shorter than one chunk runs no iterations and returns 0.
        var peak = 0f
        var offset = 0
        while (offset + chunk.size <= frame.size) {
            System.arraycopy(frame, offset, chunk, 0, chunk.size)
            peak = maxOf(peak, denoiser.denoiseInPlace(chunk))
            System.arraycopy(chunk, 0, frame, offset, chunk.size)
            offset += chunk.size
        }
        return peak
    }

    /** Releases the native denoiser; frames passed in afterwards are left unchanged. */
    @Synchronized
    fun close() {
        // Repeated calls do nothing, so the native denoiser is closed at most once.
        if (closed) return
        closed = true
        runCatching { denoiser.close() }
    }

    companion object {
        private val LOGGER = LogManager.getLogger()

        // Set when opening fails; from then on open() always returns null.
        @Volatile
        var unavailableReason: String? = null
            private set

        val available get() = unavailableReason == null

        fun open(): NoiseSuppressor? {
            if (unavailableReason != null) return null
            return try {
                val denoiser = Denoiser()
                // 960 is the block length both capture classes use. Example: a frame size of 480
                // divides it into two chunks and passes, while 500 would leave a remainder and
                // fail.
                if (960 % denoiser.frameSize != 0) {
                    // A capture frame must split into whole RNNoise frames.
                    denoiser.close()
                    // The reason is stored permanently, so every later `open()` returns null at
                    // once without building another `Denoiser`.
                    unavailable("RNNoise wants ${denoiser.frameSize}-sample frames")
                } else {
                    NoiseSuppressor(denoiser)
                }
            } catch (t: Throwable) {
                LOGGER.warn("Noise suppression couldn't start", t)
                // Catching `Throwable` also covers Errors thrown while constructing the
                // `Denoiser`; the message, or the class name if there is none, becomes the stored
                // reason.
                unavailable(t.message ?: t.javaClass.simpleName)
            }
        }

        private fun unavailable(reason: String): NoiseSuppressor? {
            unavailableReason = reason
            return null
        }
    }
}

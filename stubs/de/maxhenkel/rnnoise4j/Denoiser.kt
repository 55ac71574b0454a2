// Stand-in for rnnoise4j's Denoiser (RNNoise, a native neural noise suppressor; not served by a registry
// this build reaches). Without its native library no denoiser can be made: the constructor throws, which
// NoiseSuppressor reports as noise suppression being unavailable.
package de.maxhenkel.rnnoise4j

class Denoiser : AutoCloseable {
    init {
        throw UnsupportedOperationException("RNNoise's native library isn't available in this build")
    }

    /** RNNoise works on 10 ms frames at 48 kHz. */
    val frameSize: Int get() = 480

    /** Denoises [frame] in place and returns the speech probability. */
    fun denoiseInPlace(frame: ShortArray): Float = 1f

    override fun close() {}
}

/*
 * Computes the spectrum of blocks of real samples and rebuilds samples from such a spectrum.
 * forward() packs even samples into re and odd samples into im, runs one complex FFT of size/2
 * through transform(), and splits the result into bins 0 through size/2. inverse() merges the bins
 * back into that packed form, runs transform() with the opposite sign and unpacks. Both calls
 * share re and im as scratch, so an instance handles one call at a time.
 */
package org.melmevik.polyplus.client.party

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * A real-to-complex FFT for inputs whose length is a power of two.
 */
class RealFft(val size: Int) {
    private val half = size / 2
    /**
     * Bit-reversed index for each of the half complex points; for size 8, half is 4 and bits is 2,
     * so index 1 (binary 01) maps to 2 (binary 10).
     */
    private val reversed = IntArray(half)
    /**
     * Only half/2 angles are needed, because the butterfly index t never exceeds (length/2 - 1) *
     * (half/length), which stays below half/2.
     */
    private val twiddleCos = FloatArray(half / 2)
    private val twiddleSin = FloatArray(half / 2)
    /**
     * Angles of 2πk/size, a step half as wide as the complex FFT's, used to rotate the odd-sample
     * spectrum into place.
     */
    private val splitCos = FloatArray(half)
    private val splitSin = FloatArray(half)
    private val re = FloatArray(half)
    private val im = FloatArray(half)

    init {
        require(size >= 4 && size and (size - 1) == 0) { "FFT size must be a power of two" }
        // Reversing the bit order of each index is what lines a split FFT up for its in-place butterflies.
        val bits = (0 until 31).first { (1 shl it) >= half }
        for (i in 0 until half) reversed[i] = Integer.reverse(i) ushr (32 - bits)

        // Twiddles for the complex FFT itself, then for cutting the real one down to size and back.
        for (i in 0 until half / 2) {
            val angle = 2.0 * PI * i / half
            twiddleCos[i] = cos(angle).toFloat()
            twiddleSin[i] = sin(angle).toFloat()
        }
        for (k in 0 until half) {
            val angle = 2.0 * PI * k / size
            splitCos[k] = cos(angle).toFloat()
            splitSin[k] = sin(angle).toFloat()
        }
    }

    /** size real samples in, bins 0 through size/2 out as separate real and imaginary parts. */
    fun forward(input: FloatArray, outRe: FloatArray, outIm: FloatArray, outOffset: Int) {
        for (n in 0 until half) {
            re[n] = input[2 * n]
            im[n] = input[2 * n + 1]
        }
        transform(-1f)

        // Bin 0 is even plus odd and bin size/2 is their difference, both purely real; outRe and
        // outIm need room for outOffset + half + 1 entries.
        outRe[outOffset] = re[0] + im[0]
        outIm[outOffset] = 0f
        outRe[outOffset + half] = re[0] - im[0]
        outIm[outOffset + half] = 0f
        for (k in 1 until half) {
            val j = half - k
            // Pairs bin k with its mirror half - k to separate the even-sample spectrum E from the
            // odd-sample spectrum O, then adds O rotated by e^(-2πik/size).
            val evenRe = 0.5f * (re[k] + re[j])
            val evenIm = 0.5f * (im[k] - im[j])
            val oddRe = 0.5f * (im[k] + im[j])
            val oddIm = -0.5f * (re[k] - re[j])
            val c = splitCos[k]
            val s = splitSin[k]
            outRe[outOffset + k] = evenRe + c * oddRe + s * oddIm
            outIm[outOffset + k] = evenIm + c * oddIm - s * oddRe
        }
    }

    /** Rebuilds size real samples from bins 0 through size/2, scaled so that it undoes forward(). */
    fun inverse(inRe: FloatArray, inIm: FloatArray, inOffset: Int, output: FloatArray) {
        for (k in 0 until half) {
            val j = half - k
            val ar = inRe[inOffset + k]
            val ai = inIm[inOffset + k]
            val br = inRe[inOffset + j]
            // Conjugating the mirror bin restores the symmetry of a real input; at k = 0 the
            // mirror is bin size/2.
            val bi = -inIm[inOffset + j]
            val evenRe = 0.5f * (ar + br)
            val evenIm = 0.5f * (ai + bi)
            val diffRe = 0.5f * (ar - br)
            val diffIm = 0.5f * (ai - bi)
            val c = splitCos[k]
            val s = splitSin[k]
            // Rotates by e^(+2πik/size), which undoes the rotation in forward().
            val oddRe = diffRe * c - diffIm * s
            val oddIm = diffRe * s + diffIm * c
            // E[k] + i * O[k], the packed spectrum of the interleaved samples.
            re[k] = evenRe - oddIm
            im[k] = evenIm + oddRe
        }
        transform(1f)

        // The inverse complex FFT leaves a factor of half, which this removes.
        val scale = 1f / half
        for (n in 0 until half) {
            output[2 * n] = re[n] * scale
            output[2 * n + 1] = im[n] * scale
        }
    }

    // Iterative Cooley-Tukey transform with sign -1 running the forward FFT and +1 the inverse one.
    private fun transform(sign: Float) {
        // Swapping only when j > i moves each pair once, since a second swap would undo the first.
        for (i in 0 until half) {
            val j = reversed[i]
            if (j > i) {
                var t = re[i]; re[i] = re[j]; re[j] = t
                t = im[i]; im[i] = im[j]; im[j] = t
            }
        }

        var length = 2
        while (length <= half) {
            val halfLength = length / 2
            val stride = half / length
            var start = 0
            while (start < half) {
                var t = 0
                for (i in 0 until halfLength) {
                    val c = twiddleCos[t]
                    // With sign -1 the twiddle is e^(-2πit/half); with +1 it is the conjugate.
                    val s = sign * twiddleSin[t]
                    val a = start + i
                    val b = a + halfLength
                    val xr = re[b] * c - im[b] * s
                    val xi = re[b] * s + im[b] * c
                    re[b] = re[a] - xr
                    im[b] = im[a] - xi
                    re[a] += xr
                    im[a] += xi
                    t += stride
                }
                start += length
            }
            length *= 2
        }
    }
}

/*
 * Removes far-end echo from microphone audio. Any number of [render] threads mix far-end samples
 * into one shared ring under [lock], each thread continuing from its own thread-local cursor. The
 * microphone thread calls [process], which takes a frame of those samples aligned with the mic
 * frame and then runs every block through filtering, adaptation, filter comparison and gain
 * smoothing. The mic array is overwritten in place. [reset] may come from any thread: it clears
 * the ring at once but only flags the filter arrays, which belong to the processing thread and are
 * cleared on its next [process] call.
 */
package org.melmevik.polyplus.client.party

import kotlin.math.roundToInt
import org.melmevik.polyplus.client.party.PartyAudio.SAMPLE_RATE

/**
 * A partitioned-block frequency-domain adaptive echo canceller. Far-end audio
 * is fed to [render], the microphone goes through [process], and both are
 * handled in 240-sample blocks.
 *
 * Two filters run in parallel: a background filter that adapts on every block
 * with far-end activity, and a foreground filter that produces the output and
 * is replaced by the background one when that performs better. An optional
 * residual suppressor attenuates whatever echo remains.
 */
internal class EchoCanceller(
    tailMillis: Int = 250,
    private val residualSuppression: Boolean = true,
) {
    private val tailSamples = tailMillis.coerceIn(MIN_TAIL_MILLIS, MAX_TAIL_MILLIS) * SAMPLE_RATE / 1_000
    /**
     * Ceiling division, so a partial block still gets a partition: 240 tail samples give 1
     * partition, 241 give 2.
     */
    private val partitions = (tailSamples + BLOCK - 1) / BLOCK
    /**
     * Hold length is the echo tail plus half a second of samples. The nanosecond form multiplies
     * by a Long so the product cannot overflow Int.
     */
    private val holdSamples = tailSamples + SAMPLE_RATE / 2
    private val holdNanos = holdSamples * 1_000_000_000L / SAMPLE_RATE
    /**
     * Added to the summed far power when normalising the step, so near-silent bins cannot produce
     * huge updates. For example, 3 partitions give 1000 * 512 * 3 = 1,536,000.
     */
    private val regularization = REGULARIZATION_LEVEL * FFT_SIZE * partitions
    // Bound on how far the far-end stream may run ahead of the microphone reader.
    private val maxBacklog = maxOf(tailSamples, SAMPLE_RATE / 5)

    /**
     * Guards the ring, readPos, writeHead, epoch and the backlog window, which [render] and
     * [process] share.
     */
    private val lock = Any()
    /**
     * Indexed by absolute sample position masked to 65536 slots. Writers add into slots and the
     * reader zeroes each slot it consumes, so a wrapped position starts from silence.
     */
    private val ring = FloatArray(RING_SIZE)
    private var readPos = 0L // first unconsumed far sample (mic processor)
    private var writeHead = 0L // first far sample after the last claim
    /**
     * Bumped by [reset], so every thread's cursor from before the reset stops matching and falls
     * back to readPos.
     */
    private var epoch = 0L
    /**
     * Smallest backlog seen over the current window of process calls; windowFrames counts calls in
     * that window.
     */
    private var windowMin = Long.MAX_VALUE
    private var windowFrames = 0
    /**
     * Per thread: [next write position, epoch of that position]. The initial epoch of -1 never
     * matches, so a thread's first write starts at readPos.
     */
    private val cursors = ThreadLocal.withInitial { longArrayOf(0L, -1L) }
    /**
     * Starts two hold periods in the past, so [active] is false until loud far audio arrives.
     */
    @Volatile private var lastLoudRenderNanos = System.nanoTime() - holdNanos * 2
    /**
     * Starts in the past, so the first [process] call counts as resumed after silence.
     */
    @Volatile private var lastProcessNanos = System.nanoTime() - IDLE_NANOS * 2
    @Volatile private var resetPending = false
    /**
     * Remaining samples, counted down per mic frame, during which cancellation keeps running after
     * the last loud reference frame.
     */
    @Volatile private var hold = 0

    private val fft = RealFft(FFT_SIZE)
    // Far-end samples aligned with the current microphone frame.
    private val reference = FloatArray(MAX_FRAME)
    /**
     * Sliding overlap-save window; [processBlock] shifts it left by one block and appends the
     * newest block.
     */
    private val farTime = FloatArray(FFT_SIZE) // older samples followed by the newest block
    private val work = FloatArray(FFT_SIZE)
    /**
     * Circular store of the last `partitions` far spectra, BINS values per slot; slot [head] holds
     * the newest.
     */
    private val farRe = FloatArray(partitions * BINS)
    private val farIm = FloatArray(partitions * BINS)
    /**
     * Filter weights are indexed by delay (partition k means k blocks old), not by ring slot.
     */
    private val foreRe = FloatArray(partitions * BINS)
    private val foreIm = FloatArray(partitions * BINS)
    private val backRe = FloatArray(partitions * BINS)
    private val backIm = FloatArray(partitions * BINS)
    /**
     * Power of each stored far spectrum per bin. [tailPower] is their running per-bin sum over all
     * slots, kept by incremental update.
     */
    private val slotPower = FloatArray(partitions * BINS)
    private val tailPower = DoubleArray(BINS)
    private val foreAccRe = FloatArray(BINS)
    private val foreAccIm = FloatArray(BINS)
    private val backAccRe = FloatArray(BINS)
    private val backAccIm = FloatArray(BINS)
    private val errorRe = FloatArray(BINS)
    private val errorIm = FloatArray(BINS)
    private val foreError = FloatArray(BLOCK)
    private val backError = FloatArray(BLOCK)
    private val backEcho = FloatArray(BLOCK)
    private val echoRe = FloatArray(BINS)
    private val echoIm = FloatArray(BINS)
    /**
     * Fast-smoothed error and echo power spectra, used for the step scale. errorMean and echoMean
     * are slower means used only for the leak covariance.
     */
    private val errorPower = FloatArray(BINS)
    private val echoPower = FloatArray(BINS)
    private val errorMean = FloatArray(BINS)
    private val echoMean = FloatArray(BINS)

    /**
     * Slot of the newest far spectrum; nextConstraint is the partition whose constraint is applied
     * next, round robin.
     */
    private var head = 0
    private var nextConstraint = 0
    /**
     * False while idle, so far history is cleared when cancellation resumes.
     */
    private var running = false
    private var micLevel = 0.0
    private var foreLevel = 0.0
    private var backLevel = 0.0
    private var copyStreak = 0
    private var revertStreak = 0
    private var harmStreak = 0
    /**
     * Estimated share of echo left in the error, kept within LEAK_MIN..1.
     */
    private var leak = 1.0
    private var leakCovariance = LEAK_SEED
    private var leakVariance = LEAK_SEED
    /**
     * Suppressor gain reached at the end of the previous block, kept within GAIN_FLOOR..1.
     */
    private var gain = 1.0

    /** True while far-end audio was recently loud enough for echo to reach the microphone. */
    val active: Boolean
        get() = hold > 0 || System.nanoTime() - lastLoudRenderNanos < holdNanos

    /**
     * Mixes `reference[offset until offset + length)` into the far-end ring
     * buffer, directly after the calling thread's previous write.
     */
    fun render(reference: ShortArray, offset: Int = 0, length: Int = reference.size) {
        // Invalid ranges are ignored without touching any state.
        if (length <= 0 || offset < 0 || offset + length > reference.size) return

        var energy = 0.0
        for (i in offset until offset + length) {
            val value = reference[i].toDouble()
            energy += value * value
        }
        val now = System.nanoTime()
        // Loud means a mean square above 16: a 480-sample write needs energy above 7680, that is
        // an RMS above 4.
        if (energy > LOUD_MEAN_SQUARE * length) lastLoudRenderNanos = now

        val cursor = cursors.get()
        synchronized(lock) {
            var skipped = offset
            var claimed = length
            if (claimed > maxBacklog) {
                // Keep only the newest samples of an oversized write.
                skipped += claimed - maxBacklog
                claimed = maxBacklog
            }

            // Continue after this thread's last write only if that position is from the current
            // epoch and has not yet been consumed; otherwise start at the reader.
            var start = if (cursor[1] == epoch && cursor[0] >= readPos) cursor[0] else readPos
            // Shift the start by the trimmed prefix so kept samples keep their place: a
            // 10000-sample write with a 5000 backlog bound starts 5000 later.
            start += skipped - offset
            val end = start + claimed
            // While the mic side has been idle over 100 ms, allow only 4 blocks (960 samples) of
            // backlog so far audio does not pile up.
            val backlogLimit = if (now - lastProcessNanos > IDLE_NANOS) 4L * BLOCK else maxBacklog.toLong()
            if (end - readPos > backlogLimit) discardUntil(end - backlogLimit)

            // Samples that land before readPos were already consumed and are dropped: a start 100
            // behind the reader skips the first 100.
            val skippedHead = (readPos - start).coerceAtLeast(0L).toInt()
            for (i in skippedHead until claimed) {
                val slot = ((start + i) and RING_MASK).toInt()
                ring[slot] += reference[skipped + i].toFloat()
            }

            // writeHead only grows, because overlapping writers mix into the same region rather
            // than append.
            if (end > writeHead) writeHead = end
            cursor[0] = end
            cursor[1] = epoch
        }
    }

    /** Process one microphone-sized stretch in place. */
    fun process(mic: ShortArray) {
        // Frames must be whole blocks, at most 20 of them (4800 samples); anything else passes
        // through unchanged.
        if (mic.isEmpty() || mic.size % BLOCK != 0 || mic.size > MAX_FRAME) return
        if (resetPending) {
            // Filter state is cleared here, on the processing thread, after [reset].
            resetPending = false
            clearFilters()
            clearHistory()
            hold = 0
        }

        val now = System.nanoTime()
        synchronized(lock) {
            // Resumed when more than 100 ms passed since the last call.
            val resumedAfterSilence = now - lastProcessNanos > IDLE_NANOS
            lastProcessNanos = now
            var available = writeHead - readPos
            if (resumedAfterSilence) {
                // After a pause, drop stale far-end audio so at most one frame remains.
                if (available > mic.size) discardUntil(writeHead - mic.size)
                windowMin = Long.MAX_VALUE
                windowFrames = 0
            } else {
                // Track the smallest backlog over a window of frames and trim it
                // when it stayed above one frame plus some slack.
                windowMin = minOf(windowMin, available)
                windowFrames++
                if (windowFrames >= REGULATE_FRAMES) {
                    // If even the smallest backlog exceeded one frame plus two blocks, trim it to
                    // one frame plus one block. For a 480 frame and a minimum of 1500, this drops
                    // 1500 - 480 - 240 = 780 samples.
                    if (windowMin > mic.size + REGULATE_SLACK) {
                        discardUntil(readPos + windowMin - mic.size - BLOCK)
                    }
                    windowMin = Long.MAX_VALUE
                    windowFrames = 0
                }
            }

            // Take what is available and pad the rest with silence.
            available = writeHead - readPos
            // Consumed slots are zeroed so a later wrap mixes onto silence.
            val take = minOf(available, mic.size.toLong()).toInt()
            for (index in 0 until take) {
                val t = ((readPos + index) and RING_MASK).toInt()
                reference[index] = ring[t]
                ring[t] = 0f
            }
            for (index in take until mic.size) {
                reference[index] = 0f
            }
            // The reader advances only by what it took; missing far audio becomes zeros here but
            // is not skipped in the ring.
            readPos += take
        }

        var energy = 0.0
        for (i in 0 until mic.size) {
            val value = reference[i].toDouble()
            energy += value * value
        }
        // A loud reference frame restarts the hold; otherwise it counts down by the frame length
        // and stops at zero.
        hold = if (energy > LOUD_MEAN_SQUARE * mic.size) {
            holdSamples
        } else {
            (hold - mic.size).coerceAtLeast(0)
        }
        // With no recent far activity the mic frame is returned unmodified and no filter work is
        // done.
        if (hold == 0) {
            running = false
            return
        }
        if (!running) {
            // Resuming from idle drops stale far spectra and comparison levels but keeps the
            // learned filter weights.
            clearHistory()
            running = true
        }

        // Blocks must run in order, because each one shifts far history and advances [head].
        for (at in mic.indices step BLOCK) {
            processBlock(mic, at)
        }
    }

    fun reset() {
        // Clears the ring and positions together under the lock. The epoch bump invalidates every
        // thread's cursor.
        synchronized(lock) {
            ring.fill(0f)
            readPos = 0
            writeHead = 0
            epoch++
            windowMin = Long.MAX_VALUE
            windowFrames = 0
        }
        // Makes [active] report only the current hold until new loud far audio arrives.
        lastLoudRenderNanos = System.nanoTime() - holdNanos * 2
        // Filter state belongs to the processing thread, so only flag it for clearing there.
        resetPending = true
    }

    /** Drop far-end history up to [target]. Called with [lock] held. */
    private fun discardUntil(target: Long) {
        if (target <= readPos) return
        // Slots past writeHead hold nothing, so zeroing stops there even when the target lies
        // beyond.
        val clearEnd = minOf(target, writeHead)
        var position = readPos
        while (position < clearEnd) {
            ring[(position and RING_MASK).toInt()] = 0f
            position++
        }
        readPos = target
        // Keeps writeHead no earlier than readPos so the available count never goes negative.
        if (writeHead < readPos) writeHead = readPos
    }

    /**
     * Cancels one block: updates far history, predicts echo with both filters, adapts, compares
     * them and writes the suppressed foreground error back into mic.
     */
    private fun processBlock(mic: ShortArray, at: Int) {
        // Overlap-save frame: previous far samples | newest far block.
        System.arraycopy(farTime, BLOCK, farTime, 0, FFT_SIZE - BLOCK)
        var farEnergy = 0.0
        for (i in 0 until BLOCK) {
            val value = reference[at + i]
            farTime[FFT_SIZE - BLOCK + i] = value
            farEnergy += value.toDouble() * value
        }
        // Advancing before the FFT makes the new spectrum overwrite the oldest slot.
        head = if (head + 1 == partitions) 0 else head + 1
        val headBase = head * BINS
        fft.forward(farTime, farRe, farIm, headBase)

        for (k in 0 until BINS) {
            val xr = farRe[headBase + k]
            val xi = farIm[headBase + k]
            val power = xr * xr + xi * xi
            // Swap the outgoing slot's power for the new one in the tail sum; the clamp absorbs
            // rounding drift below zero.
            tailPower[k] = (tailPower[k] - slotPower[headBase + k] + power).coerceAtLeast(0.0)
            slotPower[headBase + k] = power
        }

        filter()
        // With overlap-save only the last BLOCK outputs are valid, hence the FFT_SIZE - BLOCK
        // offset.
        fft.inverse(foreAccRe, foreAccIm, 0, work)
        var micEnergy = 0.0
        var foreEnergy = 0.0
        var echoEnergy = 0.0
        for (i in 0 until BLOCK) {
            val raw = mic[at + i].toFloat()
            val predicted = work[FFT_SIZE - BLOCK + i]
            val result = raw - predicted
            foreError[i] = result
            micEnergy += raw.toDouble() * raw
            foreEnergy += result.toDouble() * result
            echoEnergy += predicted.toDouble() * predicted
        }

        // The background prediction is taken before adaptation; backEcho keeps it for [adapt]'s
        // echo spectrum.
        fft.inverse(backAccRe, backAccIm, 0, work)
        var backEnergy = 0.0
        for (i in 0 until BLOCK) {
            val predicted = work[FFT_SIZE - BLOCK + i]
            val result = mic[at + i] - predicted
            backEcho[i] = predicted
            backError[i] = result
            backEnergy += result.toDouble() * result
        }

        val rawSum = foreEnergy + backEnergy + echoEnergy
        // Any NaN or infinite energy makes the sum non-finite. Returning here leaves this mic
        // block as raw input.
        if (!rawSum.isFinite()) {
            // The filters diverged: leave this block untouched and start over.
            clearFilters()
            clearHistory()
            return
        }

        // Adapt only on blocks with loud far audio; a silent reference gives nothing to learn
        // from.
        val active = farEnergy > LOUD_MEAN_SQUARE * BLOCK
        if (active) adapt()
        compareFilters(micEnergy, foreEnergy, backEnergy, active)

        val previousGain = gain
        if (residualSuppression) updateGain(foreEnergy, echoEnergy) else gain = 1.0
        for (i in 0 until BLOCK) {
            // Ramps linearly from the old gain to the new one across the block. With 1.0 falling
            // to 0.5, sample 119 gets 1.0 - 0.5 * 120 / 240 = 0.75.
            val smooth = previousGain + (gain - previousGain) * (i + 1) / BLOCK
            val value = (foreError[i] * smooth).roundToInt()
            mic[at + i] = value.coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
        }
    }

    /** Computes both filters' echo spectra from the shared far-end partitions. */
    private fun filter() {
        // Partition k multiplies the far spectrum k blocks old (slot head - k, wrapped) by complex
        // multiplication, summed over partitions.
        foreAccRe.fill(0f)
        foreAccIm.fill(0f)
        backAccRe.fill(0f)
        backAccIm.fill(0f)
        for (k in 0 until partitions) {
            var slot = head - k
            if (slot < 0) slot += partitions
            val f = slot * BINS
            val w = k * BINS
            for (i in 0 until BINS) {
                val xr = farRe[f + i]; val xi = farIm[f + i]
                val fr = foreRe[w + i]; val fi = foreIm[w + i]
                val br = backRe[w + i]; val bi = backIm[w + i]
                foreAccRe[i] += xr * fr - xi * fi
                foreAccIm[i] += xr * fi + xi * fr
                backAccRe[i] += xr * br - xi * bi
                backAccIm[i] += xr * bi + xi * br
            }
        }
    }

    /**
     * Updates the background filter with a leak-scaled normalised step, then
     * constrains [CONSTRAINTS_PER_BLOCK] of its partitions, in turn, to a
     * block-length impulse response.
     */
    private fun adapt() {
        // The error is zero-padded in front, so it sits where the valid overlap-save outputs were.
        for (i in 0 until FFT_SIZE) work[i] = 0f
        System.arraycopy(backError, 0, work, FFT_SIZE - BLOCK, BLOCK)
        fft.forward(work, errorRe, errorIm, 0)
        System.arraycopy(backEcho, 0, work, FFT_SIZE - BLOCK, BLOCK)
        fft.forward(work, echoRe, echoIm, 0)
        // Must run before normalisation, since it reads the raw error and echo spectra.
        updateLeak()

        // Normalise the whole error block before gradient projection.
        for (k in 0 until BINS) {
            // Scales the step between leak and 1, growing where echo power outweighs error power.
            // Leak 0.1, echo 9 and error 2 give 0.1 * 9 / 3 = 0.3.
            var normalised = minOf(1.0, maxOf(leak, leak * echoPower[k] / (errorPower[k] + 1.0)))
            normalised = STEP * normalised / (tailPower[k] + regularization)
            errorRe[k] *= normalised.toFloat()
            errorIm[k] *= normalised.toFloat()
        }

        for (k in 0 until partitions) {
            var slot = head - k
            if (slot < 0) slot += partitions
            val f = slot * BINS
            val w = k * BINS
            for (i in 0 until BINS) {
                val xr = farRe[f + i]; val xi = farIm[f + i]
                val er = errorRe[i]; val ei = errorIm[i]
                // Error times the conjugate far spectrum: each partition's weights move along the
                // correlation with its own delay.
                backRe[w + i] += xr * er + xi * ei
                backIm[w + i] += xr * ei - xi * er
            }
        }
        // Time-domain round trip that zeros the second half, so each constrained partition keeps a
        // 240-tap response; with 10 partitions each one is constrained every 5 adapting blocks.
        repeat(CONSTRAINTS_PER_BLOCK) {
            val base = nextConstraint * BINS
            fft.inverse(backRe, backIm, base, work)
            for (i in BLOCK until FFT_SIZE) work[i] = 0f
            fft.forward(work, backRe, backIm, base)
            nextConstraint = if (nextConstraint + 1 == partitions) 0 else nextConstraint + 1
        }
    }

    /** Estimates the leak factor from the covariance of error and echo spectra. */
    private fun updateLeak() {
        var covariance = 0.0
        var variance = 0.0
        var errorPowerSum = 0.0
        var echoPowerSum = 0.0
        for (k in 0 until BINS) {
            val errorValue = errorRe[k] * errorRe[k] + errorIm[k] * errorIm[k]
            val echoValue = echoRe[k] * echoRe[k] + echoIm[k] * echoIm[k]
            errorPower[k] += SPECTRUM_SMOOTHING * (errorValue - errorPower[k])
            echoPower[k] += SPECTRUM_SMOOTHING * (echoValue - echoPower[k])

            // Deviations are taken from the mean before it is updated with this block.
            val meanError = (errorValue - errorMean[k]).toDouble()
            val meanEcho = (echoValue - echoMean[k]).toDouble()
            errorMean[k] += MEAN_SMOOTHING * (errorValue - errorMean[k])
            echoMean[k] += MEAN_SMOOTHING * (echoValue - echoMean[k])
            covariance += meanError * meanEcho
            variance += meanEcho * meanEcho
            errorPowerSum += errorValue
            echoPowerSum += echoValue
        }
        // Normalises by squared total echo power so the ratio is independent of level; the +1
        // avoids a zero denominator.
        val denominator = echoPowerSum * echoPowerSum + 1.0
        // Learning slows when echo is weak relative to the error.
        val rate = LEAK_RATE * minOf(1.0, echoPowerSum / (errorPowerSum + 1.0))
        leakCovariance += rate * (covariance / denominator - leakCovariance)
        leakVariance += rate * (variance / denominator - leakVariance)
        val beta = LEAK_BOOST * leakCovariance / leakVariance
        // A zero variance gives an infinite or NaN ratio, which resets the estimate instead.
        if (beta.isFinite()) {
            leak = beta.coerceIn(LEAK_MIN, 1.0)
        } else {
            leak = 1.0
            leakCovariance = LEAK_SEED
            leakVariance = LEAK_SEED
        }
    }

    /**
     * Copies the background filter into the foreground when it performs
     * better, reverts the background filter when it diverges, and clears
     * filters that keep making the signal louder than the microphone input.
     */
    private fun compareFilters(micEnergy: Double, foreEnergy: Double, backEnergy: Double, active: Boolean) {
        // One-pole smoothing with 85% memory, applied on every block, active or not.
        micLevel = LEVEL_SMOOTHING * micLevel + (1.0 - LEVEL_SMOOTHING) * micEnergy
        foreLevel = LEVEL_SMOOTHING * foreLevel + (1.0 - LEVEL_SMOOTHING) * foreEnergy
        backLevel = LEVEL_SMOOTHING * backLevel + (1.0 - LEVEL_SMOOTHING) * backEnergy
        // Inactive blocks reset only the copy and revert streaks; harmStreak keeps its count.
        if (!active) {
            copyStreak = 0
            revertStreak = 0
            return
        }

        // Copy after 3 consecutive active blocks where the background is under 85% of the
        // foreground level and under the mic level.
        copyStreak = if (backLevel < COPY_RATIO * foreLevel && backLevel < micLevel) copyStreak + 1 else 0
        if (copyStreak >= COPY_BLOCKS) {
            System.arraycopy(backRe, 0, foreRe, 0, backRe.size)
            System.arraycopy(backIm, 0, foreIm, 0, backIm.size)
            foreLevel = backLevel
            copyStreak = 0
        }

        // Revert after 8 blocks where the background is over 4 times the foreground and the
        // foreground still reduces the mic.
        revertStreak = if (backLevel > REVERT_RATIO * foreLevel && foreLevel < micLevel) revertStreak + 1 else 0
        if (revertStreak >= REVERT_BLOCKS) {
            System.arraycopy(foreRe, 0, backRe, 0, foreRe.size)
            System.arraycopy(foreIm, 0, backIm, 0, foreIm.size)
            backLevel = foreLevel
            revertStreak = 0
        }

        // Clear the foreground after 50 counted blocks of output over 4 times the mic level, and
        // the background too if it is as bad.
        harmStreak = if (foreLevel > HARM_RATIO * micLevel) harmStreak + 1 else 0
        if (harmStreak >= HARM_BLOCKS) {
            foreRe.fill(0f)
            foreIm.fill(0f)
            foreLevel = micLevel
            if (backLevel > HARM_RATIO * micLevel) {
                backRe.fill(0f)
                backIm.fill(0f)
                backLevel = micLevel
            }
            harmStreak = 0
        }
    }

    /**
     * Gain is 1 - 2 * leak * echo / (error + 1). Leak 0.1, echo 1000 and error 400 give about 0.5.
     * Falling moves 20% of the way per block, rising 60%.
     */
    private fun updateGain(errorEnergy: Double, echoEnergy: Double) {
        val residualEcho = leak * echoEnergy
        val proposed = 1.0 - OVER_SUBTRACTION * residualEcho / (errorEnergy + 1.0)
        val target = if (proposed.isFinite()) proposed.coerceIn(GAIN_FLOOR, 1.0) else 1.0
        val coefficient = if (target > gain) GAIN_RELEASE else GAIN_ATTACK
        gain += coefficient * (target - gain)
    }

    /**
     * Clears far-side history, levels, streaks and gain but keeps filter weights.
     */
    private fun clearHistory() {
        farTime.fill(0f)
        farRe.fill(0f)
        farIm.fill(0f)
        slotPower.fill(0f)
        tailPower.fill(0.0)
        micLevel = 0.0
        foreLevel = 0.0
        backLevel = 0.0
        copyStreak = 0
        revertStreak = 0
        harmStreak = 0
        gain = 1.0
    }

    /**
     * Clears both filters and the leak statistics; far history is cleared separately.
     */
    private fun clearFilters() {
        foreRe.fill(0f)
        foreIm.fill(0f)
        backRe.fill(0f)
        backIm.fill(0f)
        leak = 1.0
        leakCovariance = LEAK_SEED
        leakVariance = LEAK_SEED
        errorPower.fill(0f)
        echoPower.fill(0f)
        errorMean.fill(0f)
        echoMean.fill(0f)
    }

    private companion object {
        const val BLOCK = 240
        const val FFT_SIZE = 512
        /**
         * 257 bins for a 512-point real FFT.
         */
        const val BINS = FFT_SIZE / 2 + 1
        const val MAX_FRAME = 4800
        const val MIN_TAIL_MILLIS = 20
        const val MAX_TAIL_MILLIS = 600
        const val RING_SIZE = 1 shl 16
        /**
         * Masking replaces modulo because RING_SIZE is a power of two.
         */
        const val RING_MASK = (RING_SIZE - 1).toLong()
        const val IDLE_NANOS = 100_000_000L
        const val REGULATE_FRAMES = 100
        const val REGULATE_SLACK = 2 * BLOCK
        const val LOUD_MEAN_SQUARE = 16.0
        const val SILENT_ENERGY = 1.0
        const val STEP = 1.0
        const val REGULARIZATION_LEVEL = 1_000.0
        const val CONSTRAINTS_PER_BLOCK = 2
        const val LEVEL_SMOOTHING = 0.85
        const val COPY_RATIO = 0.85
        const val COPY_BLOCKS = 3
        const val REVERT_RATIO = 4.0
        const val REVERT_BLOCKS = 8
        const val HARM_RATIO = 4.0
        const val HARM_BLOCKS = 50
        const val LEAK_MIN = 0.0001
        const val LEAK_BOOST = 4.0
        const val LEAK_SEED = 0.001
        const val LEAK_RATE = 0.05
        const val SPECTRUM_SMOOTHING = 0.3f
        const val MEAN_SMOOTHING = 0.1f
        const val OVER_SUBTRACTION = 2.0
        const val GAIN_FLOOR = 0.25
        const val GAIN_ATTACK = 0.2
        const val GAIN_RELEASE = 0.6
    }
}

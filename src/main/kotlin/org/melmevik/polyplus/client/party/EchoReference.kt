/*
 * Keeps the echo canceller fed with the audio the speaker actually played, so that process can
 * strip its echo from mic frames. The reference arrives either as voice rendered by EOS, through
 * eosRendered, or as local speaker output, through rendered. Both are downmixed to mono before
 * reaching the canceller. A token-based tap lifecycle (tapInstalled and tapRemoved) and the
 * checkTap watchdog decide when EOS audio has stopped arriving. failTap is one-way and resends
 * presence. Every path reads canceller once through a safe call, so switching it off between calls
 * only makes later calls do nothing.
 */
package org.melmevik.polyplus.client.party

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

/**
 * The speaker half of echo cancellation: the canceller plus the plumbing that tells it what EOS
 * actually played.
 *
 * EOS hands over its rendered voice audio, which becomes the canceller's reference. If that audio
 * never arrives, or arrives in a shape the canceller cannot use, the tap is given up on.
 */
object EchoReference {
    private val LOGGER: Logger = LogManager.getLogger()

    /**
     * How long to wait, with others present, for any EOS audio before deciding the tap does not
     * work.
     */
    private const val TAP_TIMEOUT_MS = 8_000L

    /** `null` while the canceller is off, which is its whole off switch. */
    @Volatile
    private var canceller: EchoCanceller? = null

    /** Set once the EOS tap has been given up on; stays set. */
    @Volatile
    var tapFailed: Boolean = false
        private set

    /** Token of the live tap; 0 when none. */
    @Volatile
    private var tapLive = 0
    @Volatile
    private var tapCount = 0

    /** Last frame that actually came from EOS, as opposed to audio our own speaker rendered. */
    @Volatile
    private var lastEosAudio = 0L

    /** When the wait for EOS audio started, with others present; 0 while not waiting. */
    @Volatile
    private var waitingSince = 0L

    /** Echo cancellation on or off. Turning it on builds a fresh canceller. */
    var enabled: Boolean
        get() = canceller != null
        set(on) {
            // Turning it on while it is already on keeps the existing canceller and its adapted
            // state.
            if (on && canceller == null) canceller = EchoCanceller()
            if (!on) canceller = null
        }

    /** Removes the echo of the rendered reference from one mic frame, in place. */
    fun process(mic: ShortArray) {
        canceller?.process(mic)
    }

    /**
     * The EOS reference cannot be relied on. Logged once, and presence is resent so the party can
     * move to peer-to-peer voice. [reason] is for the log.
     */
    fun failTap(reason: String) {
        // tapFailed is never cleared here, so the warning and the presence resend happen at most
        // once.
        if (tapFailed) return
        tapFailed = true
        LOGGER.warn("Echo cancellation can't hear EOS voice ({}); moving to peer-to-peer voice", reason)
        PartyPresence.forceSend()
    }

    /** A tap is being attached. Returns a token; only [tapRemoved] with the token that came back means anything. */
    @Synchronized
    fun tapInstalled(): Int {
        // Tokens only increase, so each install gets a distinct value. Clearing waitingSince
        // restarts the timeout for the new tap.
        tapCount += 1
        tapLive = tapCount
        waitingSince = 0L
        return tapCount
    }

    /**
     * A tap is being removed. An older token's removal must not unhook the tap that has since been
     * attached.
     */
    @Synchronized
    fun tapRemoved(token: Int) {
        // A stale token is ignored. For example, an install returns 1 and a reinstall returns 2; a
        // late tapRemoved(1) leaves tapLive at 2.
        if (tapLive != token) return
        tapLive = 0
        waitingSince = 0L
    }

    /**
     * Called while a tap may be attached. If no EOS audio has arrived for [TAP_TIMEOUT_MS] while
     * others are present, [failTap] says so. Only meaningful while a tap is attached, the tap has not
     * already failed, and the canceller is on.
     *
     * The clock runs from the moment somebody else is present, not from the moment the tap attached:
     * a party where you sit alone has nothing to say.
     */
    fun checkTap(othersPresent: Boolean) {
        if (tapLive == 0 || tapFailed || canceller == null) return
        if (!othersPresent) {
            waitingSince = 0L
            return
        }
        // The timeout counts from the later of when waiting began and when EOS audio last arrived.
        // With waitingSince at 0 ms and lastEosAudio at 5000 ms, a check at 12000 ms sees 7000 ms
        // and passes; a check at 13000 ms sees 8000 ms and fails.
        val now = System.currentTimeMillis()
        if (waitingSince == 0L) waitingSince = now
        if (now - maxOf(waitingSince, lastEosAudio) >= TAP_TIMEOUT_MS) {
            failTap("no audio arrived from EOS")
        }
    }

    /**
     * Audio EOS rendered. Expected at 48 kHz with one or two channels; anything else means this
     * source has stopped being what we think it is and the tap fails.
     */
    fun eosRendered(samples: ShortArray, frames: Int, channels: Int, rate: Int) {
        // The timestamp is recorded before the canceller check, so EOS audio arriving while
        // cancellation is off still counts as proof that the tap works.
        lastEosAudio = System.currentTimeMillis()
        if (canceller == null) return
        // An empty buffer fails too. frames is used for the copy but is not checked against
        // samples.size.
        if (samples.isEmpty() || rate != 48_000 || channels !in 1..2) {
            failTap("unexpected EOS audio: $frames frames, $channels channels, $rate Hz")
            return
        }
        rendered(samples, frames, channels)
    }

    /** Every sample the speaker plays. Stereo, interleaved, one frame's worth; downmixed internally. */
    fun rendered(stereo: ShortArray) = rendered(stereo, stereo.size / 2, 2)

    /**
     * Mono scratch space for the downmix, kept per thread so the real-time path does not allocate.
     */
    private val mono = ThreadLocal.withInitial { ShortArray(960) }

    private fun rendered(samples: ShortArray, frames: Int, channels: Int) {
        val aec = canceller ?: return
        // The 960-sample scratch is replaced by a larger one, kept for this thread, whenever
        // frames exceeds its size.
        val m = mono.get().let { if (it.size >= frames) it else ShortArray(frames).also(mono::set) }
        if (channels == 1) System.arraycopy(samples, 0, m, 0, frames)
        else for (i in 0 until frames) m[i] = ((samples[i * channels].toInt() + samples[i * channels + 1]) / 2).toShort()
        aec.render(m, 0, frames)
    }
}

package org.melmevik.polyplus.client.party

import org.apache.logging.log4j.LogManager

/**
 * PartyVoice's Linux probe for EOS voice rooms: asks EOS for its audio devices; with at least one
 * input and one output RTC is ready, otherwise RTC is out for the session and voice uses P2P.
 */
internal suspend fun linuxRtcCheck() {
    val counts = RtcVoice.deviceCounts()
    if (counts != null && counts.first > 0 && counts.second > 0) {
        LogManager.getLogger().info("EOS voice on Linux found {} input and {} output device(s)", counts.first, counts.second)
        PartyVoice.linuxRtcReady = true
    } else {
        LogManager.getLogger().warn("EOS voice on Linux found no usable devices ({}); using peer-to-peer voice", counts)
        PartyVoice.rtcSessionFailed = true
    }
}

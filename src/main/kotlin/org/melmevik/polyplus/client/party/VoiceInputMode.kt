package org.melmevik.polyplus.client.party

/** How the microphone decides to transmit. */
enum class VoiceInputMode {
    /** Transmits while you're speaking. */
    VOICE_ACTIVITY,
    /** Transmits only while the talk key is held. */
    PUSH_TO_TALK,
    /** Transmits unless the mute key is held. */
    PUSH_TO_MUTE
}

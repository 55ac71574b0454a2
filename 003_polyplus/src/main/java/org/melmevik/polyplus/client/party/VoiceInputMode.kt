package org.melmevik.polyplus.client.party

/** How party voice is sent. */
enum class VoiceInputMode {
    /**
     * Transmit whenever speech is detected, with no key held.
     */
    VOICE_ACTIVITY,

    /** Transmit while the keybind is held. */
    PUSH_TO_TALK,
}

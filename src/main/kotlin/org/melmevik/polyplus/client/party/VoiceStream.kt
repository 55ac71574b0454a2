package org.melmevik.polyplus.client.party

/**
 * Something that occupies an audio device, such as the speaker, until [stop] is called.
 */
interface VoiceStream {
    /** Open the device. `false` means it could not be opened. */
    fun start(): Boolean

    /**
     * Release the device held since [start].
     */
    fun stop()
}

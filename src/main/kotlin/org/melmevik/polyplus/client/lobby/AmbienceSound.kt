package org.melmevik.polyplus.client.lobby

import net.minecraft.client.resources.sounds.AbstractSoundInstance
import net.minecraft.client.resources.sounds.SoundInstance
import net.minecraft.client.resources.sounds.TickableSoundInstance
import net.minecraft.resources.Identifier

/**
 * A non-positional lobby ambience sound whose volume follows [gain] and an optional [fade], and which
 * reports itself stopped once [ended] is set.
 */
internal class AmbienceSound(id: Identifier, private val loop: Boolean) :
    AbstractSoundInstance(id, AMBIENCE_SOURCE, SoundInstance.createUnseededRandom()), TickableSoundInstance {

    /** Base volume, before [fade] is applied. */
    var gain: Float = 0f

    /** Once set, the sound reports itself stopped. */
    var ended: Boolean = false

    /** Multiplier applied to [gain], or null for none. */
    var fade: (() -> Float)? = null

    /**
     * Never below 0.0001, even for a zero gain or a negative fade; e.g. gain 0.5 with fade 0.4
     * gives 0.2.
     */
    override fun getVolume(): Float = (gain * (fade?.invoke() ?: 1f)).coerceAtLeast(0.0001f)
    override fun isLooping(): Boolean = loop
    override fun isRelative(): Boolean = true
    override fun getAttenuation(): SoundInstance.Attenuation = SoundInstance.Attenuation.NONE
    /**
     * Lets the sound start while at the floor volume, so a fade can raise it afterwards.
     */
    override fun canStartSilent(): Boolean = true
    /**
     * ended is never cleared here, so a stopped instance stays stopped.
     */
    override fun isStopped(): Boolean = ended
    override fun tick() = Unit
}

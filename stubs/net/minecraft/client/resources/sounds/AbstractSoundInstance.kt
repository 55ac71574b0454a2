// Stand-in for Minecraft's base sound instance (host class, not rebuilt): a sound event at a place, with its
// volume and pitch, resolved against the sound manager when it plays.
package net.minecraft.client.resources.sounds

import net.minecraft.client.sounds.SoundManager
import net.minecraft.client.sounds.WeighedSoundEvents
import net.minecraft.resources.Identifier
import net.minecraft.sounds.SoundSource
import net.minecraft.util.RandomSource

abstract class AbstractSoundInstance(
    val location: Identifier,
    val source: SoundSource,
    protected val random: RandomSource,
) : SoundInstance {
    @JvmField protected var volume = 1f
    @JvmField protected var pitch = 1f
    @JvmField protected var x = 0.0
    @JvmField protected var y = 0.0
    @JvmField protected var z = 0.0
    @JvmField protected var sound: Sound? = null

    /** The sound picked when it was resolved; null before. */
    fun getSound(): Sound? = sound

    open fun getVolume(): Float = volume
    fun getPitch(): Float = pitch
    fun getX(): Double = x
    fun getY(): Double = y
    fun getZ(): Double = z

    /** The event's sounds, with one picked as [sound]; null when no such event is registered. */
    fun resolve(manager: SoundManager): WeighedSoundEvents? = method_4783(manager)

    /** Intermediary name of [resolve]: the one subclasses override. */
    open fun method_4783(manager: SoundManager): WeighedSoundEvents? =
        manager.getSoundEvent(location)?.also { sound = it.getSound(random) }

    /** Intermediary names of the fields above. */
    protected var field_5442: Float get() = volume; set(value) { volume = value }
    protected var field_5441: Float get() = pitch; set(value) { pitch = value }
    protected var field_5439: Double get() = x; set(value) { x = value }
    protected var field_5450: Double get() = y; set(value) { y = value }
    protected var field_5449: Double get() = z; set(value) { z = value }
    protected var field_5444: Sound? get() = sound; set(value) { sound = value }
}

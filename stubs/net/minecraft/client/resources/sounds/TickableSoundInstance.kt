// Stand-in for Minecraft's ticking sound (host interface, not rebuilt): a sound the engine ticks
// while it plays and stops once it reports itself stopped.
package net.minecraft.client.resources.sounds

interface TickableSoundInstance : SoundInstance {
    fun isStopped(): Boolean

    fun tick()
}

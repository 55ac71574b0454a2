// Stand-in for Minecraft's playing-sound interface (host type, not rebuilt): a sound the engine
// plays on a channel.
package net.minecraft.client.resources.sounds

interface SoundInstance

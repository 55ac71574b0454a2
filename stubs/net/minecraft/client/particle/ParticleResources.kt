// Stand-in for Minecraft's particle resources (host class, not rebuilt): the sprites particles are
// drawn with; nothing is loaded here.
package net.minecraft.client.particle

class ParticleResources

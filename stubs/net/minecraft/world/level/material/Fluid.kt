// Stand-in for Minecraft's fluid type (host class, not rebuilt): only named as a type (the fluid tags' entries).
package net.minecraft.world.level.material

abstract class Fluid

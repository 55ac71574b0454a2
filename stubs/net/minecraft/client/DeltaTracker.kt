// Stand-in for Minecraft's frame timing (host interface, not rebuilt): the part of a tick a frame is at.
package net.minecraft.client

interface DeltaTracker

// Stand-in for Minecraft's extracted frame state (host class, not rebuilt): only named as a type.
package net.minecraft.client.renderer.state

class GameRenderState

// Stand-in for Minecraft's player (avatar) render state (host class, not rebuilt).
package net.minecraft.client.renderer.entity.state

open class AvatarRenderState : LivingEntityRenderState()

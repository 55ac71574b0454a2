// Intermediary name of the stand-in LivingEntityRenderState.
package net.minecraft

typealias class_10042 = net.minecraft.client.renderer.entity.state.LivingEntityRenderState

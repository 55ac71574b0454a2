// Intermediary name of the stand-in AvatarRenderState.
package net.minecraft

typealias class_10055 = net.minecraft.client.renderer.entity.state.AvatarRenderState

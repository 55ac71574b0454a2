// Intermediary name of the stand-in TextDisplayRenderState.
package net.minecraft

typealias class_10071 = net.minecraft.client.renderer.entity.state.TextDisplayRenderState

// Intermediary name of the stand-in EntityRenderState.
package net.minecraft

typealias class_10017 = net.minecraft.client.renderer.entity.state.EntityRenderState

// Intermediary name of the stand-in RenderStateShard.
package net.minecraft

typealias class_4668 = net.minecraft.client.renderer.RenderStateShard

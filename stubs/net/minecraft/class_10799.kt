// Intermediary name of the stand-in RenderPipelines.
package net.minecraft

typealias class_10799 = net.minecraft.client.renderer.RenderPipelines

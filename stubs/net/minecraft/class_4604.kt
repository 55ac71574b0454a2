// Intermediary name of the stand-in Frustum.
package net.minecraft

typealias class_4604 = net.minecraft.client.renderer.culling.Frustum

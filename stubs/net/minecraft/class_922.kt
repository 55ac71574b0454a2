// Intermediary name of the stand-in LivingEntityRenderer.
package net.minecraft

typealias class_922 = net.minecraft.client.renderer.entity.LivingEntityRenderer

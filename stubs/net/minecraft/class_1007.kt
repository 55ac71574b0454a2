// Intermediary name of the stand-in AvatarRenderer.
package net.minecraft

typealias class_1007 = net.minecraft.client.renderer.entity.player.AvatarRenderer

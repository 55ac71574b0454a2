// Intermediary name of the stand-in LevelTargetBundle.
package net.minecraft

typealias class_9960 = net.minecraft.client.renderer.LevelTargetBundle

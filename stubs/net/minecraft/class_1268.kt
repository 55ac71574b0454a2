// Intermediary name of the stand-in InteractionHand.
package net.minecraft

typealias class_1268 = net.minecraft.world.InteractionHand

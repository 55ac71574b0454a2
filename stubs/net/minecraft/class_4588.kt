// Intermediary name of the stand-in VertexConsumer.
package net.minecraft

typealias class_4588 = com.mojang.blaze3d.vertex.VertexConsumer

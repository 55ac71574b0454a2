// Intermediary name of the stand-in ModelPart.
package net.minecraft

typealias class_630 = net.minecraft.client.model.geom.ModelPart

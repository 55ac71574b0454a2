// Intermediary name of the stand-in DefaultVertexFormat.
package net.minecraft

typealias class_290 = com.mojang.blaze3d.vertex.DefaultVertexFormat

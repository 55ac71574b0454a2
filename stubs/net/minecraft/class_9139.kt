// Intermediary name of the stand-in StreamCodec.
package net.minecraft

typealias class_9139<B, V> = net.minecraft.network.codec.StreamCodec<B, V>

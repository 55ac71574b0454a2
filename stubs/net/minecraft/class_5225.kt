// Intermediary name of the stand-in StringSplitter.
package net.minecraft

typealias class_5225 = net.minecraft.client.StringSplitter

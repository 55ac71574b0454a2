// Intermediary name of the stand-in ClientAsset.
package net.minecraft

typealias class_12079 = net.minecraft.core.ClientAsset

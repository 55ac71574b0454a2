// Intermediary name of the stand-in ConstantFloat.
package net.minecraft

typealias class_5862 = net.minecraft.util.valueproviders.ConstantFloat

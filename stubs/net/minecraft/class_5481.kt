// Intermediary name of the stand-in FormattedCharSequence.
package net.minecraft

typealias class_5481 = net.minecraft.util.FormattedCharSequence

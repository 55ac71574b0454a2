// Intermediary name of the stand-in FormattedCharSink.
package net.minecraft

typealias class_5224 = net.minecraft.util.FormattedCharSink

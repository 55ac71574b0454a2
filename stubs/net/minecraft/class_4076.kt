// Intermediary name of the stand-in SectionPos.
package net.minecraft

typealias class_4076 = net.minecraft.core.SectionPos

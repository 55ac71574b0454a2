// Intermediary name of the stand-in TranslatableContents.
package net.minecraft

typealias class_2588 = net.minecraft.network.chat.contents.TranslatableContents

// Intermediary name of the stand-in ClickEvent.
package net.minecraft

typealias class_2558 = net.minecraft.network.chat.ClickEvent

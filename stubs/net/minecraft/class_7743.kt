// Intermediary name of the stand-in Minecraft sign editor.
package net.minecraft

typealias class_7743 = net.minecraft.client.gui.screens.inventory.AbstractSignEditScreen

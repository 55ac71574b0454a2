// Intermediary name of the stand-in AccessibilityOptionsScreen.
package net.minecraft

typealias class_4189 = net.minecraft.client.gui.screens.options.AccessibilityOptionsScreen

// Intermediary name of the stand-in LanguageSelectScreen.
package net.minecraft

typealias class_426 = net.minecraft.client.gui.screens.options.LanguageSelectScreen

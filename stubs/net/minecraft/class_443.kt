// Intermediary name of the stand-in SoundOptionsScreen.
package net.minecraft

typealias class_443 = net.minecraft.client.gui.screens.options.SoundOptionsScreen

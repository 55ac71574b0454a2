// Intermediary name of the stand-in CreateWorldScreen.
package net.minecraft

typealias class_525 = net.minecraft.client.gui.screens.worldselection.CreateWorldScreen

// Intermediary name of the stand-in BackupConfirmScreen.
package net.minecraft

typealias class_405 = net.minecraft.client.gui.screens.BackupConfirmScreen

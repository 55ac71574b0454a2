// Intermediary name of Minecraft's open-link prompt (stand-in net.minecraft.client.gui.screens.ConfirmLinkScreen).
package net.minecraft

typealias class_407 = net.minecraft.client.gui.screens.ConfirmLinkScreen

// Hashed name of the stand-in Minecraft Button.
package net.minecraft.unmapped

typealias C_85125467 = net.minecraft.client.gui.components.Button

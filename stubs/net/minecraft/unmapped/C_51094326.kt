// Hashed (1.8.9) name of the chat box (stand-in net.minecraft.client.gui.components.ChatComponent).
package net.minecraft.unmapped

typealias C_51094326 = net.minecraft.client.gui.components.ChatComponent

// Hashed name of the stand-in Minecraft AbstractSelectionList (the legacy list widget).
package net.minecraft.unmapped

typealias C_76575783<E> = net.minecraft.client.gui.components.AbstractSelectionList<E>

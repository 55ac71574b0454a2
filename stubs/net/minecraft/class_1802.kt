// Intermediary name of the stand-in Items.
package net.minecraft

typealias class_1802 = net.minecraft.world.item.Items

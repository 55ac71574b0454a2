// Intermediary name of the stand-in Item.
package net.minecraft

typealias class_1792 = net.minecraft.world.item.Item

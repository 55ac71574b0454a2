// Intermediary name of the stand-in User.
package net.minecraft

typealias class_320 = net.minecraft.client.User

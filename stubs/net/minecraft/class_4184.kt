// Intermediary name of the stand-in Camera.
package net.minecraft

typealias class_4184 = net.minecraft.client.Camera

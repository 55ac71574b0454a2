// Intermediary name of the stand-in Pose.
package net.minecraft

typealias class_4050 = net.minecraft.world.entity.Pose

// Intermediary name of the stand-in HumanoidArm.
package net.minecraft

typealias class_1306 = net.minecraft.world.entity.HumanoidArm

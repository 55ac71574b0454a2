// Intermediary name of the stand-in DeltaTracker.
package net.minecraft

typealias class_9779 = net.minecraft.client.DeltaTracker

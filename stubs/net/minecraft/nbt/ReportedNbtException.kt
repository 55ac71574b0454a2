// Stand-in for Minecraft's NBT error with a crash report (host class, not rebuilt).
package net.minecraft.nbt

class ReportedNbtException(cause: Throwable) : RuntimeException(cause)

// Stand-in for Minecraft's NBT read budget (host class, not rebuilt): how many bytes a read may take.
package net.minecraft.nbt

class NbtAccounter private constructor(private val quota: Long) {
    private var used = 0L

    /** Counts [bytes] more read; past the quota the read fails. */
    fun accountBytes(bytes: Long) {
        used += bytes
        if (used > quota) throw NbtException("Tried to read NBT tag that was too big; tried to allocate: $used bytes where max allowed: $quota")
    }

    companion object {
        @JvmStatic
        fun create(quota: Long): NbtAccounter = NbtAccounter(quota)
    }
}

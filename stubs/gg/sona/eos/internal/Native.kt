// Stand-in for the EOS SDK Java bindings' raw native calls (Epic Online Services, gg.sona.eos; not served by a
// registry). The SDK's native library isn't in this build: the calls its callers make by name are answered here
// from the running platforms (EosPlatform): the RTC and RTC audio interface handles, and the before-render audio
// notification, whose native callback gets each frame a room renders in the SDK's callback structs (allocated
// with LWJGL, the game's own native library). Any other function can't be looked up: the call throws.
package gg.sona.eos.internal

import gg.sona.eos.EosPlatform
import gg.sona.eos.common.ProductUserId
import gg.sona.eos.internal.foreign.MemorySegment
import gg.sona.eos.internal.foreign.ValueLayout
import org.lwjgl.system.JNI
import org.lwjgl.system.MemoryUtil

object Native {
    /** An interface's handle: the platform's handle and the interface's kind in the low bits. */
    private const val RTC = 1L
    private const val AUDIO = 2L

    fun invoke(function: String, arguments: List<Any>, argumentLayouts: List<ValueLayout>, result: ValueLayout): Any? = when (function) {
        "EOS_Platform_GetRTCInterface" -> EosPlatform.platforms[arguments[0] as Long]?.let { it.handle shl 2 or RTC } ?: 0L
        "EOS_RTC_GetAudioInterface" -> platformOf(arguments[0] as Long, RTC)?.let { it.handle shl 2 or AUDIO } ?: 0L
        "EOS_RTCAudio_AddNotifyAudioBeforeRender" -> {
            val options = arguments[1] as MemorySegment
            val user = ProductUserId.byHandle(options.getLong(8))
            val room = options.pointer(16)?.string()
            val callback = (arguments[3] as MemorySegment).address
            val platform = platformOf(arguments[0] as Long, AUDIO)
            if (user == null || room == null || platform == null) 0L
            else platform.rtc.audio.addTap(user, room) { samples, channels, rate -> render(callback, samples, channels, rate) }
        }
        else -> throw UnsupportedOperationException("the EOS native library isn't available: can't call $function")
    }

    fun invokeVoid(function: String, arguments: List<Any>, argumentLayouts: List<ValueLayout>) {
        if (function != "EOS_RTCAudio_RemoveNotifyAudioBeforeRender") {
            throw UnsupportedOperationException("the EOS native library isn't available: can't call $function")
        }
        platformOf(arguments[0] as Long, AUDIO)?.rtc?.audio?.removeTap(arguments[1] as Long)
    }

    private fun platformOf(handle: Long, kind: Long): EosPlatform? =
        if (handle and 3L == kind) EosPlatform.platforms[handle shr 2] else null

    /**
     * Calls the before-render callback with one frame: the callback data holds the buffer's address at 24; the
     * buffer the frames' address at 8, then the frame count, rate and channels as 32-bit values at 16, 20 and 24.
     */
    private fun render(callback: Long, samples: ShortArray, channels: Int, rate: Int) {
        val data = MemoryUtil.nmemCalloc(1, 40)
        val buffer = MemoryUtil.nmemCalloc(1, 32)
        val frames = MemoryUtil.nmemAlloc(samples.size * 2L)
        try {
            MemoryUtil.memShortBuffer(frames, samples.size).put(samples)
            MemoryUtil.memPutAddress(data + 24, buffer)
            MemoryUtil.memPutAddress(buffer + 8, frames)
            MemoryUtil.memPutInt(buffer + 16, samples.size / channels)
            MemoryUtil.memPutInt(buffer + 20, rate)
            MemoryUtil.memPutInt(buffer + 24, channels)
            JNI.invokePPV(data, MemoryUtil.NULL, callback)
        } finally {
            MemoryUtil.nmemFree(frames)
            MemoryUtil.nmemFree(buffer)
            MemoryUtil.nmemFree(data)
        }
    }
}

// Stand-in for the EOS SDK Java bindings' RTC audio interface (Epic Online Services, gg.sona.eos; not served
// by a registry). Without the native SDK there is no room and no device list: updates and sends answer
// EosResult.NotConfigured, the device counts are 0; notifications are kept until removed and never fire.
package gg.sona.eos.rtc

import gg.sona.eos.EosResult
import gg.sona.eos.common.ProductUserId
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap

class EosRtcAudio {
    private val participantUpdated = ConcurrentHashMap<Long, (ParticipantUpdatedInfo) -> Unit>()

    class ParticipantUpdatedInfo(val participantId: ProductUserId, val speaking: Boolean, val audioStatus: EosRtcAudioStatus)
    class DeviceInformation(val deviceId: String, val deviceName: String)

    val inputDevicesCount: Int get() = 0
    val outputDevicesCount: Int get() = 0

    fun addNotifyParticipantUpdated(user: ProductUserId, room: String, handler: (ParticipantUpdatedInfo) -> Unit): Long =
        EosRtc.nextId().also { participantUpdated[it] = handler }

    fun removeNotifyParticipantUpdated(id: Long) {
        participantUpdated.remove(id)
    }

    fun updateSending(user: ProductUserId, room: String, status: EosRtcAudioStatus): CompletableFuture<EosResult> = notConfigured()

    fun sendAudio(user: ProductUserId, room: String, samples: ShortArray, sampleRate: Int, channels: Int): EosResult = EosResult.NotConfigured

    fun updateReceivingVolume(user: ProductUserId, room: String, volume: Float): CompletableFuture<EosResult> = notConfigured()

    fun updateReceiving(user: ProductUserId, room: String, participant: ProductUserId, receiving: Boolean): CompletableFuture<EosResult> =
        notConfigured()

    fun updateParticipantVolume(user: ProductUserId, room: String, participant: ProductUserId, volume: Float): CompletableFuture<EosResult> =
        notConfigured()

    fun queryInputDevicesInformation(): CompletableFuture<EosResult> = notConfigured()

    fun queryOutputDevicesInformation(): CompletableFuture<EosResult> = notConfigured()

    fun copyOutputDeviceInformationByIndex(index: Int): DeviceInformation? = null

    fun setOutputDeviceSettings(user: ProductUserId, deviceId: String?): CompletableFuture<EosResult> = notConfigured()

    private fun notConfigured(): CompletableFuture<EosResult> = CompletableFuture.completedFuture(EosResult.NotConfigured)
}

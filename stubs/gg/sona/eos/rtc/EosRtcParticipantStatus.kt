// Stand-in for the EOS SDK Java bindings' RTC participant status (Epic Online Services, gg.sona.eos; not served).
package gg.sona.eos.rtc

enum class EosRtcParticipantStatus { Joined, Left }

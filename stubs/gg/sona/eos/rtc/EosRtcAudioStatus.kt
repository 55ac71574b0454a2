// Stand-in for the EOS SDK Java bindings' RTC audio status (Epic Online Services, gg.sona.eos; not served).
package gg.sona.eos.rtc

enum class EosRtcAudioStatus { Unsupported, Enabled, Disabled, AdminDisabled, NotListeningDisabled }

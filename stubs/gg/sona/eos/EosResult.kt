// Stand-in for the EOS SDK Java bindings' result codes (Epic Online Services, gg.sona.eos; not served by a
// registry): the results the project's callers compare against.
package gg.sona.eos

enum class EosResult {
    Success,
    InvalidAuth,
    InvalidParameters,

    /** The SDK's services aren't there: the relay that stands in for them is gone. */
    NotConfigured,
}

// Stand-in for the EOS SDK Java bindings' raw native calls (Epic Online Services, gg.sona.eos; not served by a
// registry). The SDK's native library isn't in this build, so no function can be looked up: each call throws.
package gg.sona.eos.internal

import gg.sona.eos.internal.foreign.ValueLayout

object Native {
    fun invoke(function: String, arguments: List<Any>, argumentLayouts: List<ValueLayout>, result: ValueLayout): Any? =
        throw UnsupportedOperationException("the EOS native library isn't available: can't call $function")

    fun invokeVoid(function: String, arguments: List<Any>, argumentLayouts: List<ValueLayout>) {
        throw UnsupportedOperationException("the EOS native library isn't available: can't call $function")
    }
}

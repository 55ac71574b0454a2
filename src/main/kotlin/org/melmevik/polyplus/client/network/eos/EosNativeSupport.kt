package org.melmevik.polyplus.client.network.eos

/**
 * Whether the EOS SDK's native library can run here. This build ships no native EOS library (the SDK
 * bindings are a stand-in), so it never can, and voice says why.
 */
object EosNativeSupport {
    val unsupportedReason: String? = "Epic Online Services isn't available in this build"
}

// Stand-in for the EOS SDK Java bindings' memory layouts (gg.sona.eos's copy of java.lang.foreign for older
// Java; not served by a registry): a value's size in bytes.
package gg.sona.eos.internal.foreign

class ValueLayout private constructor(val byteSize: Long) {
    companion object {
        val JAVA_INT = ValueLayout(4)
        val JAVA_LONG = ValueLayout(8)
        val ADDRESS = ValueLayout(8)
    }
}

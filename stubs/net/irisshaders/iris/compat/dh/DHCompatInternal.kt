// Stand-in for Iris's internal Distant Horizons state (an outside mod, not served): its switch for drawing
// DH's LODs through the shader pack, on unless turned off.
package net.irisshaders.iris.compat.dh

object DHCompatInternal {
    @JvmField
    var dhEnabled = true
}

// Stand-in for Distant Horizons' API type of its wrappers around a game object (another mod, not served): the object wrapped.
package com.seibel.distanthorizons.api.interfaces

interface IDhApiUnsafeWrapper {
    val wrappedMcObject: Any?
}
